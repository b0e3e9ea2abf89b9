/*
 * Holds one UDP flow from the tunnel: a DatagramChannel protected from the VPN, connected to the
 * flow's remote end and registered on the engine's selector for reads with itself as attachment.
 * TunnelEngine writes the client's datagrams to the channel, receive turns each reply into an IP
 * packet for outbound, and close frees the channel and the map entry.
 */
package app.firewall;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

public final class UdpSession {
    public final String key;
    public final TunnelEngine engine;
    public final DatagramChannel channel;
    public final boolean ipv6;
    public final byte[] localAddr;
    public final int localPort;
    public final byte[] remoteAddr;
    public final int remotePort;
    public long lastActivity;
    public final int uid;

    public UdpSession(TunnelEngine engine, String key, ParsedUdp params, int uid) throws IOException {
        this.engine = engine;
        this.key = key;
        this.uid = uid;
        this.ipv6 = params.ipv6;
        this.localAddr = params.source;
        this.localPort = params.sourcePort;
        this.remoteAddr = params.destination;
        this.remotePort = params.destinationPort;
        this.lastActivity = System.currentTimeMillis();

        channel = DatagramChannel.open();
        try {
            // protect lets this socket's traffic leave outside the VPN, so relayed datagrams do
            // not loop back into the tunnel.
            engine.service.protect(channel.socket());
            channel.configureBlocking(false);
            // Once connected, reads take only datagrams from this remote end and writes need no
            // address.
            channel.connect(new InetSocketAddress(InetAddress.getByAddress(remoteAddr), remotePort));
            channel.register(engine.selector, SelectionKey.OP_READ, this);
        } catch (IOException | RuntimeException e) {
            // The caller never gets this session, so its channel is closed here.
            channel.close();
            throw e;
        }
    }

    public final void close() {
        try {
            channel.close();
        } catch (Exception ignored) {
        }
        engine.udpSessions.remove(key);
    }

    public final void receive() throws IOException {
        while (true) {
            engine.buffer.clear();
            int n = channel.read(engine.buffer);
            // In non-blocking mode 0 means no datagram is waiting, so each event drains every
            // queued reply.
            if (n <= 0) return;
            lastActivity = System.currentTimeMillis();
            // Ports and addresses are swapped so the reply appears to come from the remote end.
            engine.outbound.invoke(PacketBuilder.buildUdp(remotePort, localPort, n, ipv6,
                    remoteAddr, localAddr, engine.buffer.array()));
        }
    }
}
