package app.firewall;

public final class TunnelConfig {
    public final byte[] addressBytes;
    public final boolean enabled;
    public final int flagMask;
    public final int flags;
    public final long endTime;
    public final int mtu;
    public final byte[] payload;
    public final int prefixLength;
    public final byte[] routeBytes;
    public final int sequence;
    public final long startTime;

    public TunnelConfig(boolean enabled, byte[] addressBytes, byte[] routeBytes, int mtu, int prefixLength, long startTime, long endTime, int flagMask, int flags, byte[] payload, int sequence) {
        this.enabled = enabled;
        this.addressBytes = addressBytes;
        this.routeBytes = routeBytes;
        this.mtu = mtu;
        this.prefixLength = prefixLength;
        this.startTime = startTime;
        this.endTime = endTime;
        this.flagMask = flagMask;
        this.flags = flags;
        this.payload = payload;
        this.sequence = sequence;
    }

    public final boolean hasFlag(int bit) {
        return (bit & this.flagMask) != 0;
    }
}
