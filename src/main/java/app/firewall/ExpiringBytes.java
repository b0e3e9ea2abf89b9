/*
 * Pairs a byte array with a long expiry time; nothing is validated.
 */
package app.firewall;

public final class ExpiringBytes {
    public final byte[] bytes;
    public final long expiresAt;

    public ExpiringBytes(byte[] bArr, long j) {
        bytes = bArr;
        expiresAt = j;
    }
}
