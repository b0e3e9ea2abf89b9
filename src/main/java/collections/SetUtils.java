package collections;

import app.firewall.FirewallUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SetUtils extends FirewallUtils {
    /** Returns a copy of the set without its first element equal to {@code element}. */
    public static LinkedHashSet withoutFirst(Set set, Object element) {
        // Keeps the source iteration order. If nothing equals element, the result is a full copy.
        LinkedHashSet c = new LinkedHashSet(hashCapacity(set.size()));
        boolean removed = false;
        for (Object it : set) {
            boolean keep = true;
            // At most one matching element is dropped.
            if (!removed && Intrinsics.areEqual(it, element)) { removed = true; keep = false; }
            if (keep) c.add(it);
        }
        return c;
    }
}
