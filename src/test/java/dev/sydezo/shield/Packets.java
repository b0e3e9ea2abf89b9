/*
 * Builds IPv4 packets with valid checksums for apps to send into the tunnel, and reads fields back
 * out of the packets the engine writes. sum and fold together compute the internet checksum, used
 * both when building packets and when checking replies. The DNS helpers write a one-question query
 * and read the A and AAAA answers of a reply.
 */
package dev.sydezo.shield;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** IPv4 / IPv6 packets with UDP or TCP inside, and DNS messages, as a device's apps send them. */
final class Packets {
    /**
     * The source address the tests' apps send from.
     */
    static final byte[] APP = {10, 111, (byte) 222, 1};
    static final byte[] RESOLVER = {10, 111, (byte) 222, 2};

    /**
     * Adds the bytes as big-endian 16-bit words onto start; a trailing odd byte counts as the high
     * half of a word, so 0x45 0x00 adds 0x4500.
     */
    static int sum(byte[] b, int off, int len, int start) {
        int s = start;
        for (int i = 0; i < len - 1; i += 2) s += ((b[off + i] & 255) << 8) | (b[off + i + 1] & 255);
        if ((len & 1) == 1) s += (b[off + len - 1] & 255) << 8;
        return s;
    }

    /**
     * Adds the carries back in until 16 bits remain, then complements: 0x1fffe becomes 0xffff,
     * which gives 0, and 0 is what a valid checksum sums to.
     */
    static int fold(int s) {
        while ((s >> 16) != 0) s = (s & 0xffff) + (s >> 16);
        return ~s & 0xffff;
    }

    /** An IPv4 packet with a correct header checksum and transport checksum. */
    static byte[] ipv4(int protocol, byte[] src, byte[] dst, byte[] transport) {
        byte[] p = new byte[20 + transport.length];
        ByteBuffer b = ByteBuffer.wrap(p);
        // 0x45 is version 4 with a 20-byte header; the fields are total length, id 1, no
        // fragmenting, TTL 64 and a zero checksum that is filled in below.
        b.put((byte) 0x45).put((byte) 0).putShort((short) p.length).putShort((short) 1).putShort((short) 0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).put(src).put(dst).put(transport);
        // Offset 10 holds the header checksum, computed while that field is still zero.
        b.putShort(10, (short) fold(sum(p, 0, 20, 0)));
        // This is the pseudo-header: both addresses, the protocol and the transport length, summed
        // in ahead of the transport bytes.
        int pseudo = sum(src, 0, 4, 0) + sum(dst, 0, 4, 0) + protocol + transport.length;
        // The checksum field is 6 bytes into a UDP header (26) and 16 into a TCP header (36); any
        // protocol other than 17 is handled as TCP.
        int at = protocol == 17 ? 26 : 36;
        b.putShort(at, (short) fold(sum(p, 20, transport.length, pseudo)));
        return p;
    }

    static byte[] udp(int srcPort, int dstPort, byte[] payload) {
        // The length covers the 8-byte header plus the payload, and the checksum is left zero for
        // ipv4 to fill in.
        return ByteBuffer.allocate(8 + payload.length).putShort((short) srcPort).putShort((short) dstPort)
                .putShort((short) (8 + payload.length)).putShort((short) 0).put(payload).array();
    }

    static byte[] tcp(int srcPort, int dstPort, long seq, long ack, int flags, byte[] payload) {
        // 0x50 is a data offset of five words, meaning a 20-byte header with no options, so no MSS
        // option is ever sent; the window is 65535 and the checksum and urgent pointer are zero.
        return ByteBuffer.allocate(20 + payload.length).putShort((short) srcPort).putShort((short) dstPort)
                .putInt((int) seq).putInt((int) ack).put((byte) 0x50).put((byte) flags).putShort((short) 65535)
                .putShort((short) 0).putShort((short) 0).put(payload).array();
    }

    static byte[] query(int id, String name, int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id >> 8);
        out.write(id);
        // Flags 0x0100 ask for recursion, with one question and no other records.
        out.writeBytes(new byte[]{1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written with its length byte first, so "a.b" becomes 1 'a' 1 'b' followed
        // by the 0 below.
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        }
        // This is the name's final 0, then QTYPE with only its low byte written, so types above
        // 255 do not fit, then class 1.
        out.writeBytes(new byte[]{0, 0, (byte) type, 0, 1});
        return out.toByteArray();
    }

