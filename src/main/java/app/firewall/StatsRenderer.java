/*
 * Redraws the dashboard from the shared query counters and the filter-list catalog. Each call
 * writes the session query and blocked counts, the blocked share, a rule total, the recently
 * blocked domains and an all-time line. The recent list is rebuilt from a snapshot of
 * QueryStats.recentQueries, filtered and mapped with FilterKeyMapper. The container is emptied
 * first so repeated calls do not stack rows, and because it writes to views it must run on the
 * main thread.
 */
package app.firewall;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.sydezo.shield.MainActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.SequencesKt;

public final class StatsRenderer implements Function0 {
    public final TextView queriesView;
    public final MainActivity activity;
    public final TextView blockedView;
    public final TextView percentView;
    public final TextView ruleCountView;
    public final LinearLayout listContainer;
    /**
     * Fixed at construction and not re-read on each call; it only chooses which empty-list message
     * appears.
     */
    public final boolean blockingOn;
    public final TextView totalView;

    public StatsRenderer(TextView textView, MainActivity mainActivity, TextView textView2, TextView textView3, TextView textView4, LinearLayout linearLayout, boolean z, TextView textView5) {
        this.queriesView = textView;
        this.activity = mainActivity;
        this.blockedView = textView2;
        this.percentView = textView3;
        this.ruleCountView = textView4;
        this.listContainer = linearLayout;
        this.blockingOn = z;
        this.totalView = textView5;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        TextView textView = this.queriesView;
        MainActivity mainActivity = this.activity;
        TextView textView2 = this.blockedView;
        TextView textView3 = this.percentView;
        TextView textView4 = this.ruleCountView;
        ViewGroup viewGroup = this.listContainer;
        boolean z = this.blockingOn;
        TextView textView5 = this.totalView;
        List list = MainActivity.tabs;
        // The two counters are read one after the other, not as one atomic pair.
        long j = QueryStats.totalCount.get();
        long j2 = QueryStats.blockedCount.get();
        textView.setText(mainActivity.numberFormat.format(j));
        textView2.setText(mainActivity.numberFormat.format(j2));
        // The percent is an integer and is truncated: 7 blocked of 30 gives 700 / 30 = 23%. A zero
        // total shows a dash instead of dividing by zero.
        textView3.setText(j == 0 ? "—" : (j2 * 100) / j + "%");
        // The rule count is the saved counts of the catalog entries whose id is in the
        // enabled set, plus the size of the user's block list.
        Set enabledListIds = FilterListsKt.getEnabledListIds(mainActivity);
        Iterable loadCatalog = FilterListsKt.loadCatalog(mainActivity);
        ArrayList arrayList = new ArrayList();
        for (Object obj : loadCatalog) {
            if (enabledListIds.contains(((AppEntry) obj).id)) {
                arrayList.add(obj);
            }
        }
        Iterator it = arrayList.iterator();
        int i = 0;
        while (it.hasNext()) {
            i += FilterListsKt.getSavedCount(mainActivity, (AppEntry) it.next());
        }
        int size = FirewallUtils.parseHostList(FirewallUtils.getBlockList()).size() + i;
        // Totals of 1000 or more show whole thousands, truncated: 12345 becomes "12k", while 999
        // stays "999".
        textView4.setText(size >= 1000 ? (size / 1000) + "k" : String.valueOf(size));
        ArrayDeque queryWindow = QueryStats.recentQueries;
        List recentDomains;
        // Snapshot under the window's lock, newest first. The chain applies FilterKeyMapper kind 1
        // (blocked) and kind 2 (domain) to the records.
        synchronized (queryWindow) {
            List snapshot = CollectionsKt.reversed(queryWindow);
            FilterKeyMapper filterKeyMapper = new FilterKeyMapper(1);
            FilterKeyMapper filterKeyMapper2 = new FilterKeyMapper(2);
            recentDomains = SequencesKt.toList(SequencesKt.map(SequencesKt.filter(CollectionsKt.asSequence(snapshot), filterKeyMapper), filterKeyMapper2));
        }
        // Cleared before rebuilding so each call replaces the rows instead of appending.
        viewGroup.removeAllViews();
        if (recentDomains.isEmpty()) {
            // The message depends on blockingOn, and 15.5 is the text size.
            View view = ViewFactory.makeItalicText$default(mainActivity.ui, z ? "Nothing blocked yet — open an app or a website." : "Turn Shield on to start blocking.", 15.5f, true, 0, 8);
            view.setLayoutParams(ViewFactory.makeParams$default(mainActivity.ui, 0, 0, 8, 0, 0.0f, 27));
            viewGroup.addView(view);
        }
        // There is no de-duplication, so a domain blocked three times in the window gets three
        // rows. Each row is single-line and ellipsized in the middle so both ends of a long domain
        // stay visible. It is padded 9 dp above and below and followed by a divider.
        for (Object obj2 : recentDomains) {
            String str = (String) obj2;
            TextView domainView = mainActivity.ui.makeLabel(str, 13.0f, mainActivity.palette.textSecondary);
            domainView.setSingleLine();
            domainView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            float f = 9;
            int padding = mainActivity.ui.dp(f);
            domainView.setPadding(0, padding, 0, mainActivity.ui.dp(f));
            viewGroup.addView(domainView);
            viewGroup.addView(ViewFactory.makeDivider$default(mainActivity.ui, 0, 3));
        }
        NumberFormat numberFormat = mainActivity.numberFormat;
        ArrayDeque queryWindow2 = QueryStats.recentQueries;
        // The all-time figures add the stored totals to the pending counters. For example, stored
        // 1000 plus pending 25 shows as 1,025 where the activity's NumberFormat groups digits with
        // commas.
        long totalQueries = FirewallUtils.sp.getLong("totalQueries", 0L);
        String str2 = numberFormat.format(QueryStats.pendingQueries.get() + totalQueries);
        NumberFormat numberFormat2 = mainActivity.numberFormat;
        long totalBlocked = FirewallUtils.sp.getLong("totalBlocked", 0L);
        textView5.setText("All time · " + str2 + " queries · " + numberFormat2.format(QueryStats.pendingBlocked.get() + totalBlocked) + " blocked");
        return Unit.INSTANCE;
    }
}
