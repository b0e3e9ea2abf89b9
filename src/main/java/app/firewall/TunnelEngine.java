/*
 * Relays TCP and UDP flows in user space: the forwarder thread started by the constructor hands
 * each IpPacket on packetQueue to dispatchPacket. A new flow is checked through resolver, whose
 * null verdict refuses it; an accepted flow gets a TcpSession or UdpSession keyed by
 * FirewallUtils.flowKey, holding a protected socket registered on the shared selector. TCP
 * handshake, ACKs, FIN and RST are answered locally while payload goes to the server socket;
 * replies return through the sessions and leave via outbound.
 */
package app.firewall;

import dev.sydezo.shield.ShieldVpnService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

// Forwards TCP and UDP packets from the tunnel to protected sockets and writes the replies back.
public final class TunnelEngine {
    public final ShieldVpnService service;
    public final PacketHandler outbound;
    public final PacketHandler resolver;
    public final Selector selector;
    /**
     * Drained by the forwarder loop before socket events each turn; a ConcurrentLinkedQueue lets
     * any thread add to it.
     */
    public final ConcurrentLinkedQueue<IpPacket> packetQueue = new ConcurrentLinkedQueue<>();
    /**
     * Callbacks run on the forwarder thread, after the packets of the same loop turn.
     */
    public final ConcurrentLinkedQueue<Function0> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by flow key; sessions remove themselves on close, so loops that may close them iterate
     * over copies.
     */
    public final HashMap<String, TcpSession> tcpSessions = new HashMap<>();
    public final HashMap<String, UdpSession> udpSessions = new HashMap<>();
    /**
     * Volatile so a change made on another thread is seen by the loop, which then closes every
     * session and the selector.
     */
    public volatile boolean running;
    /**
     * One 64 KiB scratch buffer reused by every TCP and UDP read; its contents last only until the
     * next read, so readers pass them on at once.
     */
    public final java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(65536);

    public TunnelEngine(ShieldVpnService service, PacketHandler outbound, PacketHandler resolver) {
        this.service = service;
        this.outbound = outbound;
        this.resolver = resolver;
        try {
            this.selector = Selector.open();
        } catch (IOException e) {
            // sneakyThrow never returns; the throw keyword only tells the compiler this path ends,
            // which the final selector field needs.
            throw TunnelEngine.<RuntimeException>sneakyThrow(e);
        }
        // Set before the thread starts, since the loop exits at once while it is false.
        this.running = true;
        new Thread(new ForwarderTask(0, this), "shield-forwarder").start();
    }

