package xyz.lanlevio.nostr.cashu.operation;

/**
 * Holds the P2PK public key as raw bytes; no length or encoding is checked here.
 */
public interface SendOperation {
    public byte[] getP2pkPublicKey(); // Getter and setter for public key

    public void setP2pkPublicKey(byte[] p2pkPublicKey);
}
