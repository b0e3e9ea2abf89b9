package app.firewall;

public final class CryptoParams {
    public final byte[] iv;
    public final byte[] key;
    public final boolean isEnabled;
    public final int blockSize;
    public final int rounds;
    public final byte[] salt;

    public CryptoParams(boolean isEnabled, byte[] key, byte[] iv, int rounds, int blockSize, byte[] salt) {
        this.isEnabled = isEnabled;
        this.key = key;
        this.iv = iv;
        this.rounds = rounds;
        this.blockSize = blockSize;
        this.salt = salt;
    }
}
