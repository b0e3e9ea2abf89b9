package app.firewall;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import kotlin.collections.ArrayDeque;
import kotlin.random.Random;

/**
 * Relays one client TCP connection through a non-blocking socket. Sequence numbers are unsigned
 * 32-bit values held in longs and masked with 0xFFFFFFFF after each addition.
 */
public final class TcpSession {
    public final String key;
    public final TunnelEngine engine;
    public final SocketChannel channel;
    public final SelectionKey selectionKey;
    public final boolean ipv6;
    public final byte[] localAddr;
    public final int localPort;
    public final byte[] remoteAddr;
    public final int remotePort;
    public final int mss;
    public long seq;            // next our-stream sequence
    public long ack;            // next expected peer-stream sequence
    public long peerAck;        // peer-acked our-stream sequence
    public int peerWindow;      // peer-advertised receive window
    public final ArrayDeque<ByteBuffer> sendQueue = new ArrayDeque<>(); // data buffered towards the server
    public int pendingBytes;
    public boolean connected;
    public boolean eofReceived;
    public boolean eofSent;
    public boolean finPending;
    public long lastActivity;
    public int window = 65535;  // window last advertised to the client
    public final int uid;

    public TcpSession(TunnelEngine engine, String key, TcpSegment params, int uid) throws IOException {
        this.engine = engine;
        this.key = key;
        this.uid = uid;
        this.ipv6 = params.ipv6;
        this.localAddr = params.source;
        this.localPort = params.sourcePort;
        this.remoteAddr = params.destination;
        this.remotePort = params.destinationPort;
        // Use the client's MSS (536 if absent), capped at 1440 for IPv6 and 1460 for IPv4.
        int clientMss = params.mss > 0 ? params.mss : 536;
        this.mss = Math.min(clientMss, ipv6 ? 1440 : 1460);

        this.seq = Random.Default.nextInt();
        // params.seq is the client's SYN sequence number. The SYN uses one number, so the
        // first expected byte is one past it.
        this.ack = (params.seq + 1) & 0xFFFFFFFFL;
        this.peerAck = seq;
        this.peerWindow = params.window;
        this.lastActivity = System.currentTimeMillis();

        channel = SocketChannel.open();
        try {
            // protect keeps this socket's traffic out of the VPN, so it is not routed back into
            // the tunnel.
            engine.service.protect(channel.socket());
            channel.configureBlocking(false);
            channel.connect(new InetSocketAddress(InetAddress.getByAddress(remoteAddr), remotePort));
            // No SYN|ACK is sent here. handleEvent sends it once the server connect completes.
            selectionKey = channel.register(engine.selector, SelectionKey.OP_CONNECT, this);
        } catch (IOException | RuntimeException e) {
            // The caller never gets this session, so its channel is closed here.
            channel.close();
            throw e;
        }
    }

    // Builds a TCP segment from the session state and sends it to the client; bits 2, 4, 8 and 16
    // of defaults replace payload, offset, length and mssOpt with null or 0.
    public static void sendPacket(TcpSession s, int flags, byte[] payload, int offset, int length, int mssOpt, int defaults) {
        byte[] pl = (defaults & 2) != 0 ? null : payload;
        int off = (defaults & 4) != 0 ? 0 : offset;
        int len = (defaults & 8) != 0 ? 0 : length;
        int mss = (defaults & 16) != 0 ? 0 : mssOpt;
        // Every segment advertises the current free window and records it in window, which flush
        // compares against.
        int w = s.window = s.availableWindow();
        s.engine.outbound.invoke(PacketBuilder.buildTcp(
                s.ipv6, s.remoteAddr, s.localAddr, s.remotePort, s.localPort,
                s.seq, s.ack,
                flags, w, pl, off, len, mss));
    }

    /**
     * Sends nothing to the client. Callers that need a reset send RST|ACK before calling this.
     */
    public final void close() {
        try {
            channel.close();
        } catch (Exception ignored) {
        }
        engine.tcpSessions.remove(key);
    }

