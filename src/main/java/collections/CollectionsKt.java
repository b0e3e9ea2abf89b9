package collections;

import app.firewall.FirewallUtils;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.EmptyList;

/** Collection helpers: list creation and index overflow. */
public abstract class CollectionsKt extends FirewallUtils {
    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    public static List listOf(Object... items) {
        // No items yields the shared EmptyList; otherwise ArraysKt.asList receives the items
        // array.
        return items.length > 0 ? ArraysKt.asList(items) : EmptyList.INSTANCE;
    }
}
