/*
 * Keeps query statistics in static shared state: a bounded deque of recent QueryRecord objects,
 * running in-memory totals, and pending counters that build up between flushes into
 * SharedPreferences. The deque is guarded by its own lock, while the counters are atomic and are
 * updated outside it.
 */
package app.firewall;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.collections.ArrayDeque;

public abstract class QueryStats {
    public static final AtomicLong blockedCount = new AtomicLong();
    public static final AtomicLong pendingBlocked = new AtomicLong();
    public static final AtomicLong pendingQueries = new AtomicLong();
    public static final ArrayDeque recentQueries = new ArrayDeque();
    public static final AtomicLong totalCount = new AtomicLong();

    // Adds the pending counters to the stored totals and resets them.
    public static void flushToPrefs() {
        // getAndSet reads and zeroes in one step, so an increment that races with the flush lands
        // in the next flush instead of being lost.
        long andSet = pendingQueries.getAndSet(0);
        long andSet2 = pendingBlocked.getAndSet(0);
        if (andSet > 0) {
            SharedPreferences sp = FirewallUtils.sp;
            String str = "totalQueries";
            long j = sp.getLong(str, 0) + andSet;
            FirewallUtils.sp.edit().putLong(str, j).apply();
        }
        if (andSet2 > 0) {
            SharedPreferences sp2 = FirewallUtils.sp;
            String str2 = "totalBlocked";
            long j2 = sp2.getLong(str2, 0) + andSet2;
            FirewallUtils.sp.edit().putLong(str2, j2).apply();
        }
    }

    // Keeps the latest 600 queries and counts blocked ones.
    public static void record(QueryRecord queryRecord) {
        synchronized (recentQueries) {
            // When the deque is full at 600, the oldest entry is dropped before the add, so the
            // size stays at 600.
            if (recentQueries.size() == 600) {
                recentQueries.removeFirst();
            }
            recentQueries.addLast(queryRecord);
        }
        totalCount.incrementAndGet();
        pendingQueries.incrementAndGet();
        if (queryRecord.blockedBy != null) {
            blockedCount.incrementAndGet();
            pendingBlocked.incrementAndGet();
        }
    }
}
