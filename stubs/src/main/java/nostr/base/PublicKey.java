/*
 * Stand-in for the Nostr library's PublicKey: a Nostr public key, the 32-byte BIP-340 x-only key,
 * written as lower-case hex.
 */
package nostr.base;

import lombok.EqualsAndHashCode;

import org.bouncycastle.util.encoders.Hex;

@EqualsAndHashCode
public final class PublicKey {

    private final String hex;

    public PublicKey(String hex) {
        // Decoding rejects text that is not hex.
        this(Hex.decode(hex));
    }

    public PublicKey(byte[] raw) {
        this.hex = Hex.toHexString(raw);
    }

    public byte[] getRawData() {
        return Hex.decode(hex);
    }

    @Override
    public String toString() {
        return hex;
    }
}
