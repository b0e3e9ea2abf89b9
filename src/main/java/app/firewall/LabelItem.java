package app.firewall;

/**
 * One installed app as the Apps tab lists it: package, label, uid, whether it is a system app, and
 * the task that loads its icon. Nothing is validated here.
 */
public final class LabelItem {
    public final boolean system;
    public final String label;
    public final String packageName;
    public final int uid;
    public final DeferredTask icon;

    public LabelItem(String packageName, String label, int uid, boolean system, DeferredTask icon) {
        this.packageName = packageName;
        this.label = label;
        this.uid = uid;
        this.system = system;
        this.icon = icon;
    }
}
