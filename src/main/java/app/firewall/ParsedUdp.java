/*
 * Holds one UDP datagram's addresses, ports and payload as final fields set once, storing the
 * given arrays without copying them.
 */
package app.firewall;

public final class ParsedUdp {
    public final byte[] destination;
    public final byte[] source;
    public final boolean ipv6;
    public final int destinationPort;
    public final int sourcePort;
    public final byte[] payload;

    /**
     * Parameters come in a different order from the fields: the source comes before the
     * destination, and the source port before the destination port.
     */
    public ParsedUdp(boolean ipv6, byte[] source, byte[] destination, int sourcePort, int destinationPort, byte[] payload) {
        this.ipv6 = ipv6;
        this.source = source;
        this.destination = destination;
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        this.payload = payload;
    }
}
