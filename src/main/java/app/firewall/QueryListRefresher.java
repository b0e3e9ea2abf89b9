/*
 * Rebuilds the query log shown in a ListView from QueryStats.recentQueries. It copies the window
 * newest first and keeps the records that pass the blocked-only switch and the text filter. It
 * swaps the result into the adapter only when something changed and the list sits at its top.
 * State lives in the Ref holders passed in: the switch and the filter are read on each call, and
 * lastTopId remembers the time of the newest record last shown.
 */
package app.firewall;

import android.widget.ListView;
import android.widget.TextView;

import dev.sydezo.shield.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class QueryListRefresher implements Function0 {
    public final Ref.BooleanRef showBlockedOnly;
    public final Ref.ObjectRef filterQuery;
    public final Ref.LongRef lastTopId;
    public final DnsListAdapter adapter;
    public final ListView listView;
    public final TextView emptyView;
    public final TabBar listRefresher;

    public QueryListRefresher(Ref.BooleanRef booleanRef, Ref.ObjectRef objectRef, Ref.LongRef longRef, DnsListAdapter adapter, ListView listView, TextView textView, TabBar tabBar) {
        this.showBlockedOnly = booleanRef;
        this.filterQuery = objectRef;
        this.lastTopId = longRef;
        this.adapter = adapter;
        this.listView = listView;
        this.emptyView = textView;
        this.listRefresher = tabBar;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        List list = MainActivity.tabs;
        Ref.BooleanRef booleanRef = this.showBlockedOnly;
        Ref.ObjectRef objectRef = this.filterQuery;
        Ref.LongRef longRef = this.lastTopId;
        DnsListAdapter dnsListAdapter = this.adapter;
        ListView listView = this.listView;
        TextView textView = this.emptyView;
        TabBar tabBar = this.listRefresher;
        ArrayDeque queryWindow = QueryStats.recentQueries;
        boolean z = booleanRef.element;
        String str = (String) objectRef.element;
        // filter must be non-null; an empty string keeps every record that passes the blocked
        // check.
        Intrinsics.checkNotNullParameter(str, "filter");
        ArrayList arrayList;
        // The copy is built while holding the deque's monitor, so code that locks the same object
        // cannot change it mid-iteration.
        synchronized (queryWindow) {
            arrayList = new ArrayList();
            for (Object obj : CollectionsKt.reversed(queryWindow)) {
                QueryRecord queryRecord = (QueryRecord) obj;
                // While the switch is on, records with a null blockedBy are dropped before any
                // text matching.
                if (z && queryRecord.blockedBy == null) {
                    continue;
                } else if (str.length() == 0 || StringsKt.contains(queryRecord.domain, str, false)) {
                    arrayList.add(queryRecord);
                } else {
                    String str2 = queryRecord.app;
                    if (str2 == null) {
                        continue;
                    } else {
                        String lowerCase = str2.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        if (StringsKt.contains(lowerCase, str, false)) {
                            arrayList.add(queryRecord);
                        }
                    }
                }
            }
        }
        QueryRecord queryRecord2 = (QueryRecord) (arrayList.isEmpty() ? null : arrayList.get(0));
        // Time of the newest kept record, or 0 when nothing matched.
        long j = queryRecord2 != null ? queryRecord2.time : 0L;
        // Treated as changed when the newest time or the count differs. An equal count with an
        // equal newest time counts as unchanged.
        if (j != longRef.element || arrayList.size() != dnsListAdapter.getItems().size()) {
            // Items are replaced only while the first row is visible, so rows do not shift under a
            // scrolled list. lastTopId is then left as it was, so the next call tries again.
            if (listView.getFirstVisiblePosition() == 0) {
                dnsListAdapter.setItems(arrayList);
                dnsListAdapter.notifyDataSetChanged();
                longRef.element = j;
            }
        }
        // 0 is VISIBLE and 8 is GONE: the empty view shows only when no record matched.
        textView.setVisibility(arrayList.isEmpty() ? 0 : 8);
        // The tab index follows the switch: 1 when blocked-only is on, otherwise 0.
        tabBar.updateSelection(booleanRef.element ? 1 : 0, false);
        return Unit.INSTANCE;
    }
}
