package collections;

import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;

public abstract class IterableUtils extends CollectionsKt {
    public static int sizeOf(Iterable iterable) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        // Non-collections report a fixed 10, not their actual element count.
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
