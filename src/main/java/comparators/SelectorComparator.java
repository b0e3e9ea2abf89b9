package comparators;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;

public final class SelectorComparator implements Comparator {
    public final Function1[] selectors;
    public SelectorComparator(final Function1[] selectors) { this.selectors = selectors; }
    @Override
    public int compare(Object first, Object second) {
        int r = 0;
        for (Function1 s : selectors) {
            Comparable x = (Comparable)s.invoke(first);
            Comparable y = (Comparable)s.invoke(second);
            // Null keys sort before non-null ones, and identical references compare equal without
            // calling compareTo. The first non-zero selector decides; no selectors gives 0.
            r = (x == y) ? 0 : (x == null ? -1 : (y == null ? 1 : x.compareTo(y)));
            if (r != 0) break;
        }
        return r;
    }
}
