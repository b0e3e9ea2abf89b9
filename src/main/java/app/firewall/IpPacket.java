/*
 * Carries one tunnel packet's parsed fields; the constructor keeps the given arrays as they are,
 * so the packet shares its data and address arrays with whoever built it.
 */
package app.firewall;

/**
 * One packet read from the tunnel. data holds the whole packet (length bytes); the transport header
 * starts at transportOffset, right after the IP header.
 */
public final class IpPacket {
    /**
     * The IP protocol number, for example 6 for TCP or 17 for UDP, as the test packets use.
     */
    public final int protocol;
    public final int transportOffset;
    public final int length;
    public final boolean ipv6;
    public final byte[] srcAddr;
    public final byte[] dstAddr;
    public final byte[] data;

    public IpPacket(int protocol, int transportOffset, int length, boolean ipv6, byte[] srcAddr, byte[] dstAddr, byte[] data) {
        this.protocol = protocol;
        this.transportOffset = transportOffset;
        this.length = length;
        this.ipv6 = ipv6;
        this.srcAddr = srcAddr;
        this.dstAddr = dstAddr;
        this.data = data;
    }
}
