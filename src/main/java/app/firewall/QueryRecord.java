/*
 * Keeps one logged event as final fields set once; when an app's flow is refused, the tests read
 * domain as the destination address and typeName as the protocol and port.
 */
package app.firewall;

/** One lookup (or one refused flow) as the Log and the counters see it; blockedBy is null when allowed. */
public final class QueryRecord {
    public final long time;
    public final String domain;
    public final int qtype;
    public final String app;
    /**
     * The tests expect "Firewall" here for per-app refusals, and they find those records by
     * comparing with that word.
     */
    public final String blockedBy;
    public final int ms;
    public final boolean cached;
    public final boolean failed;
    public final String typeName;

    public QueryRecord(long time, String domain, int qtype, String app, String blockedBy, int ms, boolean cached, boolean failed, String typeName) {
        this.time = time;
        this.domain = domain;
        this.qtype = qtype;
        this.app = app;
        this.blockedBy = blockedBy;
        this.ms = ms;
        this.cached = cached;
        this.failed = failed;
        this.typeName = typeName;
    }
}
