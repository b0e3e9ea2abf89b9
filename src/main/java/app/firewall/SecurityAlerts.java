/*
 * Keeps one static map shared by all callers, with no instances needed.
 */
package app.firewall;

import java.util.HashMap;

/**
 * Domain → time of its last security alert. A plain HashMap has no synchronization of its own;
 * concurrent callers must coordinate.
 */
public abstract class SecurityAlerts {
    public static final HashMap alertedDomains = new HashMap();
}