    /** The UDP payload of an IPv4 packet. */
    static byte[] udpPayload(byte[] ip) {
        // The IHL nibble times 4 gives the IP header length, and the UDP header is 8 bytes more.
        int hl = (ip[0] & 15) * 4;
        return Arrays.copyOfRange(ip, hl + 8, ip.length);
    }

    static int rcode(byte[] dns) {
        // RCODE is the low 4 bits of the fourth header byte.
        return dns[3] & 15;
    }

    /** The addresses of the A and AAAA answers of a DNS message. */
    static List<String> addresses(byte[] dns) throws Exception {
        List<String> found = new ArrayList<>();
        // ANCOUNT sits at bytes 6 and 7.
        int an = ((dns[6] & 255) << 8) | (dns[7] & 255);
        // Skips the question's name and then its 4 bytes of type and class.
        int i = skipName(dns, 12) + 4;
        for (int r = 0; r < an; r++) {
            i = skipName(dns, i);
            int type = ((dns[i] & 255) << 8) | (dns[i + 1] & 255);
            // After the name come the type (2 bytes), class (2) and TTL (4), so RDLENGTH is at +8
            // and the data starts at +10.
            int len = ((dns[i + 8] & 255) << 8) | (dns[i + 9] & 255);
            // Only type 1 (A) and type 28 (AAAA) answers are read as addresses; other record types
            // are skipped by their length.
            if (type == 1 || type == 28) found.add(InetAddress.getByAddress(Arrays.copyOfRange(dns, i + 10, i + 10 + len)).getHostAddress());
            i += 10 + len;
        }
        return found;
    }

    /** The TCP header fields and payload of an IPv4 packet the app wrote. */
    static int tcpFlags(byte[] ip) {
        // Byte 13 of the TCP header holds the flags, and & 63 keeps the six classic flags from FIN
        // to URG.
        return ip[(ip[0] & 15) * 4 + 13] & 63;
    }

    static long tcpSeq(byte[] ip) {
        // Masked so that a sequence number of 2^31 or more stays positive and compares equal to
        // Flow's longs.
        return ByteBuffer.wrap(ip).getInt((ip[0] & 15) * 4 + 4) & 0xffffffffL;
    }

    static long tcpAck(byte[] ip) {
        return ByteBuffer.wrap(ip).getInt((ip[0] & 15) * 4 + 8) & 0xffffffffL;
    }

    /** The source or destination port (which 0 or 1) of a UDP or TCP packet. */
    static int port(byte[] ip, int which) {
        // which 0 reads the source port at the header start, and which 1 reads the destination
        // port two bytes later.
        return ByteBuffer.wrap(ip).getShort((ip[0] & 15) * 4 + 2 * which) & 0xffff;
    }

    static byte[] tcpPayload(byte[] ip) {
        int hl = (ip[0] & 15) * 4;
        // The TCP data offset is the high nibble of header byte 12, counted in 4-byte words.
        return Arrays.copyOfRange(ip, hl + ((ip[hl + 12] >> 4) & 15) * 4, ip.length);
    }

    /** True when the IPv4 header checksum and the UDP/TCP checksum (with its pseudo-header) hold. */
    static boolean checksumsOk(byte[] ip) {
        int hl = (ip[0] & 15) * 4;
        int len = ip.length - hl;
        // Both sums must fold to 0 with the stored checksums included; bytes 12 to 19 are the IPv4
        // source and destination, so this check assumes an IPv4 packet.
        return fold(sum(ip, 0, hl, 0)) == 0 && fold(sum(ip, hl, len, sum(ip, 12, 8, 0) + (ip[9] & 255) + len)) == 0;
    }

    static int skipName(byte[] b, int i) {
        while (b[i] != 0) {
            // A byte with its top two bits set starts a 2-byte compression pointer, which ends the
            // name.
            if ((b[i] & 0xc0) == 0xc0) return i + 2;
            // Otherwise the byte is a label's length, so the label is skipped together with that
            // length byte.
            i += (b[i] & 255) + 1;
        }
        return i + 1;
    }
}
