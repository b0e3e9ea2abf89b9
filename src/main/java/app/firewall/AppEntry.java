/*
 * Holds one catalog filter list as public final fields set once by the constructor, with no
 * parsing or checks of its own.
 */
package app.firewall;

import java.util.List;

/** One filter list of the bundled catalog, as assets/lists/catalog.json gives it. */
public final class AppEntry {
    public final String id;
    public final String group;
    public final String name;
    public final String desc;
    public final boolean on;
    public final String format;
    /**
     * A raw List, so its element type is not enforced here and readers cast what they take out.
     */
    public final List urls;
    public final int count;

    public AppEntry(String id, String group, String name, String desc, boolean on, String format, List urls, int count) {
        this.id = id;
        this.group = group;
        this.name = name;
        this.desc = desc;
        this.on = on;
        this.format = format;
        this.urls = urls;
        this.count = count;
    }
}
