package comparators;

import callbacks.KeySelector;

import java.util.Comparator;

public final class SelectorComparator implements Comparator {
    public final KeySelector[] selectors;
    public SelectorComparator(final KeySelector[] selectors) { this.selectors = selectors; }
    @Override
    public int compare(Object first, Object second) {
        int r = 0;
        for (KeySelector s : selectors) {
            Comparable x = (Comparable)s.select(first);
            Comparable y = (Comparable)s.select(second);
            // Null keys sort before non-null ones, and identical references compare equal without
            // calling compareTo. The first non-zero selector decides; no selectors gives 0.
            r = (x == y) ? 0 : (x == null ? -1 : (y == null ? 1 : x.compareTo(y)));
            if (r != 0) break;
        }
        return r;
    }
}
