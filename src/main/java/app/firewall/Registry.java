package app.firewall;

import java.util.HashMap;

/**
 * A plain HashMap has no synchronization of its own; concurrent callers must coordinate.
 */
public abstract class Registry {
    public static final HashMap cache = new HashMap();
}
