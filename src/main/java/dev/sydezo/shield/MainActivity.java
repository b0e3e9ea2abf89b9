/*
 * Builds the app's one screen in code: a header with a title and an ON/OFF label, a content frame
 * holding one tab's view tree at a time, and a bottom tab bar. showTab clears the frame and builds
 * the chosen tab: status and stats, the per-app firewall, the query log, block lists, or resolver
 * and custom rules. It then rebuilds the tab bar and refreshes the status label. Tabs that change
 * while shown keep a refresh callback in screen. onResume registers stateListener with
 * ShieldVpnService.listeners, rebuilds the current tab and posts refreshTask, and onPause undoes
 * both; builders need onCreate to have set palette and ui.
 */
package dev.sydezo.shield;

import app.firewall.AppEntry;
import app.firewall.AppFilter;
import app.firewall.AppLoader;
import app.firewall.AppScopeListener;
import app.firewall.ButtonAction;
import app.firewall.ClickHandler;
import app.firewall.ClickRouter;
import app.firewall.DnsListAdapter;
import app.firewall.DohClient;
import app.firewall.DomainFilterWatcher;
import app.firewall.DomainInputWatcher;
import app.firewall.FilterKeyMapper;
import app.firewall.FilterListsKt;
import app.firewall.FirewallRules;
import app.firewall.FirewallUtils;
import app.firewall.FontCache;
import app.firewall.InsetsListener;
import app.firewall.LabelItem;
import app.firewall.ListItemClickListener;
import app.firewall.ListToggleListener;
import app.firewall.LogItemClickListener;
import app.firewall.NoOpAction;
import app.firewall.PeriodicRefresher;
import app.firewall.QueryListRefresher;
import app.firewall.SaveSettingsAction;
import app.firewall.SecurityAlertsListener;
import app.firewall.ServerEntry;
import app.firewall.StatsRenderer;
import app.firewall.SystemBarStyle;
import app.firewall.TabBar;
import app.firewall.ThemeColors;
import app.firewall.UpdateStarter;
import app.firewall.ViewFactory;
import app.firewall.VpnStateListener;
import app.firewall.VpnToggleAction;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.text.StringsKt;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends Activity {
    /**
     * Tab labels in index order. A label's position is the index showTab branches on (0 status, 1
     * Apps, 2 Log, 3 Lists, 4 DNS), and each tab-bar entry passes that same index to its
     * ClickHandler. Reordering this list without changing the branches in showTab would make
     * labels open the wrong screen. Labels are shown uppercased and also form the accessibility
     * description.
     */
    public static final List tabs = CollectionsKt.listOf(new String[]{"Shield", "Apps", "Log", "Lists", "DNS"});
    /**
     * Colors chosen in onCreate from the night-mode bits of the configuration. Unlike ui, reads of
     * palette are not null-checked, so a builder run before onCreate would stop with a
     * NullPointerException instead of a named error.
     */
    public ThemeColors palette;
    /**
     * View builder created in onCreate from this activity and palette. Each read below is checked
     * for null and throws UninitializedPropertyAccessException naming "ui", so a use before
     * onCreate fails with a clear message.
     */
    public ViewFactory ui;
    /**
     * Index into tabs of the tab on screen. onCreate takes it from saved state or the launch
     * intent, onNewIntent may replace it, showTab sets it, and onSaveInstanceState writes it under
     * "tab", so the same tab comes back after the activity is recreated.
     */
    public int currentTab;
    /**
     * Header label to the right of the title; updateStatus rewrites its text and color, and
     * showTab calls that on every switch.
     */
    public TextView status;
    /**
     * Parent for the current tab's root view; showTab empties it before adding a new one, so it
     * holds one screen at a time.
     */
    public FrameLayout content;
    /**
     * Horizontal row under the content frame; showTab clears and refills it with one column per
     * entry in tabs.
     */
    public LinearLayout tabBar;
    /**
     * Loaded app list, null until loading finishes. While it is null, filterApps returns at once
     * and buildAppsScreen starts an AppLoader thread. Once it is set, later visits to the Apps tab
     * filter this list right away. Items are read as LabelItem, using their system flag, label and
     * package name.
     */
    public List apps;
    /**
     * Refresh callback of the tab on screen. showTab resets it to NoOpAction before building; tab
     * 0 then replaces it with its StatsRenderer and the Log tab with its QueryListRefresher. The
     * other three tabs leave the no-op in place, so a callback from an earlier tab never survives
     * a switch.
     */
    public Function0 screen = new NoOpAction();
    /**
     * Bound to the main looper, so posted work runs on the UI thread and may touch views. onResume
     * posts refreshTask here and onPause removes any pending run of it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PeriodicRefresher refreshTask = new PeriodicRefresher(this);
    /**
     * The same instance is added to ShieldVpnService.listeners in onResume and removed in onPause,
     * so the removal matches exactly what was registered.
     */
    public final VpnStateListener stateListener = new VpnStateListener(this);
    /**
     * Integer formatter with US grouping, used for domain counts on the Lists tab, so 12345 shows
     * as "12,345" whatever the device locale.
     */
    public final NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.US);
    public final HashMap cache = new HashMap();

    /**
     * Builds a small clickable pill with centered monospace text. When z is true it uses
     * accentDark text on a background made from accent and null. Otherwise it uses textSecondary
     * text on a background made from 0 and the divider color. Clicks go to a ButtonAction holding
     * the given Function0 and 0. The method is static and takes the activity as a parameter. It
     * needs mainActivity.ui to be set, and it checks each of its six reads of ui on its own.
     */
    public static final TextView makeLabel(MainActivity mainActivity, String str, boolean z, Function0 stateListener) {
        GradientDrawable drawable;
        TextView textView = new TextView(mainActivity);
        textView.setText(str);
        textView.setTextSize(11.0f);
        textView.setTypeface(FontCache.monoFont(true));
        textView.setLetterSpacing(0.05f);
        // 17 is Gravity.CENTER, centering the text both ways inside the pill.
        textView.setGravity(17);
        textView.setTextColor(z ? mainActivity.palette.accentDark : mainActivity.palette.textSecondary);
        if (z) {
            ViewFactory viewFactory = mainActivity.ui;
            if (viewFactory == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            drawable = viewFactory.makeBackground(mainActivity.palette.accent, null);
        } else {
            ViewFactory viewFactory2 = mainActivity.ui;
            if (viewFactory2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            drawable = viewFactory2.makeBackground(0, mainActivity.palette.divider);
        }
        textView.setBackground(drawable);
        ViewFactory viewFactory3 = mainActivity.ui;
        if (viewFactory3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp = viewFactory3.dp(8);
        ViewFactory viewFactory4 = mainActivity.ui;
        if (viewFactory4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp2 = viewFactory4.dp(9);
        ViewFactory viewFactory5 = mainActivity.ui;
        if (viewFactory5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp3 = viewFactory5.dp(8);
        ViewFactory viewFactory6 = mainActivity.ui;
        if (viewFactory6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        textView.setPadding(intDp, intDp2, intDp3, viewFactory6.dp(9));
        ViewFactory viewFactory7 = mainActivity.ui;
        if (viewFactory7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // The minimum width keeps pills with very short text from shrinking below dp(62).
        textView.setMinWidth(viewFactory7.dp(62));
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setOnClickListener(new ButtonAction(stateListener, 0));
        return textView;
    }

    /**
     * Rebuilds the Apps list from the cached apps for the current scope and search text. It reads
     * the "fwWifi" and "fwMobile" sets from preferences, empty when absent, and builds an
     * AppFilter sort key from them. Matching items are sorted by that key, then by the
     * FilterKeyMapper key. It then tells the adapter its data changed and shows textView only when
     * nothing matched, with a message that depends on whether a query was typed.
     */
    public static final void filterApps(DnsListAdapter dnsListAdapter, TextView textView, MainActivity mainActivity, BooleanRef scope, ObjectRef objectRef) {
        Iterable iterable = mainActivity.apps;
        if (iterable == null) {
            return;
        }
        // CollectionsKt.toSet copies each stored set, so the sort keys work on a snapshot taken
        // when this call began.
        Set setA = CollectionsKt.toSet(FirewallUtils.sp.getStringSet("fwWifi", EmptySet.INSTANCE));
        Set setA2 = CollectionsKt.toSet(FirewallUtils.sp.getStringSet("fwMobile", EmptySet.INSTANCE));
        ArrayList arrayList = new ArrayList();
        for (Object obj : iterable) {
            LabelItem labelItem = (LabelItem) obj;
            // An item is kept when its system flag equals the scope and the query
            // matches. A query matches when it is empty, or when it appears in the label
            // (lowercased with Locale.ROOT) or in the package name. The query itself is used
            // exactly as stored, and package names keep their case.
            if (labelItem.system == scope.element && (((CharSequence) objectRef.element).length() == 0 || StringsKt.contains(labelItem.label.toLowerCase(Locale.ROOT), (CharSequence) objectRef.element, false) || StringsKt.contains(labelItem.packageName, (CharSequence) objectRef.element, false))) {
                arrayList.add(obj);
            }
        }
        // compareBy orders by the first key and uses the second only when the first keys are
        // equal, so the AppFilter key decides order and the FilterKeyMapper key only orders apps
        // that tie on it.
        dnsListAdapter.setItems(CollectionsKt.sortedWith(arrayList, ComparisonsKt.compareBy(new Function1[]{new AppFilter(setA, setA2, 1), new FilterKeyMapper(0)})));
        dnsListAdapter.notifyDataSetChanged();
        // Visibility 0 is VISIBLE and 8 is GONE. In buildAppsScreen, textView is the view that
        // first shows the loading text, so once a list exists that line either disappears or
        // becomes an empty-result message.
        textView.setVisibility(dnsListAdapter.getItems().isEmpty() ? 0 : 8);
        if (dnsListAdapter.getItems().isEmpty()) {
            // The query sits between curly quotes 8220 and 8221, so typing map with no hits shows:
            // No apps match “map”.
            textView.setText(((CharSequence) objectRef.element).length() == 0 ? "No apps here." : "No apps match " + ((char) 8220) + objectRef.element + ((char) 8221) + '.');
        }
    }

    /**
     * Sets the Apps summary line from FirewallRules.countRuleApps() and ShieldVpnService.running.
     * With 0 apps it says only DNS filtering is active. Otherwise it gives the count, with a
     * plural s unless the count is 1. For example, 1 while running gives "1 app blocked · firewall
     * on", and 3 while stopped says 3 apps are blocked but the rules apply only once the service
     * is on.
     */
    public static final void updateSummary(TextView textView, MainActivity mainActivity) {
        int count = FirewallRules.countRuleApps();
        String str;
        if (count == 0) {
            str = "No apps blocked \u2014 Shield is filtering DNS only.";
        } else {
            String plural = "s";
            str = !ShieldVpnService.running
                    ? count + " app" + (count == 1 ? "" : plural) + " blocked \u00b7 applies when Shield is on"
                    : count + " app" + (count == 1 ? "" : plural) + " blocked \u00b7 firewall on";
        }
        textView.setText(str);
        // Highlight only when the firewall rules are actually being enforced.
        if (count > 0 && ShieldVpnService.running) {
            textView.setTextColor(mainActivity.palette.accent);
            return;
        }
        textView.setTextColor(mainActivity.palette.hintColor);
    }

    /**
     * Persists the chosen resolver id under "upstream", checks only the radio button whose tag
     * equals that id, then reloads the VPN. In the DNS tab each radio button's tag is its option
     * id, so passing "custom" checks only the Custom button and clears the rest.
     * Intrinsics.areEqual tolerates a null tag, which simply never matches. The edit is applied
     * before reloadVpn is called, and apply updates the in-memory preferences at once.
     */
    public static final void selectUpstream(ArrayList arrayList, MainActivity mainActivity, String str) {
        FirewallUtils.sp.edit().putString("upstream", str).apply();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            RadioButton radioButton = (RadioButton) it.next();
            radioButton.setChecked(Intrinsics.areEqual(radioButton.getTag(), str));
        }
        FirewallUtils.reloadVpn(mainActivity);
    }

    /**
     * Writes "<count> domains on · <freshness>" for the Lists tab. The count sums
     * FilterListsKt.getSavedCount over catalog entries whose id is in the enabled set, so disabled
     * lists add nothing. For example, two enabled lists of 1200 and 34 give "1,234 domains on".
     * Freshness is "as bundled" unless a positive "listsUpdated" time is stored. In that case it
     * is "updated" plus that time in "d MMM" US format: day number and short month name.
     */
    public static final void updateDomainCount(List list, TextView textView, MainActivity mainActivity, LinkedHashSet linkedHashSet) {
        ArrayList arrayList = new ArrayList();
        for (Object obj : list) {
            if (linkedHashSet.contains(((AppEntry) obj).id)) {
                arrayList.add(obj);
            }
        }
        Iterator it = arrayList.iterator();
        int i = 0;
        while (it.hasNext()) {
            i += FilterListsKt.getSavedCount(mainActivity, (AppEntry) it.next());
        }
        SharedPreferences sharedPreferences = FirewallUtils.sp;
        // j > 0 means a missing key, read as 0L, falls back to the bundled text.
        long j = sharedPreferences.getLong("listsUpdated", 0L);
        Long l = j > 0 ? Long.valueOf(j) : null;
        String str = "as bundled";
        if (l != null) {
            String str2 = "d MMM";
            long longValue = l.longValue();
            str2 = "updated " + new SimpleDateFormat(str2, Locale.US).format(new Date(longValue));
            if (str2 == null) {
                str2 = str;
            }
            str = str2;
        }
        textView.setText(mainActivity.numberFormat.format(Integer.valueOf(i)) + " domains on · " + str);
    }

    /**
     * Builds the Apps tab. A header column holds the title, blurb, summary line, a scope bar for
     * your apps or system apps, and a search box. Below it come a heavy divider, a status line and
     * the app list. The adapter, the status line, this activity and the two shared holders go
     * alike to the scope listener, the search watcher and the loader. Depending on whether apps is
     * already cached, either a loader thread starts or filterApps runs at once.
     */
    public final LinearLayout buildAppsScreen() {
        // intRef holds the scope and starts false, matching the first TabBar item selected below.
        // objectRef holds the search text. The scope listener, the search watcher and the loader
        // all get these same two holders, so every filter pass sees the latest scope and query.
        BooleanRef intRef = new BooleanRef();
        ObjectRef objectRef = new ObjectRef();
        objectRef.element = "";
        ViewFactory viewFactory = this.ui;
        if (viewFactory == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // The summary label starts empty and updateSummary fills it right away; the adapter also
        // receives this label.
        TextView textViewMakeLabel = viewFactory.makeLabel("", 11.5f, ((ThemeColors) viewFactory.theme).hintColor);
        updateSummary(textViewMakeLabel, this);
        DnsListAdapter dnsListAdapter = new DnsListAdapter(textViewMakeLabel, this);
        ListView listView = new ListView(this);
        listView.setAdapter(dnsListAdapter);
        listView.setDivider(new ColorDrawable(this.palette.divider));
        ViewFactory viewFactory2 = this.ui;
        if (viewFactory2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // The divider height is at least 1 even when dp(0.75f) returns 0, so rows stay visibly
        // separated.
        listView.setDividerHeight(Math.max(1, viewFactory2.dp(0.75f)));
        // Lets focusable views inside each row take focus and clicks instead of the whole row
        // capturing them.
        listView.setItemsCanFocus(true);
        ViewFactory viewFactory3 = this.ui;
        if (viewFactory3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // Starts as the loading message; filterApps later hides it or replaces its text, so one
        // view serves as loading, empty and no-match text.
        TextView textViewMakeItalicText = ViewFactory.makeItalicText$default(viewFactory3, "Finding apps that use the internet…", 16.0f, true, 0, 8);
        ViewFactory viewFactory4 = this.ui;
        if (viewFactory4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp = viewFactory4.dp(20);
        ViewFactory viewFactory5 = this.ui;
        if (viewFactory5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp2 = viewFactory5.dp(20);
        ViewFactory viewFactory6 = this.ui;
        if (viewFactory6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp3 = viewFactory6.dp(20);
        textViewMakeItalicText.setPadding(intDp, intDp2, intDp3, 0);
        ViewFactory viewFactory7 = this.ui;
        if (viewFactory7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // The listener is made first because the TabBar constructor takes it; the bar is then
        // written back into appScopeListener.bar, so the listener has no bar until that
        // assignment.
        AppScopeListener appScopeListener = new AppScopeListener(dnsListAdapter, textViewMakeItalicText, this, intRef, objectRef);
        TabBar tabBarApps = new TabBar(viewFactory7, "Your apps", "System", 44, appScopeListener);
        appScopeListener.bar = tabBarApps;
        tabBarApps.updateSelection(0, false);
        LinearLayout linearLayout = tabBarApps.layout;
        ViewFactory viewFactory8 = this.ui;
        if (viewFactory8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        TextView textViewMakeInput = viewFactory8.makeInput("Search apps", "", 1);
        textViewMakeInput.addTextChangedListener(new DomainFilterWatcher(dnsListAdapter, textViewMakeItalicText, this, intRef, objectRef));
        // Loading runs on a new plain Thread so finding apps does not block the main thread; when
        // apps is already set, the cached list is filtered here instead.
        if (this.apps == null) {
            new Thread(new AppLoader(dnsListAdapter, textViewMakeItalicText, this, intRef, objectRef)).start();
        } else {
            filterApps(dnsListAdapter, textViewMakeItalicText, this, intRef, objectRef);
        }
        ViewFactory viewFactory9 = this.ui;
        if (viewFactory9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        TextView textViewMakeTitle = ViewFactory.makeTitle(viewFactory9, "Apps.", 56.0f);
        ViewFactory viewFactory10 = this.ui;
        if (viewFactory10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        TextView textViewMakeItalicText2 = ViewFactory.makeItalicText$default(viewFactory10, "Cut any app off from the internet — on Wi-Fi, on mobile data, or both. Every other app keeps working, still filtered.", 17.0f, false, 0, 12);
        ViewFactory viewFactory11 = this.ui;
        if (viewFactory11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        textViewMakeItalicText2.setLayoutParams(ViewFactory.makeParams$default(viewFactory11, 0, 0, 12, 0, 0.0f, 27));
        ViewFactory viewFactory12 = this.ui;
        if (viewFactory12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        textViewMakeLabel.setLayoutParams(ViewFactory.makeParams$default(viewFactory12, 0, 0, 12, 0, 0.0f, 27));
        ViewFactory viewFactory13 = this.ui;
        if (viewFactory13 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        FirewallUtils.setParams(linearLayout, ViewFactory.makeParams$default(viewFactory13, 0, 0, 14, 0, 0.0f, 27));
        ViewFactory viewFactory14 = this.ui;
        if (viewFactory14 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        textViewMakeInput.setLayoutParams(ViewFactory.makeParams$default(viewFactory14, 0, 0, 10, 0, 0.0f, 27));
        View viewMakeColumn = viewFactory9.makeColumn(new View[]{textViewMakeTitle, textViewMakeItalicText2, (View) textViewMakeLabel, linearLayout, textViewMakeInput}, 0);
        ViewFactory viewFactory16 = this.ui;
        if (viewFactory16 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp4 = viewFactory16.dp(20);
        ViewFactory viewFactory17 = this.ui;
        if (viewFactory17 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp5 = viewFactory17.dp(22);
        ViewFactory viewFactory18 = this.ui;
        if (viewFactory18 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp6 = viewFactory18.dp(20);
        ViewFactory viewFactory19 = this.ui;
        if (viewFactory19 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        viewMakeColumn.setPadding(intDp4, intDp5, intDp6, viewFactory19.dp(14));
        ViewFactory viewFactory20 = this.ui;
        if (viewFactory20 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        View viewMakeDivider = ViewFactory.makeDivider$default(viewFactory20, this.palette.textPrimary, 2);
        ViewFactory viewFactory21 = this.ui;
        if (viewFactory21 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        listView.setLayoutParams(ViewFactory.makeParams$default(viewFactory21, 0, 0, 0, 0, 1.0f, 13));
        // Children top to bottom: header column, heavy divider, status line, then the list.
        return viewFactory20.makeColumn(new View[]{(View) viewMakeColumn, viewMakeDivider, (View) textViewMakeItalicText, (View) listView}, 0);
    }

    /**
     * Returns a large em-dash text that stands for a stat with no value yet. Tab 0 makes four of
     * these, hands them to StatsRenderer and places each under its caption in the stats grid.
     */
    public final TextView makePlaceholder() {
        ViewFactory viewFactory = this.ui;
        if (viewFactory != null) {
            return ViewFactory.makeText$default(viewFactory, "—", 30.0f, FontCache.variableFont(75, 750), 0, 0.0f, 24);
        }
        Intrinsics.throwUninitializedPropertyAccessException("ui");
        throw null;
    }

    /**
     * Builds the Lists tab. It loads the catalog and the enabled ids and writes the total into the
     * count label. It then groups entries by their group in first-seen order and adds, for each
     * group, a caption, a divider and one checkbox row per entry. Each row shows name, description
     * and saved domain count. The mutable enabled set, the catalog and the count label are handed
     * to each ListToggleListener and to UpdateStarter.
     */
    public final ScrollView buildListsScreen() {
        List listLoadCatalog = FilterListsKt.loadCatalog(this);
        // A LinkedHashSet copy keeps the stored order of the ids while giving fast contains checks
        // for each row.
        LinkedHashSet linkedHashSet = new LinkedHashSet(FilterListsKt.getEnabledListIds(this));
        ViewFactory viewFactory = this.ui;
        if (viewFactory == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        TextView textViewMakeLabel = viewFactory.makeLabel("", 12.0f, ((ThemeColors) viewFactory.theme).hintColor);
        updateDomainCount(listLoadCatalog, textViewMakeLabel, this, linkedHashSet);
        ViewFactory viewFactory2 = this.ui;
        if (viewFactory2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        LinearLayout linearLayoutMakeColumn = viewFactory2.makeColumn(new View[0], 0);
        // Grouping keeps catalog order. Entries A (Ads), B (Security), C (Ads) give Ads → [A, C]
        // then Security → [B], so a group appears where its first entry does and later members
        // join it.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Iterator it = listLoadCatalog.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            AppEntry appEntry = (AppEntry) next;
            Object arrayList = linkedHashMap.get(appEntry.group);
            if (arrayList == null) {
                arrayList = new ArrayList();
                linkedHashMap.put(appEntry.group, arrayList);
            }
            ((List) arrayList).add(next);
        }
        Iterator it2 = linkedHashMap.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry entry = (Map.Entry) it2.next();
            String key = (String) entry.getKey();
            ViewFactory viewFactoryHeader = this.ui;
            if (viewFactoryHeader == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeCaption = viewFactoryHeader.makeCaption(key, this.palette.accent);
            ViewFactory viewFactoryHeader2 = this.ui;
            if (viewFactoryHeader2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeCaption.setLayoutParams(ViewFactory.makeParams$default(viewFactoryHeader2, 0, 0, 26, 6, 0.0f, 19));
            linearLayoutMakeColumn.addView(textViewMakeCaption);
            ViewFactory viewFactoryHeader3 = this.ui;
            if (viewFactoryHeader3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            linearLayoutMakeColumn.addView(ViewFactory.makeDivider$default(viewFactoryHeader3, this.palette.textPrimary, 2));
            Iterator it3 = ((List) entry.getValue()).iterator();
            while (it3.hasNext()) {
                AppEntry appEntry2 = (AppEntry) it3.next();
                CheckBox checkBox = new CheckBox(this);
                checkBox.setChecked(linkedHashSet.contains(appEntry2.id));
                ViewFactory viewFactory3 = this.ui;
                if (viewFactory3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                checkBox.setButtonTintList(viewFactory3.checkedTint());
                checkBox.setContentDescription(appEntry2.name);
                // The listener gets the shared set, the entry, this activity, the catalog and the
                // count label, which together are every input updateDomainCount takes.
                checkBox.setOnCheckedChangeListener(new ListToggleListener(linkedHashSet, appEntry2, this, listLoadCatalog, textViewMakeLabel));
                ViewFactory viewFactory4 = this.ui;
                if (viewFactory4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                TextView textViewMakeHeading = ViewFactory.makeHeading(viewFactory4, appEntry2.name, 16.0f, 620);
                ViewFactory viewFactory5 = this.ui;
                if (viewFactory5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                TextView textViewMakeItalicText = ViewFactory.makeItalicText$default(viewFactory5, appEntry2.desc, 15.0f, false, 0, 12);
                ViewFactory viewFactory6 = this.ui;
                if (viewFactory6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                textViewMakeItalicText.setLayoutParams(ViewFactory.makeParams$default(viewFactory6, 0, 0, 3, 0, 0.0f, 27));
                View viewMakeColumn = viewFactory4.makeColumn(new View[]{textViewMakeHeading, textViewMakeItalicText}, 0);
                ViewFactory viewFactory8 = this.ui;
                if (viewFactory8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                viewMakeColumn.setLayoutParams(ViewFactory.makeParams$default(viewFactory8, 0, 0, 0, 0, 1.0f, 14));
                ViewFactory viewFactory9 = this.ui;
                if (viewFactory9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                // The right-hand figure is that list's saved count in US format, e.g. 1200 →
                // "1,200"; 8388613 is Gravity.END, aligning it to the trailing edge.
                TextView textViewMakeLabel2 = viewFactory9.makeLabel(this.numberFormat.format(Integer.valueOf(FilterListsKt.getSavedCount(this, appEntry2))), 11.5f, ((ThemeColors) viewFactory9.theme).hintColor);
                textViewMakeLabel2.setGravity(8388613);
                ViewFactory viewFactory10 = this.ui;
                if (viewFactory10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                LinearLayout.LayoutParams layoutParamsMakeParams$default = ViewFactory.makeParams$default(viewFactory10, -2, 0, 0, 0, 0.0f, 30);
                ViewFactory viewFactory11 = this.ui;
                if (viewFactory11 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                layoutParamsMakeParams$default.leftMargin = viewFactory11.dp(10);
                textViewMakeLabel2.setLayoutParams(layoutParamsMakeParams$default);
                LinearLayout linearLayoutMakeRow = viewFactory4.makeRow(checkBox, viewMakeColumn, textViewMakeLabel2);
                // 48 is Gravity.TOP, so the checkbox and count line up with the name rather than
                // centering against a multi-line description.
                linearLayoutMakeRow.setGravity(48);
                ViewFactory viewFactory12 = this.ui;
                if (viewFactory12 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                int intDp = viewFactory12.dp(12);
                ViewFactory viewFactory13 = this.ui;
                if (viewFactory13 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                linearLayoutMakeRow.setPadding(0, intDp, 0, viewFactory13.dp(12));
                // The whole row gets a ClickRouter bound to this row's checkbox with 0; the
                // security alert row below uses 1.
                linearLayoutMakeRow.setOnClickListener(new ClickRouter(checkBox, 0));
                linearLayoutMakeColumn.addView(linearLayoutMakeRow);
                ViewFactory viewFactory14 = this.ui;
                if (viewFactory14 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                linearLayoutMakeColumn.addView(ViewFactory.makeDivider$default(viewFactory14, 0, 3));
            }
            // Only the group named exactly "Security" gets an extra row, placed after its list
            // rows, for the "securityAlerts" preference. That flag defaults to true here and in
            // requestVpn, which asks for the notification permission while it is on.
            if (key.equals("Security")) {
                CheckBox checkBox2 = new CheckBox(this);
                checkBox2.setChecked(FirewallUtils.sp.getBoolean("securityAlerts", true));
                ViewFactory viewFactory15 = this.ui;
                if (viewFactory15 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                checkBox2.setButtonTintList(viewFactory15.checkedTint());
                checkBox2.setContentDescription("Alert me about dangerous sites");
                checkBox2.setOnCheckedChangeListener(new SecurityAlertsListener(this));
                ViewFactory viewFactory16 = this.ui;
                if (viewFactory16 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                TextView textViewMakeHeading2 = ViewFactory.makeHeading(viewFactory16, "Alert me when one is blocked", 16.0f, 620);
                ViewFactory viewFactory17 = this.ui;
                if (viewFactory17 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                TextView textViewMakeItalicText2 = ViewFactory.makeItalicText$default(viewFactory17, "A notification names the site and the app that tried to open it.", 15.0f, false, 0, 12);
                ViewFactory viewFactory18 = this.ui;
                if (viewFactory18 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                textViewMakeItalicText2.setLayoutParams(ViewFactory.makeParams$default(viewFactory18, 0, 0, 3, 0, 0.0f, 27));
                View viewMakeColumn2 = viewFactory16.makeColumn(new View[]{textViewMakeHeading2, textViewMakeItalicText2}, 0);
                ViewFactory viewFactory20 = this.ui;
                if (viewFactory20 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                viewMakeColumn2.setLayoutParams(ViewFactory.makeParams$default(viewFactory20, 0, 0, 0, 0, 1.0f, 14));
                LinearLayout linearLayoutMakeRow2 = viewFactory16.makeRow(checkBox2, viewMakeColumn2);
                linearLayoutMakeRow2.setGravity(48);
                ViewFactory viewFactory21 = this.ui;
                if (viewFactory21 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                int intDp2 = viewFactory21.dp(12);
                ViewFactory viewFactory22 = this.ui;
                if (viewFactory22 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                linearLayoutMakeRow2.setPadding(0, intDp2, 0, viewFactory22.dp(12));
                linearLayoutMakeRow2.setOnClickListener(new ClickRouter(checkBox2, 1));
                linearLayoutMakeColumn.addView(linearLayoutMakeRow2);
                ViewFactory viewFactory23 = this.ui;
                if (viewFactory23 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                linearLayoutMakeColumn.addView(ViewFactory.makeDivider$default(viewFactory23, 0, 3));
            }
        }
        ViewFactory viewFactory24 = this.ui;
        if (viewFactory24 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        TextView textViewMakeLabel3 = viewFactory24.makeLabel("Lists ship with the app and work offline. Updating fetches the latest from their authors.", 11.5f, ((ThemeColors) viewFactory24.theme).hintColor);
        // The holder exists before the button because UpdateStarter has to be built first as the
        // button's action. UpdateStarter receives the holder, and the button is stored into it as
        // soon as makeButton returns, so the action can reach its own button later.
        ObjectRef updateButton = new ObjectRef();
        ViewFactory viewFactory25 = this.ui;
        if (viewFactory25 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        updateButton.element = viewFactory25.makeButton("Update lists now", false, new UpdateStarter(textViewMakeLabel3, textViewMakeLabel, this, linkedHashSet, listLoadCatalog, updateButton));
        ViewFactory viewFactory26 = this.ui;
        if (viewFactory26 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        TextView textViewMakeTitle = ViewFactory.makeTitle(viewFactory26, "Lists.", 56.0f);
        ViewFactory viewFactory27 = this.ui;
        if (viewFactory27 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        TextView textViewMakeItalicText3 = ViewFactory.makeItalicText$default(viewFactory27, "Each list is a set of domains to block — every subdomain included. Switch them on or off; changes apply at once.", 17.0f, false, 0, 12);
        ViewFactory viewFactory28 = this.ui;
        if (viewFactory28 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        textViewMakeItalicText3.setLayoutParams(ViewFactory.makeParams$default(viewFactory28, 0, 0, 12, 0, 0.0f, 27));
        ViewFactory viewFactory29 = this.ui;
        if (viewFactory29 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        textViewMakeLabel.setLayoutParams(ViewFactory.makeParams$default(viewFactory29, 0, 0, 12, 0, 0.0f, 27));
        // The button is read back from the holder; a null here throws an error naming "update".
        Object updateView = updateButton.element;
        if (updateView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("update");
            throw null;
        }
        TextView textView = (TextView) updateView;
        ViewFactory viewFactory30 = this.ui;
        if (viewFactory30 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        textView.setLayoutParams(ViewFactory.makeParams$default(viewFactory30, 0, 0, 22, 0, 0.0f, 27));
        ViewFactory viewFactory31 = this.ui;
        if (viewFactory31 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        textViewMakeLabel3.setLayoutParams(ViewFactory.makeParams$default(viewFactory31, 0, 0, 10, 0, 0.0f, 27));
        // Children top to bottom: title, blurb, count label, grouped list rows, update button,
        // offline note.
        return wrapInScroll(textViewMakeTitle, textViewMakeItalicText3, textViewMakeLabel, (View) linearLayoutMakeColumn, textView, textViewMakeLabel3);
    }

    /**
     * Shows a filled dot with ON in the danger color while ShieldVpnService.running is set, else a
     * hollow dot with OFF in the hint color. The flag is read once, so text and color always
     * agree.
     */
    public final void updateStatus() {
        boolean z = ShieldVpnService.running;
        TextView textView = this.status;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        textView.setText(z ? "● ON" : "○ OFF");
        TextView textView2 = this.status;
        if (textView2 != null) {
            textView2.setTextColor(z ? this.palette.danger : this.palette.hintColor);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
    }

    /**
     * Stacks the given views in a ui column, with 20 as its second argument, inside a ScrollView.
     * Because the ScrollView fills its viewport, short screens still stretch to full height and
     * long ones scroll. The column is padded dp 20, 24, 20, 40 for left, top, right, bottom. Tab
     * 0, Lists and DNS all use this.
     */
    public final ScrollView wrapInScroll(View... viewArr) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        ViewFactory viewFactory = this.ui;
        if (viewFactory == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        View viewMakeColumn = viewFactory.makeColumn((View[]) Arrays.copyOf(viewArr, viewArr.length), 20);
        ViewFactory viewFactory2 = this.ui;
        if (viewFactory2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp = viewFactory2.dp(20);
        ViewFactory viewFactory3 = this.ui;
        if (viewFactory3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp2 = viewFactory3.dp(24);
        ViewFactory viewFactory4 = this.ui;
        if (viewFactory4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp3 = viewFactory4.dp(20);
        ViewFactory viewFactory5 = this.ui;
        if (viewFactory5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        viewMakeColumn.setPadding(intDp, intDp2, intDp3, viewFactory5.dp(40));
        scrollView.addView(viewMakeColumn);
        return scrollView;
    }

    /**
     * Switches to tab i and rebuilds it from scratch. Each call makes new views, listeners and
     * refreshers and reads preferences and service state afresh. After the content is built, it
     * rebuilds the tab bar with i highlighted and updates the status label. onResume calls it for
     * the current tab, so returning to the activity shows fresh data.
     */
    public final void showTab(int i) {
        this.currentTab = i;
        // Resetting screen before building keeps the old tab's refresher from outliving its views;
        // tab 0 and Log set it again below.
        this.screen = new NoOpAction();
        FrameLayout frameLayout = this.content;
        View viewMakeDivider;
        if (frameLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("content");
            throw null;
        }
        // Old views are removed before building, so the frame holds only the new tab.
        frameLayout.removeAllViews();
        FrameLayout frameLayout2 = this.content;
        if (frameLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("content");
            throw null;
        }
        // Any index other than the four named tabs falls back to the Shield tab.
        if (i != 1 && i != 2 && i != 3 && i != 4) {
            // The running flag is read once here. The title, blurb, toggle selection, firewall
            // line and StatsRenderer all use this snapshot, so they agree even if the service
            // changes state during the build.
            boolean z = ShieldVpnService.running;
            ViewFactory viewFactory = this.ui;
            if (viewFactory == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            VpnToggleAction vpnToggleAction = new VpnToggleAction(this);
            // Two-choice toggle: index 0 "Protected", index 1 "Off". When the service is not
            // running, index 1 is selected. Taps go to a VpnToggleAction holding this activity.
            TabBar barH = new TabBar(viewFactory, "Protected", "Off", 60, vpnToggleAction);
            barH.updateSelection(!z ? 1 : 0, true);
            TextView textViewMakePlaceholder = makePlaceholder();
            TextView textViewMakePlaceholder2 = makePlaceholder();
            TextView textViewMakePlaceholder3 = makePlaceholder();
            TextView textViewMakePlaceholder4 = makePlaceholder();
            ViewFactory viewFactory2 = this.ui;
            if (viewFactory2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // Empty column that StatsRenderer receives; it is placed under the "Lately blocked"
            // caption.
            LinearLayout linearLayoutMakeColumn = viewFactory2.makeColumn(new View[0], 0);
            ViewFactory viewFactory3 = this.ui;
            if (viewFactory3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // This label is also given to StatsRenderer and placed last on the screen.
            TextView textViewMakeLabel = viewFactory3.makeLabel("", 11.5f, ((ThemeColors) viewFactory3.theme).hintColor);
            // Settings.Global "private_dns_mode" is "hostname" when a specific Private DNS server
            // is named in system settings; only then is a warning card built. Any other value, or
            // null, leaves viewMakeDivider null, and no card is shown.
            if (Intrinsics.areEqual(Settings.Global.getString(getContentResolver(), "private_dns_mode"), "hostname")) {
                ViewFactory viewFactory4 = this.ui;
                if (viewFactory4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                TextView textViewMakeCaption = viewFactory4.makeCaption("Heads up", this.palette.accent);
                ViewFactory viewFactory5 = this.ui;
                if (viewFactory5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                TextView textViewMakeItalicText = ViewFactory.makeItalicText$default(viewFactory5, "Private DNS is set to a specific provider in Settings → Network. That sends lookups around Shield, so nothing gets blocked. Set it to Automatic or Off.", 15.5f, false, this.palette.textPrimary, 4);
                ViewFactory viewFactory6 = this.ui;
                if (viewFactory6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                textViewMakeItalicText.setLayoutParams(ViewFactory.makeParams$default(viewFactory6, 0, 0, 6, 0, 0.0f, 27));
                // viewMakeDivider holds the warning card: a caption and text on a surfaceVariant
                // background with the accent color.
                viewMakeDivider = viewFactory4.makeColumn(new View[]{textViewMakeCaption, textViewMakeItalicText}, 0);
                ViewFactory viewFactory8 = this.ui;
                if (viewFactory8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                viewMakeDivider.setBackground(viewFactory8.makeBackground(this.palette.surfaceVariant, this.palette.accent));
                ViewFactory viewFactory9 = this.ui;
                if (viewFactory9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                int intDp = viewFactory9.dp(14);
                ViewFactory viewFactory10 = this.ui;
                if (viewFactory10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                int intDp2 = viewFactory10.dp(12);
                ViewFactory viewFactory11 = this.ui;
                if (viewFactory11 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                int intDp3 = viewFactory11.dp(14);
                ViewFactory viewFactory12 = this.ui;
                if (viewFactory12 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                viewMakeDivider.setPadding(intDp, intDp2, intDp3, viewFactory12.dp(14));
            } else {
                viewMakeDivider = null;
            }
            // StatsRenderer gets the four placeholders in stats order, the empty column, the
            // running snapshot and the bottom label. It is stored in screen and run once right
            // away, so values appear on first draw rather than staying as dashes.
            StatsRenderer statsRenderer = new StatsRenderer(textViewMakePlaceholder, this, textViewMakePlaceholder2, textViewMakePlaceholder3, textViewMakePlaceholder4, linearLayoutMakeColumn, z, textViewMakeLabel);
            this.screen = statsRenderer;
            statsRenderer.invoke();
            // Views for the scroll column, added top to bottom in the order this list is filled
            // below.
            ArrayList arrayListA = new ArrayList(10);
            ViewFactory viewFactory13 = this.ui;
            if (viewFactory13 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            arrayListA.add(viewFactory13.makeCaption("Larkspur · Shield for Android", ((ThemeColors) viewFactory13.theme).hintColor));
            ViewFactory viewFactory14 = this.ui;
            if (viewFactory14 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeTitle = ViewFactory.makeTitle(viewFactory14, z ? "Protected." : "Exposed.", 76.0f);
            ViewFactory viewFactory15 = this.ui;
            if (viewFactory15 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeTitle.setLayoutParams(ViewFactory.makeParams$default(viewFactory15, 0, 0, 10, 0, 0.0f, 27));
            arrayListA.add(textViewMakeTitle);
            ViewFactory viewFactory16 = this.ui;
            if (viewFactory16 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeItalicText2 = ViewFactory.makeItalicText$default(viewFactory16, z ? "Ads, trackers and malware are blocked for every app on this phone, before they load." : "Every app on this phone can reach ads and trackers right now.", 19.0f, false, 0, 12);
            ViewFactory viewFactory17 = this.ui;
            if (viewFactory17 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeItalicText2.setLayoutParams(ViewFactory.makeParams$default(viewFactory17, 0, 0, 12, 0, 0.0f, 27));
            arrayListA.add(textViewMakeItalicText2);
            LinearLayout toggleLayout = barH.layout;
            ViewFactory viewFactoryToggle = this.ui;
            if (viewFactoryToggle == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            FirewallUtils.setParams(toggleLayout, ViewFactory.makeParams$default(viewFactoryToggle, 0, 0, 22, 0, 0.0f, 27));
            arrayListA.add(toggleLayout);
            ViewFactory viewFactory18 = this.ui;
            if (viewFactory18 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // The firewall line comes from the rule count and the running snapshot. Count 0 gives
            // "Firewall: no apps blocked". Running with 2 and FirewallRules.mobileMode set gives
            // "Firewall on · 2 apps cut off on mobile data rules", or Wi-Fi when mobileMode is
            // unset. Stopped with 1 gives "Firewall: 1 app ready to block". The accent color is
            // used only when running with at least one rule.
            TextView textViewMakeLabel2 = viewFactory18.makeLabel(FirewallRules.countRuleApps() == 0 ? "Firewall: no apps blocked" : z ? "Firewall on · " + FirewallRules.countRuleApps() + " app" + (FirewallRules.countRuleApps() == 1 ? "" : "s") + " cut off on " + (FirewallRules.mobileMode ? "mobile data" : "Wi-Fi") + " rules" : "Firewall: " + FirewallRules.countRuleApps() + " app" + (FirewallRules.countRuleApps() == 1 ? "" : "s") + " ready to block", 11.5f, (!z || FirewallRules.countRuleApps() <= 0) ? this.palette.hintColor : this.palette.accent);
            ViewFactory viewFactory19 = this.ui;
            if (viewFactory19 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeLabel2.setPadding(0, viewFactory19.dp(10), 0, 0);
            // Clicks on the firewall line go to a ClickRouter holding this activity and 2.
            textViewMakeLabel2.setOnClickListener(new ClickRouter(this, 2));
            arrayListA.add(textViewMakeLabel2);
            // When present, the warning card gets its layout params and is then added after the
            // firewall line through singletonList; with no card an empty list is added, so nothing
            // is inserted.
            if (viewMakeDivider != null) {
                ViewFactory viewFactory20 = this.ui;
                if (viewFactory20 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                viewMakeDivider.setLayoutParams(ViewFactory.makeParams$default(viewFactory20, 0, 0, 16, 0, 0.0f, 27));
            } else {
                viewMakeDivider = null;
            }
            Collection collection;
            if (viewMakeDivider != null) {
                collection = Collections.singletonList(viewMakeDivider);
            } else {
                collection = EmptyList.INSTANCE;
            }
            arrayListA.addAll(collection);
            Pair[] pairs = {new Pair("Queries", textViewMakePlaceholder), new Pair("Blocked", textViewMakePlaceholder2), new Pair("Blocked share", textViewMakePlaceholder3), new Pair("Domains listed", textViewMakePlaceholder4)};
            ViewFactory viewFactory21 = this.ui;
            if (viewFactory21 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            ViewGroup viewGroupMakeColumn = viewFactory21.makeColumn(new View[0], 0);
            ArrayList arrayList = new ArrayList(Arrays.asList(pairs));
            int size = arrayList.size();
            // i3 plus i4 is size/2 rounded up, the number of chunks: 4 stats give 2 + 0 = 2
            // chunks, 5 would give 2 + 1 = 3.
            int i3 = size / 2;
            int i4 = size % 2 == 0 ? 0 : 1;
            // Split the stats into rows of two.
            ArrayList chunks = new ArrayList(i3 + i4);
            // With 4 stats, start 0 takes Queries and Blocked, and start 2 takes Blocked share and
            // Domains listed. count is capped at 2, so an odd last chunk would hold one pair.
            // start >= 0 stops the loop if start += 2 ever overflows.
            for (int start = 0; start >= 0 && start < size; start += 2) {
                int count = size - start;
                if (2 <= count) {
                    count = 2;
                }
                ArrayList chunk = new ArrayList(count);
                for (int k = 0; k < count; k++) {
                    chunk.add(arrayList.get(k + start));
                }
                chunks.add(chunk);
            }
            int i5 = 0;
            for (Object chunkObj : chunks) {
                int nextIndex = i5 + 1;
                if (i5 < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                List list = (List) chunkObj;
                // Rows after the first get a divider above them, so dividers sit only between
                // rows.
                if (i5 > 0) {
                    ViewFactory viewFactoryRowDivider = this.ui;
                    if (viewFactoryRowDivider == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ui");
                        throw null;
                    }
                    viewGroupMakeColumn.addView(ViewFactory.makeDivider$default(viewFactoryRowDivider, 0, 3));
                }
                ViewFactory viewFactory22 = this.ui;
                if (viewFactory22 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                LinearLayout linearLayoutMakeRow = viewFactory22.makeRow();
                Iterator it = list.iterator();
                int i6 = 0;
                while (it.hasNext()) {
                    Pair pair = (Pair) it.next();
                    int i7 = i6 + 1;
                    if (i6 < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    String str = (String) pair.getFirst();
                    TextView textView = (TextView) pair.getSecond();
                    // Tiles after the first in a row get a thin vertical line before them,
                    // dp(0.75f) wide and -1 (MATCH_PARENT) tall, so the line spans the row.
                    if (i6 > 0) {
                        View view = new View(this);
                        view.setBackgroundColor(this.palette.divider);
                        ViewFactory viewFactory23 = this.ui;
                        if (viewFactory23 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ui");
                            throw null;
                        }
                        view.setLayoutParams(new LinearLayout.LayoutParams(viewFactory23.dp(0.75f), -1));
                        linearLayoutMakeRow.addView(view);
                    }
                    ViewFactory viewFactory24 = this.ui;
                    if (viewFactory24 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ui");
                        throw null;
                    }
                    TextView textViewMakeCaption2 = viewFactory24.makeCaption(str, ((ThemeColors) viewFactory24.theme).hintColor);
                    ViewFactory viewFactory25 = this.ui;
                    if (viewFactory25 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ui");
                        throw null;
                    }
                    FirewallUtils.setParams(textView, ViewFactory.makeParams$default(viewFactory25, 0, 0, 4, 0, 0.0f, 27));
                    View viewMakeColumn = viewFactory24.makeColumn(new View[]{textViewMakeCaption2, textView}, 0);
                    int intDp4;
                    // Only a non-first tile gets left padding dp(14), so its text clears the
                    // vertical line; the first tile stays flush with the grid's left edge.
                    if (i6 > 0) {
                        ViewFactory viewFactory26 = this.ui;
                        if (viewFactory26 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ui");
                            throw null;
                        }
                        intDp4 = viewFactory26.dp(14);
                    } else {
                        intDp4 = 0;
                    }
                    ViewFactory viewFactory27 = this.ui;
                    if (viewFactory27 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ui");
                        throw null;
                    }
                    int intDp5 = viewFactory27.dp(12);
                    ViewFactory viewFactory28 = this.ui;
                    if (viewFactory28 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ui");
                        throw null;
                    }
                    viewMakeColumn.setPadding(intDp4, intDp5, 0, viewFactory28.dp(12));
                    ViewFactory viewFactory29 = this.ui;
                    if (viewFactory29 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ui");
                        throw null;
                    }
                    viewMakeColumn.setLayoutParams(ViewFactory.makeParams$default(viewFactory29, 0, 0, 0, 0, 1.0f, 14));
                    linearLayoutMakeRow.addView(viewMakeColumn);
                    i6 = i7;
                }
                viewGroupMakeColumn.addView(linearLayoutMakeRow);
                i5 = nextIndex;
            }
            ViewFactory viewFactory30 = this.ui;
            if (viewFactory30 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            View topDivider = ViewFactory.makeDivider$default(viewFactory30, 0, 3);
            ViewFactory viewFactory31 = this.ui;
            if (viewFactory31 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // The grid is wrapped between two thin dividers, one above and one below.
            View viewMakeColumn2 = viewFactory30.makeColumn(new View[]{topDivider, viewGroupMakeColumn, ViewFactory.makeDivider$default(viewFactory31, 0, 3)}, 0);
            ViewFactory viewFactory48 = this.ui;
            if (viewFactory48 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            viewMakeColumn2.setLayoutParams(ViewFactory.makeParams$default(viewFactory48, 0, 0, 24, 0, 0.0f, 27));
            arrayListA.add(viewMakeColumn2);
            ViewFactory viewFactory49 = this.ui;
            if (viewFactory49 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // This caption sits directly above the column that StatsRenderer received.
            TextView textViewMakeCaption6 = viewFactory49.makeCaption("Lately blocked", ((ThemeColors) viewFactory49.theme).hintColor);
            ViewFactory viewFactory50 = this.ui;
            if (viewFactory50 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeCaption6.setLayoutParams(ViewFactory.makeParams$default(viewFactory50, 0, 0, 26, 0, 0.0f, 27));
            arrayListA.add(textViewMakeCaption6);
            ViewFactory viewFactory51 = this.ui;
            if (viewFactory51 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            linearLayoutMakeColumn.setLayoutParams(ViewFactory.makeParams$default(viewFactory51, 0, 0, 2, 0, 0.0f, 27));
            arrayListA.add(linearLayoutMakeColumn);
            ViewFactory viewFactory52 = this.ui;
            if (viewFactory52 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeLabel.setLayoutParams(ViewFactory.makeParams$default(viewFactory52, 0, 0, 18, 0, 0.0f, 27));
            arrayListA.add(textViewMakeLabel);
            // The list becomes an array for the varargs of wrapInScroll, keeping insertion order.
            frameLayout2.addView(wrapInScroll((View[]) arrayListA.toArray(new View[arrayListA.size()])));
        } else if (i == 1) {
            frameLayout2.addView(buildAppsScreen());
        } else if (i == 2) {
            // intRef holds the filter and starts false, matching the "Everything" item selected
            // below. objectRef holds the search text, and longRef starts at -1. All three are
            // shared with the refresher and the input listeners, so each refresh sees their
            // current values.
            BooleanRef intRef = new BooleanRef();
            ObjectRef objectRef = new ObjectRef();
            objectRef.element = "";
            // Log times use HH:mm:ss with Locale.US, a 24-hour clock, e.g. 14:05:09; the adapter
            // gets this formatter and the activity.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            DnsListAdapter dnsListAdapter = new DnsListAdapter(simpleDateFormat, this);
            ListView listView = new ListView(this);
            listView.setAdapter(dnsListAdapter);
            listView.setDivider(new ColorDrawable(this.palette.divider));
            ViewFactory viewFactory54 = this.ui;
            if (viewFactory54 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            listView.setDividerHeight(Math.max(1, viewFactory54.dp(0.75f)));
            listView.setOnItemClickListener(new LogItemClickListener(this, dnsListAdapter));
            ViewFactory viewFactory55 = this.ui;
            if (viewFactory55 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // Empty-state text, given to the refresher along with the list view; it carries its
            // own padding because it sits outside the padded header column.
            TextView textViewMakeItalicText3 = ViewFactory.makeItalicText$default(viewFactory55, "No lookups yet. Turn Shield on and use your phone — every domain an app asks for shows up here.", 16.0f, true, 0, 8);
            ViewFactory viewFactory56 = this.ui;
            if (viewFactory56 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int intDp8 = viewFactory56.dp(20);
            ViewFactory viewFactory57 = this.ui;
            if (viewFactory57 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int intDp9 = viewFactory57.dp(24);
            ViewFactory viewFactory58 = this.ui;
            if (viewFactory58 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int intDp10 = viewFactory58.dp(20);
            textViewMakeItalicText3.setPadding(intDp8, intDp9, intDp10, 0);
            ViewFactory viewFactory59 = this.ui;
            if (viewFactory59 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeInput2 = viewFactory59.makeInput("Filter by domain or app", "", 1);
            // Typing goes to a DomainInputWatcher holding the shared text holder and this
            // activity.
            textViewMakeInput2.addTextChangedListener(new DomainInputWatcher(objectRef, this));
            ViewFactory viewFactory60 = this.ui;
            if (viewFactory60 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // The Everything/Blocked bar reports taps to an AppFilter holding the filter holder,
            // this activity and 0; filterApps builds the same class from two sets and 1.
            TabBar barH2 = new TabBar(viewFactory60, "Everything", "Blocked", 44, new AppFilter(intRef, this, 0));
            barH2.updateSelection(0, false);
            LongRef longRef = new LongRef();
            longRef.element = -1L;
            // The refresher receives all of the tab's state: filter, text, the long holder,
            // adapter, list view, empty text and the bar. It is stored in screen and run once now,
            // so the log fills before the tab first draws.
            QueryListRefresher queryListRefresher = new QueryListRefresher(intRef, objectRef, longRef, dnsListAdapter, listView, textViewMakeItalicText3, barH2);
            this.screen = queryListRefresher;
            queryListRefresher.invoke();
            ViewFactory viewFactory61 = this.ui;
            if (viewFactory61 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeTitle2 = ViewFactory.makeTitle(viewFactory61, "Log.", 56.0f);
            LinearLayout linearLayout = barH2.layout;
            ViewFactory viewFactory62 = this.ui;
            if (viewFactory62 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            FirewallUtils.setParams(linearLayout, ViewFactory.makeParams$default(viewFactory62, 0, 0, 16, 0, 0.0f, 27));
            ViewFactory viewFactory63 = this.ui;
            if (viewFactory63 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeInput2.setLayoutParams(ViewFactory.makeParams$default(viewFactory63, 0, 0, 10, 0, 0.0f, 27));
            View viewMakeColumn4 = viewFactory61.makeColumn(new View[]{textViewMakeTitle2, linearLayout, (View) textViewMakeInput2}, 0);
            ViewFactory viewFactory65 = this.ui;
            if (viewFactory65 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int intDp11 = viewFactory65.dp(20);
            ViewFactory viewFactory66 = this.ui;
            if (viewFactory66 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int intDp12 = viewFactory66.dp(22);
            ViewFactory viewFactory67 = this.ui;
            if (viewFactory67 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int intDp13 = viewFactory67.dp(20);
            ViewFactory viewFactory68 = this.ui;
            if (viewFactory68 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            viewMakeColumn4.setPadding(intDp11, intDp12, intDp13, viewFactory68.dp(14));
            ViewFactory viewFactory69 = this.ui;
            if (viewFactory69 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            View viewMakeDivider2 = ViewFactory.makeDivider$default(viewFactory69, this.palette.textPrimary, 2);
            ViewFactory viewFactory70 = this.ui;
            if (viewFactory70 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            listView.setLayoutParams(ViewFactory.makeParams$default(viewFactory70, 0, 0, 0, 0, 1.0f, 13));
            // Same layout as the Apps tab: header (title, bar, filter input), heavy divider, empty
            // text, then the list.
            frameLayout2.addView(viewFactory69.makeColumn(new View[]{(View) viewMakeColumn4, viewMakeDivider2, (View) textViewMakeItalicText3, (View) listView}, 0));
        } else if (i == 3) {
            frameLayout2.addView(buildListsScreen());
        } else {
            // Collects the resolver radio buttons. Each ListItemClickListener gets this list while
            // it is still being filled, but it holds the list itself. So by the time a click
            // happens, the list contains the buttons of all options.
            ArrayList arrayList3 = new ArrayList();
            ViewFactory viewFactory71 = this.ui;
            if (viewFactory71 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // The custom address input is made before the loop so it can be placed inside the
            // Custom row; it starts with the stored "customDoh" value, or empty.
            EditText editTextMakeInput = viewFactory71.makeInput("https://example.com/dns-query", FirewallUtils.sp.getString("customDoh", ""), 1);
            ViewFactory viewFactory72 = this.ui;
            if (viewFactory72 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // The options column starts with a heavy divider; each option row is followed by a
            // thin one.
            ViewGroup viewGroupMakeColumn6 = viewFactory72.makeColumn(new View[]{ViewFactory.makeDivider$default(viewFactory72, this.palette.textPrimary, 2)}, 0);
            Iterable iterable = DohClient.PROVIDERS;
            // Each entry of DohClient.PROVIDERS becomes Triple(id, title, Pair(description, url));
            // collectionSizeOrDefault only sizes the list, falling back to 10 when the source size
            // is unknown.
            ArrayList arrayList4 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            Iterator it7 = iterable.iterator();
            while (it7.hasNext()) {
                ServerEntry serverEntry = (ServerEntry) it7.next();
                arrayList4.add(new Triple(serverEntry.id, serverEntry.title, new Pair(serverEntry.description, serverEntry.url)));
            }
            // Custom is appended after all providers with an empty url, so it shows no url line;
            // its row holds the input instead.
            Triple customOption = new Triple("custom", "Custom", new Pair("Any DNS-over-HTTPS address.", ""));
            ArrayList listE = new ArrayList(arrayList4.size() + 1);
            listE.addAll(arrayList4);
            listE.add(customOption);
            Iterator it8 = listE.iterator();
            while (it8.hasNext()) {
                Triple optionItem = (Triple) it8.next();
                String str8 = (String) optionItem.getFirst();
                String str9 = (String) optionItem.getSecond();
                Pair pair8 = (Pair) optionItem.getThird();
                RadioButton radioButton = new RadioButton(this);
                radioButton.setTag(str8);
                // Each button starts checked when its id equals the stored "upstream" id, read
                // fresh for each option, with a fixed default id when nothing is stored.
                String stringUpstream = FirewallUtils.sp.getString("upstream", "cloudflare");
                radioButton.setChecked(stringUpstream.equals(str8));
                ViewFactory viewFactory73 = this.ui;
                if (viewFactory73 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                radioButton.setButtonTintList(viewFactory73.checkedTint());
                radioButton.setContentDescription(str9);
                // The button and its row share one option id and the same button list; the
                // listener gets 0 on the button and 1 on the row.
                radioButton.setOnClickListener(new ListItemClickListener(str8, arrayList3, this, 0));
                ViewFactory viewFactory74 = this.ui;
                if (viewFactory74 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                TextView textViewMakeHeading3 = ViewFactory.makeHeading(viewFactory74, str9, 16.0f, 620);
                ViewFactory viewFactory75 = this.ui;
                if (viewFactory75 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                TextView textViewMakeItalicText4 = ViewFactory.makeItalicText$default(viewFactory75, (CharSequence) pair8.getFirst(), 15.0f, false, 0, 12);
                ViewFactory viewFactory76 = this.ui;
                if (viewFactory76 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                textViewMakeItalicText4.setLayoutParams(ViewFactory.makeParams$default(viewFactory76, 0, 0, 3, 0, 0.0f, 27));
                LinearLayout linearLayoutMakeColumn2 = viewFactory74.makeColumn(new View[]{textViewMakeHeading3, textViewMakeItalicText4}, 0);
                CharSequence secondValue = (CharSequence) pair8.getSecond();
                // A url line is added under the description only when the url is not empty.
                if (secondValue.length() > 0) {
                    ViewFactory viewFactory78 = this.ui;
                    if (viewFactory78 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ui");
                        throw null;
                    }
                    TextView textViewMakeLabel3 = viewFactory78.makeLabel(secondValue, 11.0f, ((ThemeColors) viewFactory78.theme).hintColor);
                    ViewFactory viewFactory79 = this.ui;
                    if (viewFactory79 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ui");
                        throw null;
                    }
                    textViewMakeLabel3.setLayoutParams(ViewFactory.makeParams$default(viewFactory79, 0, 0, 4, 0, 0.0f, 27));
                    linearLayoutMakeColumn2.addView(textViewMakeLabel3);
                }
                // Only the Custom row embeds the address input, under its description.
                if (str8.equals("custom")) {
                    ViewFactory viewFactory80 = this.ui;
                    if (viewFactory80 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ui");
                        throw null;
                    }
                    editTextMakeInput.setLayoutParams(ViewFactory.makeParams$default(viewFactory80, 0, 0, 8, 0, 0.0f, 27));
                    linearLayoutMakeColumn2.addView(editTextMakeInput);
                }
                arrayList3.add(radioButton);
                ViewFactory viewFactory81 = this.ui;
                if (viewFactory81 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                linearLayoutMakeColumn2.setLayoutParams(ViewFactory.makeParams$default(viewFactory81, 0, 0, 0, 0, 1.0f, 14));
                LinearLayout linearLayoutMakeRow3 = viewFactory81.makeRow(radioButton, linearLayoutMakeColumn2);
                linearLayoutMakeRow3.setGravity(48);
                ViewFactory viewFactory82 = this.ui;
                if (viewFactory82 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                int intDp14 = viewFactory82.dp(12);
                ViewFactory viewFactory83 = this.ui;
                if (viewFactory83 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                linearLayoutMakeRow3.setPadding(0, intDp14, 0, viewFactory83.dp(12));
                linearLayoutMakeRow3.setOnClickListener(new ListItemClickListener(str8, arrayList3, this, 1));
                viewGroupMakeColumn6.addView(linearLayoutMakeRow3);
                ViewFactory viewFactory84 = this.ui;
                if (viewFactory84 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                viewGroupMakeColumn6.addView(ViewFactory.makeDivider$default(viewFactory84, 0, 3));
            }
            ViewFactory viewFactory85 = this.ui;
            if (viewFactory85 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // The always-allow and always-block boxes start with the stored "allow" and "block"
            // text, each empty when absent, and pass 4 as makeInput's third argument where the
            // one-line inputs pass 1.
            EditText editTextMakeInput2 = viewFactory85.makeInput("example.com", FirewallUtils.sp.getString("allow", ""), 4);
            ViewFactory viewFactory86 = this.ui;
            if (viewFactory86 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            EditText editTextMakeInput3 = viewFactory86.makeInput("annoying-tracker.com", FirewallUtils.sp.getString("block", ""), 4);
            ViewFactory viewFactory87 = this.ui;
            if (viewFactory87 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeLabel4 = viewFactory87.makeLabel("", 11.5f, ((ThemeColors) viewFactory87.theme).hintColor);
            ViewFactory viewFactory88 = this.ui;
            if (viewFactory88 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // Save hands the custom address, allow and block inputs, this activity and the result
            // label to SaveSettingsAction; the label sits beside the button in the row built
            // below.
            TextView textViewMakeButton = viewFactory88.makeButton("Save rules", true, new SaveSettingsAction(editTextMakeInput, editTextMakeInput2, editTextMakeInput3, this, textViewMakeLabel4));
            ViewFactory viewFactory89 = this.ui;
            if (viewFactory89 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeTitle3 = ViewFactory.makeTitle(viewFactory89, "DNS.", 56.0f);
            ViewFactory viewFactory90 = this.ui;
            if (viewFactory90 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeItalicText5 = ViewFactory.makeItalicText$default(viewFactory90, "Lookups that aren’t blocked go to this resolver, encrypted with DNS-over-HTTPS so your network can’t read or change them.", 17.0f, false, 0, 12);
            ViewFactory viewFactory91 = this.ui;
            if (viewFactory91 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeItalicText5.setLayoutParams(ViewFactory.makeParams$default(viewFactory91, 0, 0, 12, 0, 0.0f, 27));
            ViewFactory viewFactory92 = this.ui;
            if (viewFactory92 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeCaption7 = viewFactory92.makeCaption("Resolver", this.palette.accent);
            ViewFactory viewFactory93 = this.ui;
            if (viewFactory93 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeCaption7.setLayoutParams(ViewFactory.makeParams$default(viewFactory93, 0, 0, 26, 6, 0.0f, 19));
            ViewFactory viewFactory94 = this.ui;
            if (viewFactory94 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeCaption8 = viewFactory94.makeCaption("Your rules", this.palette.accent);
            ViewFactory viewFactory95 = this.ui;
            if (viewFactory95 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeCaption8.setLayoutParams(ViewFactory.makeParams$default(viewFactory95, 0, 0, 30, 6, 0.0f, 19));
            ViewFactory viewFactory96 = this.ui;
            if (viewFactory96 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeItalicText6 = ViewFactory.makeItalicText$default(viewFactory96, "One domain per line. Subdomains are included. Your rules beat every list.", 15.0f, false, 0, 12);
            ViewFactory viewFactory97 = this.ui;
            if (viewFactory97 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeCaption9 = viewFactory97.makeCaption("Always allow", ((ThemeColors) viewFactory97.theme).hintColor);
            ViewFactory viewFactory98 = this.ui;
            if (viewFactory98 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeCaption9.setLayoutParams(ViewFactory.makeParams$default(viewFactory98, 0, 0, 14, 6, 0.0f, 19));
            ViewFactory viewFactory99 = this.ui;
            if (viewFactory99 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeCaption10 = viewFactory99.makeCaption("Always block", ((ThemeColors) viewFactory99.theme).hintColor);
            ViewFactory viewFactory100 = this.ui;
            if (viewFactory100 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeCaption10.setLayoutParams(ViewFactory.makeParams$default(viewFactory100, 0, 0, 14, 6, 0.0f, 19));
            ViewFactory viewFactory101 = this.ui;
            if (viewFactory101 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            LinearLayout.LayoutParams layoutParamsMakeParams$default2 = ViewFactory.makeParams$default(viewFactory101, 0, 0, 0, 0, 1.0f, 14);
            ViewFactory viewFactory102 = this.ui;
            if (viewFactory102 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            layoutParamsMakeParams$default2.leftMargin = viewFactory102.dp(12);
            textViewMakeLabel4.setLayoutParams(layoutParamsMakeParams$default2);
            LinearLayout linearLayoutMakeRow4 = viewFactory101.makeRow(textViewMakeButton, textViewMakeLabel4);
            ViewFactory viewFactory103 = this.ui;
            if (viewFactory103 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            linearLayoutMakeRow4.setLayoutParams(ViewFactory.makeParams$default(viewFactory103, 0, 0, 14, 0, 0.0f, 27));
            ViewFactory viewFactory104 = this.ui;
            if (viewFactory104 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeCaption11 = viewFactory104.makeCaption("Good to know", this.palette.accent);
            ViewFactory viewFactory105 = this.ui;
            if (viewFactory105 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeCaption11.setLayoutParams(ViewFactory.makeParams$default(viewFactory105, 0, 0, 32, 6, 0.0f, 19));
            ViewFactory viewFactory106 = this.ui;
            if (viewFactory106 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            View viewMakeDivider3 = ViewFactory.makeDivider$default(viewFactory106, this.palette.textPrimary, 2);
            ViewFactory viewFactory107 = this.ui;
            if (viewFactory107 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeItalicText7 = ViewFactory.makeItalicText$default(viewFactory107, "Shield is a local VPN that only ever carries DNS lookups — your actual traffic never passes through it, and nothing is sent to Larkspur.", 15.5f, false, 0, 12);
            ViewFactory viewFactory108 = this.ui;
            if (viewFactory108 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeItalicText7.setLayoutParams(ViewFactory.makeParams$default(viewFactory108, 0, 0, 10, 0, 0.0f, 27));
            ViewFactory viewFactory109 = this.ui;
            if (viewFactory109 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeItalicText8 = ViewFactory.makeItalicText$default(viewFactory109, "Android allows one VPN at a time, so Shield can’t run alongside another VPN app.", 15.5f, false, 0, 12);
            ViewFactory viewFactory110 = this.ui;
            if (viewFactory110 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeItalicText8.setLayoutParams(ViewFactory.makeParams$default(viewFactory110, 0, 0, 10, 0, 0.0f, 27));
            ViewFactory viewFactory111 = this.ui;
            if (viewFactory111 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView textViewMakeItalicText9 = ViewFactory.makeItalicText$default(viewFactory111, "Add the Shield tile to Quick Settings for one-tap on/off, or make it always-on under Settings → Network → VPN.", 15.5f, false, 0, 12);
            ViewFactory viewFactory112 = this.ui;
            if (viewFactory112 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeItalicText9.setLayoutParams(ViewFactory.makeParams$default(viewFactory112, 0, 0, 10, 0, 0.0f, 27));
            // DNS tab order: title, blurb, resolver caption and options, then the rules caption
            // and hint. Next come the allow caption and box, the block caption and box, and the
            // save row. It ends with the notes caption, a divider and three notes.
            frameLayout2.addView(wrapInScroll(textViewMakeTitle3, textViewMakeItalicText5, textViewMakeCaption7, viewGroupMakeColumn6, textViewMakeCaption8, textViewMakeItalicText6, textViewMakeCaption9, editTextMakeInput2, textViewMakeCaption10, editTextMakeInput3, linearLayoutMakeRow4, textViewMakeCaption11, viewMakeDivider3, textViewMakeItalicText7, textViewMakeItalicText8, textViewMakeItalicText9));
        }
        LinearLayout linearLayout2 = this.tabBar;
        if (linearLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabBar");
            throw null;
        }
        // The tab bar is rebuilt on every call so that only tab i gets the selected look.
        linearLayout2.removeAllViews();
        int i16 = 0;
        for (Object obj : tabs) {
            int i17 = i16 + 1;
            if (i16 < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String str10 = (String) obj;
            boolean z3 = i16 == i;
            ViewFactory viewFactory113 = this.ui;
            if (viewFactory113 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // Uppercasing with Locale.ROOT keeps labels the same on every device; under a Turkish
            // locale "Lists" would otherwise become "LİSTS" with a dotted capital I.
            String upperCase = str10.toUpperCase(Locale.ROOT);
            TextView textViewMakeText$default = ViewFactory.makeText$default(viewFactory113, upperCase, 11.5f, FontCache.monoFont(true), z3 ? this.palette.textPrimary : this.palette.hintColor, 0.0f, 16);
            textViewMakeText$default.setLetterSpacing(0.08f);
            textViewMakeText$default.setGravity(17);
            ViewFactory viewFactory114 = this.ui;
            if (viewFactory114 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int intDp15 = viewFactory114.dp(16);
            ViewFactory viewFactory115 = this.ui;
            if (viewFactory115 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            textViewMakeText$default.setPadding(0, intDp15, 0, viewFactory115.dp(16));
            textViewMakeText$default.setClickable(true);
            textViewMakeText$default.setFocusable(true);
            textViewMakeText$default.setSelected(z3);
            // For example, the selected Log tab is described as "Log tab, selected", and an
            // unselected one as "Apps tab".
            textViewMakeText$default.setContentDescription(str10.concat(z3 ? " tab, selected" : " tab"));
            // Each click handler is bound to the index of its own tab, taken at this iteration.
            textViewMakeText$default.setOnClickListener(new ClickHandler(this, i16, 0));
            View view3 = new View(this);
            // The top strip is accent for the selected tab and transparent (0) for the others.
            view3.setBackgroundColor(z3 ? this.palette.accent : 0);
            LinearLayout linearLayout3 = this.tabBar;
            if (linearLayout3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tabBar");
                throw null;
            }
            ViewFactory viewFactory116 = this.ui;
            if (viewFactory116 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            view3.setLayoutParams(ViewFactory.makeParams$default(viewFactory116, 0, viewFactory116.dp(3), 0, 0, 0.0f, 29));
            View tabColumn = viewFactory116.makeColumn(new View[]{view3, textViewMakeText$default}, 0);
            ViewFactory viewFactory117 = this.ui;
            if (viewFactory117 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            tabColumn.setLayoutParams(ViewFactory.makeParams$default(viewFactory117, 0, 0, 0, 0, 1.0f, 14));
            linearLayout3.addView(tabColumn);
            i16 = i17;
        }
        updateStatus();
    }

    /**
     * Starts the VPN, first asking for what it needs. On API 33 and later, when security alerts
     * are on (default true) and POST_NOTIFICATIONS is not granted, it requests that permission
     * with code 8 and does not wait for the answer. VpnService.prepare returns an intent when the
     * user still has to approve this app as the VPN. That intent is launched with code 7, and
     * onActivityResult finishes the start. A null result means approval already exists, so the VPN
     * starts at once.
     */
    public final void requestVpn() {
        if (Build.VERSION.SDK_INT >= 33 && FirewallUtils.sp.getBoolean("securityAlerts", true) && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 8);
        }
        Intent intentPrepare = VpnService.prepare(this);
        if (intentPrepare != null) {
            startActivityForResult(intentPrepare, 7);
        } else {
            FirewallUtils.startVpn(this);
        }
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // -1 is RESULT_OK. A code-7 result with any other value, such as the user declining, shows
        // a long toast; results for other request codes are ignored.
        if (i == 7 && i2 == -1) {
            FirewallUtils.startVpn(this);
        } else if (i == 7) {
            Toast.makeText(this, "Shield needs the VPN permission to filter DNS. Nothing leaves your phone through it.", 1).show();
        }
    }

    /**
     * Sets up shared state and the fixed frame. The preferences go into the static
     * FirewallUtils.sp only when it is still null, so later activities reuse the same instance.
     * The first tab comes from saved state, else the intent's "tab" extra, else 0. The layout is a
     * column of header row, divider, content frame, divider and tab bar. No tab is built here;
     * showTab runs in onResume, which comes after onCreate.
     */
    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FirewallUtils.sp == null) {
            FirewallUtils.sp = getApplicationContext().getSharedPreferences("shield", 0);
        }
        FontCache.ctx = getApplicationContext();
        // uiMode & 48 keeps the night bits and 32 means night mode, so the dark palette follows
        // the system theme.
        this.palette = new ThemeColors((getResources().getConfiguration().uiMode & 48) == 32);
        this.ui = new ViewFactory(this, this.palette);
        int iIntValue;
        if (savedInstanceState != null) {
            iIntValue = savedInstanceState.getInt("tab");
        } else {
            Intent intent = getIntent();
            // A missing intent or a missing "tab" extra gives tab 0.
            iIntValue = intent != null ? intent.getIntExtra("tab", 0) : 0;
        }
        this.currentTab = iIntValue;
        ViewFactory viewFactory = this.ui;
        if (viewFactory == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        this.status = viewFactory.makeLabel("", 11.0f, ((ThemeColors) viewFactory.theme).hintColor);
        ViewFactory viewFactory2 = this.ui;
        if (viewFactory2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        TextView textViewMakeText$default = ViewFactory.makeText$default(viewFactory2, viewFactory2.highlightSeparator("LARK/SPUR SHIELD"), 15.0f, FontCache.variableFont(75, 800), 0, 0.0f, 24);
        ViewFactory viewFactory3 = this.ui;
        if (viewFactory3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        textViewMakeText$default.setLayoutParams(ViewFactory.makeParams$default(viewFactory3, 0, 0, 0, 0, 1.0f, 14));
        TextView textView = this.status;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        LinearLayout linearLayoutMakeRow = viewFactory2.makeRow(textViewMakeText$default, textView);
        ViewFactory viewFactory4 = this.ui;
        if (viewFactory4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp = viewFactory4.dp(20);
        ViewFactory viewFactory5 = this.ui;
        if (viewFactory5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp2 = viewFactory5.dp(14);
        ViewFactory viewFactory6 = this.ui;
        if (viewFactory6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        int intDp3 = viewFactory6.dp(20);
        ViewFactory viewFactory7 = this.ui;
        if (viewFactory7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        linearLayoutMakeRow.setPadding(intDp, intDp2, intDp3, viewFactory7.dp(12));
        this.content = new FrameLayout(this);
        LinearLayout linearLayout = new LinearLayout(this);
        // Orientation 0 is horizontal, so the tabs sit side by side.
        linearLayout.setOrientation(0);
        this.tabBar = linearLayout;
        ViewFactory viewFactory8 = this.ui;
        if (viewFactory8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        View viewMakeDivider = ViewFactory.makeDivider$default(viewFactory8, this.palette.textPrimary, 2);
        FrameLayout frameLayout = this.content;
        if (frameLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("content");
            throw null;
        }
        ViewFactory viewFactory9 = this.ui;
        if (viewFactory9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        frameLayout.setLayoutParams(ViewFactory.makeParams$default(viewFactory9, 0, 0, 0, 0, 1.0f, 13));
        ViewFactory viewFactory10 = this.ui;
        if (viewFactory10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        View viewMakeDivider2 = ViewFactory.makeDivider$default(viewFactory10, this.palette.textPrimary, 2);
        LinearLayout linearLayout2 = this.tabBar;
        if (linearLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabBar");
            throw null;
        }
        ViewGroup viewGroupMakeColumn = viewFactory8.makeColumn(new View[]{linearLayoutMakeRow, viewMakeDivider, (View) frameLayout, viewMakeDivider2, linearLayout2}, 0);
        viewGroupMakeColumn.setBackgroundColor(this.palette.surface);
        viewGroupMakeColumn.setOnApplyWindowInsetsListener(new InsetsListener());
        setContentView(viewGroupMakeColumn);
        getWindow().getDecorView().setBackgroundColor(this.palette.surface);
        // On API 30 and later the bar look goes through the insets controller, passing 24 for a
        // light palette and 0 for a dark one. Older versions color both bars with surface and, for
        // a light palette, set SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (8192) so the status icons stay
        // readable.
        if (Build.VERSION.SDK_INT >= 30) {
            int appearance = this.palette.dark ? 0 : 24;
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                SystemBarStyle.setAppearance(insetsController, appearance);
            }
        } else {
            getWindow().setStatusBarColor(this.palette.surface);
            getWindow().setNavigationBarColor(this.palette.surface);
            if (!this.palette.dark) {
                getWindow().getDecorView().setSystemUiVisibility(8192);
            }
        }
        Intent intent2 = getIntent();
        // A launch intent with "turnOn" set to true asks to start the VPN right away; only
        // onCreate reads this extra.
        if (intent2 != null && intent2.getBooleanExtra("turnOn", false)) {
            requestVpn();
        }
    }

    /**
     * Only records the requested tab when the intent carries "tab"; it does not rebuild views. The
     * platform calls onResume after onNewIntent, and onResume runs showTab with the new index.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        if (intent.hasExtra("tab")) {
            this.currentTab = intent.getIntExtra("tab", this.currentTab);
        }
    }

    /**
     * Unregisters from state callbacks and removes any pending refreshTask, so a hidden activity
     * gets no updates.
     */
    @Override // android.app.Activity
    public final void onPause() {
        super.onPause();
        ShieldVpnService.listeners.remove(this.stateListener);
        this.handler.removeCallbacks(this.refreshTask);
    }

    /**
     * Order: register for state changes, rebuild the current tab, then post refreshTask so it runs
     * after this callback returns.
     */
    @Override // android.app.Activity
    public final void onResume() {
        super.onResume();
        ShieldVpnService.listeners.add(this.stateListener);
        showTab(this.currentTab);
        this.handler.post(this.refreshTask);
    }

    /**
     * Saves the tab index; onCreate reads it back when the activity is recreated.
     */
    @Override
    public final void onSaveInstanceState(Bundle out) {
        Intrinsics.checkNotNullParameter(out, "out");
        super.onSaveInstanceState(out);
        out.putInt("tab", this.currentTab);
    }
}