    /**
     * Writes queued client data until the socket accepts no more. Each write lowers pendingBytes,
     * which reopens the window.
     */
    public final void flush() throws IOException {
        if (!connected) return;
        int w0 = availableWindow();
        for (ArrayDeque<ByteBuffer> q = sendQueue; !q.isEmpty(); ) {
            ByteBuffer b = sendQueue.first();
            int n = channel.write(b);
            pendingBytes -= n;
            if (b.hasRemaining()) break;
            sendQueue.removeFirst();
        }
        // Once everything the client sent before its FIN is written, the server side is
        // half-closed.
        if (sendQueue.isEmpty() && finPending) {
            try {
                channel.shutdownOutput();
            } catch (Exception ignored) {
            }
        }
        // Window update: when the advertised window had dropped below one segment and has now
        // grown back to at least one, send an ACK so the client resumes sending.
        int w1 = availableWindow();
        if (w1 >= mss && w0 < w1 && window < mss)
            sendPacket(this, 16 /* ACK */, null, 0, 0, 0, 0x1e);
    }

    public final void updateInterest() {
        if (!selectionKey.isValid()) return;
        int ops = 0;
        if (!connected) ops = SelectionKey.OP_CONNECT;
        else {
            // Read from the server only while the bytes not yet acked by the client stay below its
            // advertised window; the difference is taken as a signed 32-bit value for wraparound.
            if (!eofReceived && ((seq - peerAck) << 32 >> 32) < peerWindow) ops |= SelectionKey.OP_READ;
            if (!sendQueue.isEmpty()) ops |= SelectionKey.OP_WRITE;
        }
        selectionKey.interestOps(ops);
    }

    public final void handleEvent(SelectionKey key) throws IOException {
        if (key.isConnectable()) {
            channel.finishConnect();
            connected = true;
            // defaults 14 clears payload, offset and length but keeps mss, so the SYN|ACK carries
            // the MSS option.
            sendPacket(this, 18 /* SYN|ACK */, null, 0, 0, mss, 14);
            // The SYN uses one sequence number. peerAck moves with it so the SYN counts as
            // acknowledged.
            seq = (seq + 1) & 0xFFFFFFFFL;
            peerAck = seq;
            // Sends data the client queued before the connect finished.
            flush();
            // A FIN from the client may have arrived before the connect completed.
            if (finPending && sendQueue.isEmpty()) {
                channel.shutdownOutput();
            }
            updateInterest();
            return;
        }
        if (key.isValid() && key.isWritable()) flush();
        if (key.isValid() && key.isReadable()) {
            // Read no more than the client's advertised window still allows.
            long allowable = peerWindow - ((seq - peerAck) << 32 >> 32);
            if (allowable > 0) {
                // engine.buffer is shared by all sessions. Its bytes are sent out before this
                // method returns.
                engine.buffer.clear();
                // Example: peerWindow 4000 with 1000 bytes unacked allows a read of at most 3000
                // bytes.
                int cap = (int) Math.min(engine.buffer.capacity(), allowable);
                engine.buffer.limit(cap);
                int n = channel.read(engine.buffer);
                // The server closed its side. A FIN goes out once, and the session is closed only
                // if the client has also sent FIN.
                if (n < 0) {
                    eofReceived = true;
                    if (!eofSent) {
                        sendPacket(this, 17 /* FIN|ACK */, null, 0, 0, 0, 30);
                        seq = (seq + 1) & 0xFFFFFFFFL;
                        eofSent = true;
                    }
                    if (finPending) close();
                } else {
                    for (int p = 0; p < n; ) {
                        // Example: 3000 bytes read with mss 1460 go out as segments of 1460, 1460
                        // and 80.
                        int seg = mss < (n - p) ? mss : (n - p);
                        sendPacket(this, 24 /* PSH|ACK */, engine.buffer.array(), p, seg, 0, 0x10);
                        seq = (seq + seg) & 0xFFFFFFFFL;
                        p += seg;
                    }
                }
            }
        }
        if (key.isValid()) updateInterest();
    }

    /**
     * Example: 65535 minus pendingBytes, so 70000 queued bytes give 0 rather than a negative
     * window.
     */
    public final int availableWindow() {
        int w = 65535 - pendingBytes;
        return w >= 0 ? w : 0;
    }
}
