/*
 * Stand-in for the Cashu library's Signature: a (blind or unblinded) signature point C_ / C,
 * encoded as a compressed secp256k1 point and written as hex in JSON.
 */
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;

import org.bouncycastle.util.encoders.Hex;

@EqualsAndHashCode
public final class Signature {

    private final byte[] bytes;

    private Signature(byte[] bytes) {
        this.bytes = bytes;
    }

    @JsonCreator
    public static Signature fromString(String hex) {
        return new Signature(Hex.decode(hex));
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    @JsonValue
    @Override
    public String toString() {
        return Hex.toHexString(bytes);
    }
}
