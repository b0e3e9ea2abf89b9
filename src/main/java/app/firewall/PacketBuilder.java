/*
 * Builds raw IPv4 and IPv6 packets that carry TCP or UDP, and parses UDP out of a received packet.
 * buildHeader allocates the whole packet with the IP header filled in and the rest zeroed. The
 * transport builders then write their header and payload into the tail and compute a checksum over
 * a pseudo-header plus the segment, using sumShorts and foldChecksum. Values are written
 * big-endian through putShort and read through getShort.
 */
package app.firewall;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

public final class PacketBuilder {
    // Builds an IPv6 (z) or IPv4 header for protocol i, followed by room for i2 payload bytes.
    public static byte[] buildHeader(boolean z, int i, byte[] bArr, byte[] bArr2, int i2) {
        byte[] bArr3;
        if (z) {
            // Version 6, payload length, next header, hop limit 64
            bArr3 = new byte[(40 + i2)];
            bArr3[0] = 96;
            // The IPv6 payload length excludes the 40-byte fixed header, while the IPv4 total
            // length written below includes its 20 bytes.
            putShort(bArr3, 4, i2);
            bArr3[6] = (byte) i;
            bArr3[7] = 64;
            // bArr goes into the source slot and bArr2 into the destination slot; each must hold
            // at least 16 bytes here, and 4 bytes in the IPv4 branch.
            System.arraycopy(bArr, 0, bArr3, 8, 16);
            System.arraycopy(bArr2, 0, bArr3, 24, 16);
            return bArr3;
        }
        // Version 4 with a 20-byte header, total length, don't-fragment flag, TTL 64
        int i3 = 20 + i2;
        bArr3 = new byte[i3];
        bArr3[0] = 69;
        putShort(bArr3, 2, i3);
        putShort(bArr3, 6, 16384);
        bArr3[8] = 64;
        bArr3[9] = (byte) i;
        System.arraycopy(bArr, 0, bArr3, 12, 4);
        System.arraycopy(bArr2, 0, bArr3, 16, 4);
        // The sum runs while bytes 10 and 11 are still zero from allocation, so the checksum field
        // does not count itself.
        putShort(bArr3, 10, foldChecksum(sumShorts(bArr3, 0, 20)));
        return bArr3;
    }

    // Folds the carries of a one's-complement sum and returns its complement.
    public static int foldChecksum(long j) {
        long j2 = j;
        while (true) {
            long j3 = j2 >> 16;
            if (j3 == 0) {
                return (int) (~j2 & 65535);
            }
            // Example: 0x12345 becomes 0x2345 + 0x1 = 0x2346, whose complement is 0xDCB9.
            j2 = (j2 & 65535) + j3;
        }
    }

    public static int getShort(byte[] bArr, int i) {
        return ((bArr[i] & 255) << 8) | (bArr[(i + 1)] & 255);
    }

    public static void putShort(byte[] bArr, int i, int i2) {
        bArr[i] = (byte) (i2 >> 8);
        bArr[(i + 1)] = (byte) i2;
    }

    // Sums big-endian 16-bit words; an odd trailing byte counts as the high byte.
    public static long sumShorts(byte[] bArr, int i, int i2) {
        long j = 0;
        int i3 = i;
        while (true) {
            int i4 = i3;
            if (i4 + 1 >= i + i2) {
                // Example: for bytes 12 34 56 the sum is 0x1234 + 0x5600 = 0x6834.
                return i4 < i + i2 ? j + ((long) ((bArr[i4] & 255) << 8)) : j;
            } else {
                j += (long) getShort(bArr, i4);
                i3 = i4 + 2;
            }
        }
    }

