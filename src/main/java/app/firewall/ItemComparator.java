/*
 * Orders list items by one of two rules picked by mode: mode 0 compares AppEntry groups, and any
 * other mode compares LabelItem labels. Each branch casts both arguments, so the items must be of
 * the class that the mode expects.
 */
package app.firewall;

import java.util.Comparator;
import java.util.Locale;

// Mode 0 puts "Security" entries first; other modes order labels case-insensitively.
public final class ItemComparator implements Comparator {
    public final int mode;

    public ItemComparator(int i) {
        mode = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (mode) {
            case 0:
                int i = 1;
                // Security maps to 0 and anything else maps to 1, so Security entries sort first
                // and all others tie.
                int i2 = !((AppEntry) obj).group.equals("Security") ? 1 : 0;
                if (((AppEntry) obj2).group.equals("Security")) {
                    i = 0;
                }
                return i2 == i ? 0 : ((Comparable) Integer.valueOf(i2)).compareTo(Integer.valueOf(i));
            default:
                String lowerCase = ((LabelItem) obj).label.toLowerCase(Locale.ROOT);
                String lowerCase2 = ((LabelItem) obj2).label.toLowerCase(Locale.ROOT);
                return lowerCase == lowerCase2 ? 0 : ((Comparable) lowerCase).compareTo(lowerCase2);
        }
    }
}
