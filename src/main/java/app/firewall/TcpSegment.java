/*
 * Holds one parsed TCP segment's fields as final values set once; only hasFlag reads them.
 */
package app.firewall;

public final class TcpSegment {
    public final byte[] source;
    public final boolean ipv6;
    public final int flags;
    public final int window;
    /**
     * Kept as a long, so the full unsigned 32-bit range of a sequence or ack number fits without
     * going negative.
     */
    public final long ack;
    public final int sourcePort;
    public final byte[] payload;
    public final int destinationPort;
    public final byte[] destination;
    public final int mss;
    public final long seq;

    public TcpSegment(boolean ipv6, byte[] source, byte[] destination, int sourcePort, int destinationPort, long seq, long ack, int flags, int window, byte[] payload, int mss) {
        this.ipv6 = ipv6;
        this.source = source;
        this.destination = destination;
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        this.seq = seq;
        this.ack = ack;
        this.flags = flags;
        this.window = window;
        this.payload = payload;
        this.mss = mss;
    }

    /**
     * Tests one bit or several bits at once; with flags 18 (SYN 2 | ACK 16), hasFlag(2) is true
     * and hasFlag(1) is false.
     */
    public final boolean hasFlag(int bit) {
        return (bit & this.flags) != 0;
    }
}
