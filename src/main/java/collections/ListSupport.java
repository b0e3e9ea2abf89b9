package collections;

/**
 * No members of its own; only places IterableUtils in the hierarchy.
 */
public abstract class ListSupport extends IterableUtils {
}
