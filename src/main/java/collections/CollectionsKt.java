package collections;

import app.firewall.FirewallUtils;

import java.util.List;

/** Collection helpers: list creation and index overflow. */
public abstract class CollectionsKt extends FirewallUtils {
    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    public static List listOf(Object... items) {
        // No items yields the shared EmptyList; otherwise ByteSlices.asList receives the items
        // array.
        return items.length > 0 ? ByteSlices.asList(items) : EmptyList.INSTANCE;
    }
}
