/*
 * Holds the first question of a DNS query: its lowercased name, its record type, and the offset
 * just past its class field.
 */
package app.firewall;

public final class DnsQuestion {
    public final int endOffset;
    public final String host;
    public final int type;

    public DnsQuestion(String host, int type, int endOffset) {
        this.host = host;
        this.type = type;
        this.endOffset = endOffset;
    }
}
