/*
 * Robolectric tests that drive each of MainActivity's five tabs through its own views (clicks,
 * typed text and list rows) and then check the screen text, the preferences held in
 * FirewallUtils.sp, the Intents sent to ShieldVpnService, and any toasts or dialogs. Each test
 * starts the activity with start(), switches tabs by clicking tab-bar text, and finds views
 * through the Views helpers by exact text, hint or content description. reset() clears the static
 * state shared by every test before each run, because those statics outlive any single activity.
 * waitFor pumps the main looper so background work can post its results, and the tall screen
 * qualifier gives each ListView room to lay out every row as a child, which row() and rows()
 * depend on.
 */
package dev.sydezo.shield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.firewall.AppEntry;
import app.firewall.FilterListsKt;
import app.firewall.FirewallUtils;
import app.firewall.QueryRecord;
import app.firewall.QueryStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubs.ListServer;

/** The five screens of MainActivity, each driven through its own views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ScreensTest {
    /**
     * Set by start(). root is the window's decor view, so searches cover the whole window, tab bar
     * included.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    View root;

    @Before
    public void reset() {
        // These statics are shared across all tests in the JVM. Clearing them keeps one test's
        // preferences handle, catalog, running flag, counters and recent lookups out of the next
        // test's screen assertions.
        FirewallUtils.sp = null;
        FilterListsKt.cachedCatalog = null;
        ShieldVpnService.running = false;
        // The clear is done while holding the list's own monitor, as every other access to it in
        // these tests does.
        synchronized (QueryStats.recentQueries) { QueryStats.recentQueries.clear(); }
        QueryStats.totalCount.set(0); QueryStats.blockedCount.set(0);
        QueryStats.pendingQueries.set(0); QueryStats.pendingBlocked.set(0);
    }

    @After
    public void tearDown() {
        // cachedCatalog is reset after each test as well as before, because listsTab swaps in a
        // catalog that points at local server URLs.
        FilterListsKt.cachedCatalog = null;
        ShieldVpnService.running = false;
    }

    void start(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so its views can be
        // searched as soon as this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
    }

    static void idle() {
        // Runs the main-looper tasks due within the next 50 ms of shadow time. Posted UI updates
        // only run when the looper is advanced like this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    void waitFor(BooleanSupplier done) throws Exception {
        // Runs up to 200 rounds of 50 ms shadow time plus 25 ms real sleep, about 5 s of wall
        // time, so work on other threads can finish and post its result. On timeout, the screen
        // dump goes into the failure message.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(25); }
        assertTrue("timed out on:\n" + Views.screen(root), done.getAsBoolean());
    }

    /** The TextView whose whole text is exactly s. */
    static TextView exact(View in, String s) {
        // The first match in Views.all order wins, so with duplicate texts the earlier view is
        // returned. fail() throws, so the return null below is never reached.
        for (TextView v : Views.all(in, TextView.class)) if (v.getText().toString().equals(s)) return v;
        fail("no view reads " + s + " in:\n" + Views.screen(in));
        return null;
    }

    void openTab(String title) {
        // The title is looked up inside activity.tabBar only, so a page that shows the same word
        // in its body can't be clicked by mistake.
        exact(activity.tabBar, title).performClick();
        idle();
    }

    /** The list row (a direct child of the ListView) that shows text. */
    static View row(ListView list, String text) {
        // Only direct children are checked, and the row itself is returned. A row with no child
        // view gives null rather than failing, which lets tests assert that a row is absent.
        for (int i = 0; i < list.getChildCount(); i++) if (Views.text(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Each row's text dump is trimmed and its lines joined with '|'; for example, three lines
        // a, b, c become "a|b|c", which the Log assertions match with endsWith.
        for (int i = 0; i < list.getChildCount(); i++) out.add(Views.screen(list.getChildAt(i)).trim().replace('\n', '|'));
        return out;
    }

    static EditText input(View in, String hint) {
        // Matches on the exact hint text.
        for (EditText e : Views.all(in, EditText.class)) if (hint.contentEquals(e.getHint())) return e;
        fail("no input " + hint);
        return null;
    }

    static ListView list(View in) {
        // Takes the first ListView found in the window.
        return Views.all(in, ListView.class).get(0);
    }

    @Test
    public void shieldTab() throws Exception {
        Intent consent = new Intent("consent");
        // A non-null prepare result means VPN consent has not been given yet, so turning on must
        // launch this Intent first.
        ShadowVpnService.setPrepareResult(consent);
        start(new Intent());
        ShadowActivity shadow = shadowOf(activity);
        // Protected without consent asks for it with request 7; OK starts the service.
        exact(root, "PROTECTED").performClick();
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        // The test expects request code 7 for the consent screen and code 8 for the runtime
        // permission request made alongside it.
        assertEquals(7, asked.requestCode);
        assertSame(consent, asked.intent);
        assertEquals(8, shadow.getLastRequestedPermission().requestCode);
        // Feeding RESULT_OK back through the activity's result path is what starts the service
        // with the START action.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
        Intent started = shadow.getNextStartedService();
        assertEquals("dev.sydezo.shield.START", started.getAction());
        assertEquals(ShieldVpnService.class.getName(), started.getComponent().getClassName());
        // A refusal starts nothing and says why.
        exact(root, "PROTECTED").performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedService());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("needs the VPN permission"));
        // Off sends STOP.
        exact(root, "OFF").performClick();
        assertEquals("dev.sydezo.shield.STOP", shadow.getNextStartedService().getAction());

        // Counters, Lately blocked and All time follow the recorded lookups at the next refresh.
        FirewallUtils.sp.edit().putLong("totalQueries", 100).putLong("totalBlocked", 10).apply();
        // The saved totals of 100 and 10 are added to this session's three lookups and two blocks
        // in the All time line, giving 103 and 12.
        long t = System.currentTimeMillis();
        // Two of the three records carry a list name and count as blocked. The news record has
        // none, so it stays out of Lately blocked.
        QueryStats.record(new QueryRecord(t, "ads.example.com", 1, "Chat", "Ads and trackers", 0, false, false, null));
        QueryStats.record(new QueryRecord(t + 1, "news.example.org", 1, "Chat", null, 20, false, false, null));
        QueryStats.record(new QueryRecord(t + 2, "phish.example.com", 28, null, "Malware and phishing", 0, false, false, null));
        // A full second of shadow time lets the tab's refresh run; idle() alone advances only 50
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String screen = Views.screen(root);
        assertTrue(screen, screen.contains("QUERIES\n3\n") && screen.contains("BLOCKED\n2\n"));
        // Two of three blocked shows as 66%, so the share is truncated, not rounded up to 67%.
        assertTrue(screen, screen.contains("BLOCKED SHARE\n66%\n") && screen.contains("DOMAINS LISTED\n7\n"));
        int late = screen.indexOf("LATELY BLOCKED\n");
        // "LATELY BLOCKED\n" is 15 characters. The next 34 are "phish.example.com\n" (18) plus
        // "ads.example.com\n" (16), newest first.
        assertEquals("phish.example.com\nads.example.com\n", screen.substring(late + 15, late + 15 + 34));
        assertFalse(screen.contains("news.example.org"));
        assertNotNull(Views.text(root, "All time · 103 queries · 12 blocked"));

        // A VPN state change redraws the tab and the header.
        ShieldVpnService.running = true;
        // Invoking each registered Kotlin Function0 directly imitates the notification the service
        // gives on a state change; idle() then lets the redraw run.
        for (kotlin.jvm.functions.Function0 l : ShieldVpnService.listeners) l.invoke();
        idle();
        assertEquals("● ON", activity.status.getText().toString());
        assertNotNull(Views.text(root, "Protected."));
        // Reset so the rest of the test sees the service as off again.
        ShieldVpnService.running = false;

        // The firewall line counts the app rules and opens the Apps tab.
        FirewallUtils.sp.edit().putStringSet("fwWifi", new HashSet<>(Arrays.asList("com.example.chat"))).apply();
        // private_dns_mode is set to hostname before showTab(0) redraws the tab, and the redrawn
        // tab is expected to show the HEADS UP notice.
        android.provider.Settings.Global.putString(activity.getContentResolver(), "private_dns_mode", "hostname");
        activity.showTab(0);
        assertNotNull(exact(root, "HEADS UP"));
        // One package in fwWifi gives the singular "1 app". Clicking the line switches currentTab
        // to 1, the Apps tab.
        exact(root, "Firewall: 1 app ready to block").performClick();
        assertEquals(1, activity.currentTab);
        assertNotNull(Views.text(root, "Apps."));
    }

    @Test
    public void extrasChooseTabAndTurnOn() {
        // The tab extra picks the starting page: 2 shows Log and 3 shows Lists.
        start(new Intent().putExtra("tab", 2));
        assertEquals(2, activity.currentTab);
        assertNotNull(Views.text(root, "Log."));
        // pause, newIntent and resume deliver a second Intent to the live activity, and its tab
        // extra switches the page too.
        controller.pause().newIntent(new Intent().putExtra("tab", 3)).resume();
        assertEquals(3, activity.currentTab);
        assertNotNull(Views.text(root, "Lists."));
        // recreate() replaces the instance, so the activity is read again from the controller. The
        // chosen tab is expected to survive.
        controller.recreate();
        activity = controller.get();
        assertEquals(3, activity.currentTab);
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // A fresh activity started with turnOn while consent is still pending asks for consent at
        // once, with the same request code 7 as the PROTECTED button.
        start(new Intent().putExtra("turnOn", true));
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    static PackageInfo app(String pkg, String label, boolean internet, boolean system) {
        // Builds a package for the shadow package manager. nonLocalizedLabel supplies the label
        // without resources, FLAG_SYSTEM marks a system app, and INTERNET is requested only when
        // asked for, since the Apps tab lists only apps that request it.
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        if (internet) p.requestedPermissions = new String[]{"android.permission.INTERNET"};
        return p;
    }

    @Test
    public void appsTab() throws Exception {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Four apps cover the filters: two user apps with INTERNET, one without it (never listed),
        // and a system app with INTERNET (listed only under SYSTEM).
        shadowOf(pm).installPackage(app("com.example.chat", "Chat", true, false));
        shadowOf(pm).installPackage(app("com.example.browser", "Browser", true, false));
        shadowOf(pm).installPackage(app("com.example.notes", "Notes", false, false));
        shadowOf(pm).installPackage(app("com.example.updater", "Updater", true, true));
        start(new Intent());
        openTab("APPS");
        ListView list = list(root);
        // The app list fills in off the main thread, so the test waits for a row before asserting.
        waitFor(() -> row(list, "com.example.chat") != null);
        assertNotNull(row(list, "com.example.browser"));
        assertNull(row(list, "com.example.notes"));
        assertNull(row(list, "com.example.updater"));
        exact(root, "SYSTEM").performClick();
        idle();
        assertNotNull(row(list, "com.example.updater"));
        // The filter chips are exclusive: selecting SYSTEM unselects YOUR APPS and hides the user
        // apps.
        assertTrue(exact(root, "SYSTEM").isSelected() && !exact(root, "YOUR APPS").isSelected());
        assertNull(row(list, "com.example.chat"));
        exact(root, "YOUR APPS").performClick();
        // Search by name (any case) or by package.
        EditText search = input(root, "Search apps");
        // Spaces and upper case still match the label Chat, so the search trims its input and
        // ignores case.
        search.setText(" CHAT ");
        idle();
        assertEquals(1, list.getChildCount());
        // This matches by package name alone, since the label Browser doesn't contain the text.
        search.setText("example.browser");
        idle();
        assertNotNull(row(list, "Browser"));
        assertEquals(1, list.getChildCount());
        search.setText("zzz");
        idle();
        // The empty state quotes the query in curly quotes.
        assertEquals("No apps match “zzz”.", Views.text(root, "No apps match").getText().toString());
        search.setText("");
        idle();

        // The chips block and allow an app per network and update the row and the summary.
        exact(row(list, "com.example.chat"), "WI-FI").performClick();
        idle();
        assertEquals(Set.of("com.example.chat"), FirewallUtils.sp.getStringSet("fwWifi", null));
        assertNotNull(Views.text(row(list, "com.example.chat"), "WI-FI ✕"));
        exact(row(list, "com.example.chat"), "DATA").performClick();
        idle();
        assertEquals(Set.of("com.example.chat"), FirewallUtils.sp.getStringSet("fwMobile", null));
        // While the service is off, the summary says the rules apply when Shield is on.
        assertNotNull(Views.text(root, "1 app blocked · applies when Shield is on"));
        exact(row(list, "com.example.browser"), "DATA").performClick();
        idle();
        assertNotNull(Views.text(root, "2 apps blocked"));
        // This unblock happens while running is still false. The next one, made after running is
        // set, is the click that sends the RELOAD Intent checked below.
        exact(row(list, "com.example.chat"), "WI-FI ✕").performClick();
        ShieldVpnService.running = true;
        exact(row(list, "com.example.chat"), "DATA ✕").performClick();
        idle();
        assertEquals("dev.sydezo.shield.RELOAD", shadowOf(activity).getNextStartedService().getAction());
        assertNotNull(Views.text(root, "1 app blocked · firewall on"));
        // Removing the last package leaves an empty set stored under fwWifi rather than removing
        // the key.
        assertEquals(Set.of(), FirewallUtils.sp.getStringSet("fwWifi", null));
        assertEquals(Set.of("com.example.browser"), FirewallUtils.sp.getStringSet("fwMobile", null));
        assertNotNull(exact(row(list, "com.example.chat"), "WI-FI"));
        assertNotNull(Views.text(root, "1 app blocked"));
    }

    @Test
    public void logTab() throws Exception {
        start(new Intent());
        // The block list is stored as newline-separated text under "block".
        FirewallUtils.sp.edit().putString("block", "ads.example.com\nother.example.com").apply();
        // A fixed timestamp is used, and the row assertions check only the text after the time.
        long t = 1_700_000_000_000L;
        QueryStats.record(new QueryRecord(t, "ads.example.com", 1, "Chat", "Ads and trackers", 0, false, false, null));
        QueryStats.record(new QueryRecord(t + 1000, "news.example.org", 28, "Browser", null, 12, false, false, null));
        QueryStats.record(new QueryRecord(t + 2000, "cdn.example.net", 65, null, null, 0, true, false, null));
        // The tab is opened after recording, so its first draw already holds all three records.
        openTab("LOG");
        ListView list = list(root);
        List<String> shown = rows(list);
        assertEquals(3, shown.size());
        // Rows come newest first. The labels show qtype 65 as HTTPS, 28 as AAAA and 1 as A, a
        // non-zero latency in ms, a cached lookup as Cached, and a list name as "Blocked · list".
        assertTrue(shown.get(0), shown.get(0).endsWith("|cdn.example.net|HTTPS · Cached"));
        assertTrue(shown.get(1), shown.get(1).endsWith("|news.example.org|Browser · AAAA · 12 ms"));
        assertTrue(shown.get(2), shown.get(2).endsWith("|ads.example.com|Chat · A · Blocked · Ads and trackers"));
        // Filter by domain or by app.
        EditText filter = input(root, "Filter by domain or app");
        // Filtering ignores case and matches the app name as well as the domain.
        filter.setText("BROWSER");
        idle();
        assertEquals(1, list.getChildCount());
        assertNotNull(row(list, "news.example.org"));
        filter.setText("example.net");
        idle();
        assertEquals(1, list.getChildCount());
        assertNotNull(row(list, "cdn.example.net"));
        filter.setText("");
        // BLOCKED keeps only records that carry a list name, and EVERYTHING brings back all three.
        exact(root, "BLOCKED").performClick();
        idle();
        assertEquals(1, list.getChildCount());
        assertNotNull(row(list, "ads.example.com"));
        exact(root, "EVERYTHING").performClick();
        idle();
        assertEquals(3, list.getChildCount());

        // A blocked row's first item moves its domain to the allow list.
        list.performItemClick(list.getChildAt(2), 2, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog sd = shadowOf(dialog);
        assertEquals("ads.example.com", sd.getTitle().toString());
        assertEquals("[Always allow, Copy domain]", Arrays.toString(sd.getItems()));
        sd.clickOnItem(0);
        // Allowing moves the domain: it joins the allow list and leaves the block list, which
        // keeps only other.example.com.
        assertEquals("ads.example.com", FirewallUtils.getAllowList());
        assertEquals("other.example.com", FirewallUtils.getBlockList());
        assertEquals("Allowed ads.example.com", ShadowToast.getTextOfLatestToast());
        // An allowed row's first item blocks it.
        list.performItemClick(list.getChildAt(1), 1, 0);
        sd = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Always block", sd.getItems()[0].toString());
        sd.clickOnItem(0);
        assertEquals("other.example.com\nnews.example.org", FirewallUtils.getBlockList());
        assertEquals("Blocking news.example.org", ShadowToast.getTextOfLatestToast());
        // The second item copies the domain.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ClipboardManager clip = activity.getSystemService(ClipboardManager.class);
        assertEquals("cdn.example.net", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    static String gunzip(File f) throws Exception {
        // Reads a whole gzip file as UTF-8 text, and try-with-resources closes the stream.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(f))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Set<String> lines(String text) {
        // Trims the text and splits it into a set of lines, so order and duplicates don't affect
        // the comparisons.
        return new HashSet<>(Arrays.asList(text.trim().split("\n")));
    }

    @Test
    public void listsTab() throws Exception {
        start(new Intent());
        openTab("LISTS");
        String screen = Views.screen(root);
        // Each section header comes before its list: ADS & TRACKING, then Ads and trackers, then
        // SECURITY, then Malware and phishing.
        assertTrue(screen, screen.indexOf("ADS & TRACKING\n") < screen.indexOf("Ads and trackers\n"));
        assertTrue(screen, screen.indexOf("Ads and trackers\n") < screen.indexOf("SECURITY\n"));
        assertTrue(screen, screen.indexOf("SECURITY\n") < screen.indexOf("Malware and phishing\n"));
        assertNotNull(exact(root, "7 domains on · as bundled"));
        CheckBox ads = null, alerts = null;
        // The CheckBoxes are told apart by content description: one per list, plus the alerts
        // switch.
        for (CheckBox c : Views.all(root, CheckBox.class)) {
            if ("Ads and trackers".contentEquals(c.getContentDescription())) ads = c;
            if ("Alert me about dangerous sites".contentEquals(c.getContentDescription())) alerts = c;
        }
        assertTrue(ads.isChecked() && alerts.isChecked());
        // Unchecking ads leaves only malware in the "lists" set, and the on count falls from 7 to
        // 3.
        ads.performClick();
        assertEquals(Set.of("malware"), FirewallUtils.sp.getStringSet("lists", null));
        assertNotNull(exact(root, "3 domains on · as bundled"));
        ads.performClick();
        assertEquals(Set.of("ads", "malware"), FirewallUtils.sp.getStringSet("lists", null));
        alerts.performClick();
        // Turning alerts off writes false under securityAlerts. Reading it with a default of true
        // proves the key was actually written.
        assertFalse(FirewallUtils.sp.getBoolean("securityAlerts", true));

        // Update lists now against the list server: plain (two urls merged), abp, a 404, a short list.
        ListServer server = new ListServer().start();
        try {
            // The plain list mixes a comment, a blank line, a hosts-style line and nine names
            // spelled with an upper-case H. The assertions expect lower-case host0 to host8 and no
            // bad.example.com.
            StringBuilder plain = new StringBuilder("# hosts\n\n0.0.0.0 bad.example.com\n");
            for (int i = 0; i < 9; i++) plain.append("Host").append(i).append(".example.com\n");
            server.files.put("/ads1.txt", plain.toString());
            // The list's second URL repeats host7 and adds localhost. The merged file keeps one
            // host7, adds extra.example.net and drops localhost, so 9 + 1 = 10 names.
            server.files.put("/ads2.txt", "host7.example.com\nextra.example.net\nlocalhost\n");
            StringBuilder abp = new StringBuilder("! title\n||path.example.com/x^\n||*.wild.com^\n@@||ok.example.com^\nbad.plain.com\n");
            // Only the ||name^ rules survive, including m0's with its trailing '|'. The path rule,
            // the wildcard, the @@ exception and the bare name are all dropped, leaving m0 to m10,
            // 11 names.
            for (int i = 0; i < 11; i++) abp.append("||m").append(i).append(".example.org^").append(i == 0 ? "|" : "").append('\n');
            server.files.put("/malware.txt", abp.toString());
            // This list holds two names only, and the status line below reports it as a failed
            // update whose old copy stays in use.
            server.files.put("/short.txt", "one.example.com\ntwo.example.com\n");
            List<String> none = new ArrayList<>();
            ArrayList catalog = new ArrayList();
            // The last AppEntry argument is the count shown for a list with no saved download; the
            // 5 and 6 of the two failing lists feed the final total.
            catalog.add(new AppEntry("ads", "Ads & tracking", "Ads and trackers", "d", true, "plain", Arrays.asList(server.url("/ads1.txt"), server.url("/ads2.txt")), 4));
            catalog.add(new AppEntry("gone", "Ads & tracking", "Gone list", "d", true, "plain", Arrays.asList(server.url("/missing.txt")), 5));
            catalog.add(new AppEntry("short", "Ads & tracking", "Short list", "d", true, "plain", Arrays.asList(server.url("/short.txt")), 6));
            catalog.add(new AppEntry("malware", "Security", "Malware and phishing", "d", true, "abp", Arrays.asList(server.url("/malware.txt")), 3));
            // The catalog is swapped in through the static cache, so the tab reads these local
            // URLs.
            FilterListsKt.cachedCatalog = catalog;
            // Removing "lists" returns to the default choice. All four entries are downloaded,
            // hence "of 4".
            FirewallUtils.sp.edit().remove("lists").apply();
            // An earlier gzip copy of the short list is seeded so the test can check that it
            // survives the failed update.
            File old = new File(activity.getFilesDir(), "lists/short.txt.gz");
            old.getParentFile().mkdirs();
            try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(old))) {
                out.write("old.example.com\n".getBytes(StandardCharsets.UTF_8));
            }
            // showTab(3) redraws the Lists tab from the swapped-in catalog.
            activity.showTab(3);
            TextView status = Views.text(root, "Lists ship with the app");
            List<String> seen = new ArrayList<>();
            // The status text is replaced at every step, so a watcher records each value to check
            // the progress messages in order.
            status.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(android.text.Editable s) { seen.add(s.toString()); }
            });
            exact(root, "UPDATE LISTS NOW").performClick();
            waitFor(() -> Views.text(root, "Couldn’t update") != null);
            assertEquals(Arrays.asList("Downloading 1 of 4…", "Downloading 2 of 4…", "Downloading 3 of 4…", "Downloading 4 of 4…"), seen.subList(0, 4));
            assertEquals("Couldn’t update: Gone list, Short list. The previous copies are still in use.", Views.text(root, "Couldn’t update").getText().toString());
            // The button is enabled again once the update finishes.
            assertTrue(exact(root, "UPDATE LISTS NOW").isEnabled());
            Set<String> adsWant = new HashSet<>();
            for (int i = 0; i < 9; i++) adsWant.add("host" + i + ".example.com");
            adsWant.add("extra.example.net");
            assertEquals(adsWant, lines(gunzip(new File(activity.getFilesDir(), "lists/ads.txt.gz"))));
            assertEquals(10, FirewallUtils.sp.getInt("count:ads", -1));
            Set<String> abpWant = new HashSet<>();
            for (int i = 0; i < 11; i++) abpWant.add("m" + i + ".example.org");
            assertEquals(abpWant, lines(gunzip(new File(activity.getFilesDir(), "lists/malware.txt.gz"))));
            assertEquals(11, FirewallUtils.sp.getInt("count:malware", -1));
            // The short list's old copy is untouched, and no count is written for it.
            assertEquals("old.example.com\n", gunzip(old));
            assertEquals(-1, FirewallUtils.sp.getInt("count:short", -1));
            assertFalse(new File(activity.getFilesDir(), "lists/gone.txt.gz").exists());
            // 10 + 5 + 6 + 11 domains on, stamped with today's date.
            String day = new java.text.SimpleDateFormat("d MMM", java.util.Locale.US).format(new java.util.Date());
            assertNotNull(exact(root, "32 domains on · updated " + day));
        } finally {
            server.stop();
        }
    }

    @Test
    public void dnsTab() {
        start(new Intent());
        openTab("DNS");
        List<RadioButton> radios = Views.all(root, RadioButton.class);
        // Seven choices are offered. Each radio's tag names its provider, and only cloudflare is
        // checked at first.
        assertEquals(7, radios.size());
        List<Object> checked = new ArrayList<>();
        for (RadioButton r : radios) if (r.isChecked()) checked.add(r.getTag());
        assertEquals(Arrays.asList("cloudflare"), checked);
        RadioButton quad9 = null;
        for (RadioButton r : radios) if ("Quad9".contentEquals(r.getContentDescription())) quad9 = r;
        // Clicking a radio found by content description writes its tag to "upstream" and moves the
        // check.
        quad9.performClick();
        assertEquals("quad9", FirewallUtils.sp.getString("upstream", null));
        checked.clear();
        for (RadioButton r : radios) if (r.isChecked()) checked.add(r.getTag());
        assertEquals(Arrays.asList("quad9"), checked);
        // resolveDohUrl maps a provider tag to its URL and ignores the custom-address argument
        // here.
        assertEquals("https://dns.quad9.net/dns-query", FirewallUtils.resolveDohUrl("quad9", ""));
        assertNotNull(exact(root, "https://dns.quad9.net/dns-query"));
        assertNotNull(Views.text(root, "Swiss non-profit"));

        // Custom address, and Save rules normalising both lists.
        ((View) radios.get(6).getParent()).performClick();
        assertEquals("custom", FirewallUtils.sp.getString("upstream", null));
        // The surrounding spaces are trimmed when the address is saved.
        input(root, "https://example.com/dns-query").setText(" https://doh.example.net/dns-query ");
        EditText allow = input(root, "example.com"), block = input(root, "annoying-tracker.com");
        // The allow input covers a URL with a path and query, a wildcard with a trailing dot, a
        // comment, localhost and blank lines. Only good.example.com and cdn.example.net are kept,
        // in lower case.
        allow.setText("https://Good.Example.com/path?x=1\n*.cdn.example.net.\n# note.example.com\nlocalhost\n\n");
        // Two spellings that differ only in case and the trailing dot collapse to one entry.
        block.setText("ads.example.com\nADS.example.com.\n");
        exact(root, "SAVE RULES").performClick();
        assertEquals("https://doh.example.net/dns-query", FirewallUtils.resolveDohUrl("custom", FirewallUtils.sp.getString("customDoh", "")));
        assertEquals("good.example.com\ncdn.example.net", FirewallUtils.getAllowList());
        assertEquals("ads.example.com", FirewallUtils.getBlockList());
        // After saving, the field is rewritten with the normalised text.
        assertEquals("good.example.com\ncdn.example.net", allow.getText().toString());
        assertNotNull(exact(root, "Saved — 2 allowed, 1 blocked."));
        // Saving empty input stores an empty list rather than keeping the old one.
        allow.setText("");
        block.setText("");
        exact(root, "SAVE RULES").performClick();
        assertEquals("", FirewallUtils.getAllowList());
        assertNotNull(exact(root, "Saved — 0 allowed, 0 blocked."));
    }
}