    public final void dispatchPacket(IpPacket p) throws IOException {
        final PacketHandler resolver = this.resolver;
        // Protocol 6 is TCP and 17 below is UDP; any other protocol is ignored.
        if (p.protocol == 6) {
            TcpSegment params = parseTcp(p);
            if (params == null) return;
            String key = FirewallUtils.flowKey(p, params.sourcePort, params.destinationPort);
            TcpSession s = tcpSessions.get(key);
            if (s != null) {
                s.lastActivity = System.currentTimeMillis();
                if (params.hasFlag(4 /* RST */)) {
                    s.close();
                } else if (params.hasFlag(2 /* SYN */)) {
                    // A repeated SYN is answered only once connected, because the first SYN|ACK
                    // goes out when the connect completes; the repeat uses seq - 1 since seq
                    // already counts our SYN.
                    if (s.connected) {
                        // Repeat the SYN|ACK for a retransmitted SYN.
                        s.engine.outbound.invoke(PacketBuilder.buildTcpSimple(s.ipv6, s.remoteAddr, s.localAddr,
                                s.remotePort, s.localPort, (s.seq - 1) & 0xFFFFFFFFL, s.ack, 18,
                                s.availableWindow(), s.mss, 3584));
                    }
                } else {
                    if (params.hasFlag(16 /* ACK */)) {
                        // The ACK is taken only if it moves peerAck forward without passing seq,
                        // both as signed 32-bit differences: with peerAck 100 and seq 300, ack 200
                        // is taken while 50 or 400 is ignored. The window is updated from any ACK.
                        if ((params.ack - s.peerAck << 32 >> 32) > 0
                                && (params.ack - s.seq << 32 >> 32) <= 0) {
                            s.peerAck = params.ack;
                        }
                        s.peerWindow = params.window;
                    }
                    if (params.payload.length > 0) {
                        // off is where the segment starts relative to the next expected byte. With
                        // ack 1000, a segment at 990 carrying 30 bytes gives off -10: 10 bytes
                        // were already taken, 20 are queued and ack becomes 1020. A segment
                        // starting past 1000 or ending before it queues nothing.
                        long off = (params.seq - s.ack << 32 >> 32);
                        if (off <= 0 && off + params.payload.length > 0) {
                            int skip = (int) -off;
                            int validLen = params.payload.length - skip;
                            s.sendQueue.addLast(java.nio.ByteBuffer.wrap(params.payload, skip, validLen));
                            s.pendingBytes += validLen;
                            s.ack = (s.ack + params.payload.length - skip) & 0xFFFFFFFFL;
                            s.flush();
                        }
                        // Every payload gets an ACK, so out-of-order or repeated data yields a
                        // duplicate ACK with the unchanged ack number.
                        TcpSession.sendPacket(s, 16 /* ACK */, null, 0, 0, 0, 0x1e);
                    }
                    if (params.hasFlag(1 /* FIN */)) {
                        // A FIN is accepted only when it directly follows the last byte accepted,
                        // and only once per session.
                        long ourAck = (params.seq + params.payload.length) & 0xFFFFFFFFL;
                        if ((ourAck - s.ack << 32 >> 32) == 0 && !s.finPending) {
                            s.finPending = true;
                            // The FIN occupies one sequence number.
                            s.ack = (s.ack + 1) & 0xFFFFFFFFL;
                            TcpSession.sendPacket(s, 16 /* ACK */, null, 0, 0, 0, 0x1e);
                            // Before the connect completes, handleEvent performs this shutdown
                            // instead.
                            if (s.sendQueue.isEmpty() && s.connected) {
                                try {
                                    s.channel.shutdownOutput();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                    // The session ends once both sides have sent FIN and the client has acked
                    // everything ours, our FIN included.
                    if (s.finPending && s.eofSent
                            && (s.peerAck - s.seq << 32 >> 32) >= 0) {
                        s.close();
                    } else {
                        s.updateInterest();
                    }
                }
            } else {
                // Only a bare SYN opens a session; the verdict becomes the session uid and null
                // refuses the flow with RST. If the TcpSession constructor throws, no map entry is
                // made and the packet is dropped.
                if (params.hasFlag(2 /* SYN */) && !params.hasFlag(16 /* ACK */)) {
                    Integer verdict = resolver.checkAndLog(6, p, params.sourcePort, params.destinationPort);
                    if (verdict == null) {
                        sendRst(params);
                    } else {
                        tcpSessions.put(key, new TcpSession(this, key, params, verdict));
                    }
                } else if (!params.hasFlag(4 /* RST */)) {
                    // Any other segment of an unknown flow gets RST, except a RST itself, so no
                    // RST is ever sent in reply to a RST.
                    sendRst(params);
                }
            }
        } else if (p.protocol == 17) {
            ParsedUdp params = PacketBuilder.parseUdp(p);
            if (params == null) return;
            String key = FirewallUtils.flowKey(p, params.sourcePort, params.destinationPort);
            UdpSession s = udpSessions.get(key);
            if (s == null) {
                // A new UDP flow is checked on its first datagram; a null verdict drops that
                // datagram silently, and the next one is checked again.
                Integer verdict = resolver.checkAndLog(17, p, params.sourcePort, params.destinationPort);
                if (verdict == null) return;
                s = new UdpSession(this, key, params, verdict);
                udpSessions.put(key, s);
            }
            s.lastActivity = System.currentTimeMillis();
            try {
                // Each datagram is one write on the connected channel; a write failure ends the
                // session.
                s.channel.write(ByteBuffer.wrap(params.payload));
            } catch (Exception e) {
                s.close();
            }
        }
    }

    // Parses the TCP header and its MSS option; null if the segment is malformed.
    private static TcpSegment parseTcp(IpPacket p) {
        int offset = p.transportOffset;
        int pos = offset + 20;
        int end = p.length;
        // At least the 20-byte fixed header must be present.
        if (end < pos) return null;
        byte[] data = p.data;
        // The data offset in the upper nibble of byte 12 counts 32-bit words: 8 means a 32-byte
        // header, 12 bytes of it options.
        int headerLength = (data[offset + 12] >> 4 & 0xf) * 4;
        if (headerLength < 20) return null;
        int payloadStart = headerLength + offset;
        if (payloadStart > end) return null;
        int mss = 0;
        // Options: kind 0 ends the list, kind 1 is a one-byte pad, every other kind carries a
        // length byte; a length under 2 would never advance, so the scan stops.
        while (pos < payloadStart) {
            int kind = data[pos] & 0xff;
            if (kind == 0) {
                break;
            }
            if (kind == 1) {
                pos++;
                continue;
            }
            if (kind != 2) {
                if (kind == 3) {
                    int shiftIndex = pos + 2;
                    if (shiftIndex < payloadStart) {
                        Math.min(14, data[shiftIndex] & 0xff);
                    }
                }
            } else if (pos + 3 < payloadStart) {
                // Kind 2 is MSS, a 16-bit value after the kind and length bytes; it stays 0 when
                // absent.
                mss = PacketBuilder.getShort(data, pos + 2);
            }
            int optionLength = data[pos + 1] & 0xff;
            if (optionLength < 2) {
                break;
            }
            pos += optionLength;
        }
        int sourcePort = PacketBuilder.getShort(data, offset);
        int destinationPort = PacketBuilder.getShort(data, offset + 2);
        // The 32-bit sequence number is joined from two 16-bit halves.
        long seqHigh = (long) PacketBuilder.getShort(data, offset + 4) << 16;
        int seqLow = PacketBuilder.getShort(data, offset + 6);
        long ackNumber = (long) PacketBuilder.getShort(data, offset + 8) << 16 | PacketBuilder.getShort(data, offset + 10);
        // Low six flag bits: FIN 1, SYN 2, RST 4, PSH 8, ACK 16, URG 32.
        int flags = data[offset + 13] & 0x3f;
        int windowSize = PacketBuilder.getShort(data, offset + 14);
        // The payload is copied out, so the segment shares no array with the packet.
        byte[] payload = ArraysKt.copyOfRange(data, payloadStart, end);
        return new TcpSegment(p.ipv6, p.srcAddr, p.dstAddr, sourcePort, destinationPort,
                seqHigh | seqLow, ackNumber, flags, windowSize, payload, mss);
    }

    // Answers a segment without a session with RST|ACK.
    public final void sendRst(TcpSegment params) {
        // The reset acks everything the segment occupied, payload plus one each for SYN and FIN,
        // and takes the segment's ack as its own sequence when ACK is set, else 0. A SYN with seq
        // 500 and no payload gets seq 0 and ack 501.
        long nextSeq = (params.seq + params.payload.length
                + (params.hasFlag(2 /* SYN */) ? 1 : 0)
                + (params.hasFlag(1 /* FIN */) ? 1 : 0)) & 0xFFFFFFFFL;
        long ack =
                params.hasFlag(16 /* ACK */) ? params.ack : 0;
        outbound.invoke(PacketBuilder.buildTcpSimple(params.ipv6, params.destination, params.source,
                params.destinationPort, params.sourcePort,
                ack, nextSeq, 20, 0, 0, 7680));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception is thrown unchanged; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
