package collections;

/**
 * No members of its own; only places CollectionsBase in the hierarchy.
 */
public abstract class ListSupport extends CollectionsBase {
}