    /**
     * Arguments in order: IPv6 flag, source and destination address, source and destination port,
     * sequence and acknowledgement numbers, flags byte, window, payload array with its offset and
     * length, and a maximum segment size that adds a 4-byte option when positive.
     */
    public static byte[] buildTcp(boolean z, byte[] bArr, byte[] bArr2, int i, int i2, long j, long j2, int i3, int i4, byte[] bArr3, int i5, int i6, int i7) {
        int i8;
        boolean z2 = z;
        int i9 = i7;
        if (i9 > 0) {
            i8 = 4;
        } else {
            i8 = 0;
        }
        int i10 = 20 + i8;
        int i11 = i10 + i6;
        byte[] buildHeader = buildHeader(z2, 6, bArr, bArr2, i11);
        int length = buildHeader.length - i11;
        putShort(buildHeader, length, i);
        putShort(buildHeader, length + 2, i2);
        // Masking keeps the low 32 bits of the sequence and acknowledgement numbers, and each
        // number is written as two 16-bit halves.
        long j3 = j & 4294967295L;
        putShort(buildHeader, length + 4, ((int) (j3 >> 16)) & 65535);
        putShort(buildHeader, length + 6, ((int) j3) & 65535);
        long j4 = j2 & 4294967295L;
        putShort(buildHeader, length + 8, ((int) (j4 >> 16)) & 65535);
        putShort(buildHeader, length + 10, ((int) j4) & 65535);
        byte b = (byte) 4;
        // Data offset counts 32-bit words in the high nibble: 24 bytes with the option gives 6,
        // stored as 0x60.
        buildHeader[(length + 12)] = (byte) ((i10 / 4) << 4);
        buildHeader[(length + 13)] = (byte) i3;
        putShort(buildHeader, length + 14, RangesKt.coerceIn(i4, 0, 65535));
        if (i9 > 0) {
            // Maximum segment size option
            buildHeader[(length + 20)] = (byte) 2;
            buildHeader[(length + 21)] = b;
            putShort(buildHeader, length + 22, i9);
        }
        if (i6 > 0) {
            System.arraycopy(bArr3, i5, buildHeader, (length + 20) + i8, i6);
        }
        // Pseudo-header (addresses, protocol, length) plus the segment
        putShort(buildHeader, length + 16, foldChecksum(sumShorts(bArr2, 0, bArr2.length) + (sumShorts(bArr, 0, bArr.length) + 6 + ((long) i11)) + sumShorts(buildHeader, length, i11)));
        return buildHeader;
    }

    /**
     * Builds a segment with no payload; the MSS option is used unless bit 4096 of the last
     * argument is set, in which case 0 is passed and no option is written.
     */
    public static byte[] buildTcpSimple(boolean z, byte[] bArr, byte[] bArr2, int i, int i2, long j, long j2, int i3, int i4, int i5, int i6) {
        boolean z2 = z;
        byte[] bArr3 = bArr;
        byte[] bArr4 = bArr2;
        int i7 = i;
        int i8 = i2;
        long j3 = j;
        long j4 = j2;
        int i9 = i3;
        int i10 = i4;
        int i11 = i5;
        byte[] bArr5 = null;
        int i12 = 0;
        if ((i6 & 4096) == 0) {
            i12 = i11;
        }
        return buildTcp(z2, bArr3, bArr4, i7, i8, j3, j4, i9, i10, bArr5, 0, 0, i12);
    }

    public static byte[] buildUdp(int i, int i2, int i3, boolean z, byte[] bArr, byte[] bArr2, byte[] bArr3) {
        int i4 = i3 + 8;
        byte[] buildHeader = buildHeader(z, 17, bArr, bArr2, i4);
        // This is the start of the UDP header; the UDP length field counts its 8 bytes plus the
        // payload.
        int length = buildHeader.length - 8 - i3;
        putShort(buildHeader, length, i);
        putShort(buildHeader, length + 2, i2);
        putShort(buildHeader, length + 4, i4);
        System.arraycopy(bArr3, 0, buildHeader, length + 8, i3);
        int foldChecksum = foldChecksum(sumShorts(bArr2, 0, bArr2.length) + (sumShorts(bArr, 0, bArr.length) + 17 + ((long) i4)) + sumShorts(buildHeader, length, i4));
        // A computed UDP checksum of zero is sent as all ones
        if (foldChecksum == 0) {
            // A zero in the UDP checksum field means no checksum, so the equivalent
            // one's-complement value 0xFFFF is sent instead.
            foldChecksum = 65535;
        }
        putShort(buildHeader, length + 6, foldChecksum);
        return buildHeader;
    }

    public static ParsedUdp parseUdp(IpPacket ipPacket) {
        IpPacket ipPacket2 = ipPacket;
        if (ipPacket2.protocol != 17) {
            return null;
        }
        int i = ipPacket2.transportOffset;
        byte[] bArr = ipPacket2.data;
        // The datagram end comes from the UDP length field, clipped to the packet length. Example:
        // transport offset 20, UDP length 30 and packet length 40 give an end of 40 and a 12-byte
        // payload starting at 28.
        int i2 = i + getShort(bArr, i + 4);
        i2 = Math.min(ipPacket2.length, i2);
        int i3 = i + 8;
        // A length below the 8-byte header returns null rather than an inverted range.
        if (i2 < i3) {
            return null;
        }
        int i4 = getShort(bArr, i);
        int i5 = getShort(bArr, i + 2);
        byte[] u = ArraysKt.copyOfRange(bArr, i3, i2);
        byte[] bArr2 = ipPacket2.srcAddr;
        byte[] bArr3 = ipPacket2.dstAddr;
        return new ParsedUdp(ipPacket2.ipv6, bArr2, bArr3, i4, i5, u);
    }
}
