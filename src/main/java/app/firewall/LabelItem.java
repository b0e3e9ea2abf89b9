package app.firewall;

/**
 * Holds one labelled row exactly as given. Nothing is validated here.
 */
public final class LabelItem {
    public final boolean blocked;
    public final String label;
    public final String packageName;
    public final int priority;
    public final DeferredTask source;

    public LabelItem(String str, String str2, int i, boolean z, DeferredTask deferredTask) {
        packageName = str;
        label = str2;
        priority = i;
        blocked = z;
        source = deferredTask;
    }
}
