/*
 * Stand-in for the Cashu library's PublicKey: an encoded secp256k1 point, written as hex in JSON.
 */
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;

import org.bouncycastle.util.encoders.Hex;

/**
 * The point bytes are copied in and out, and Lombok compares the array contents for equality.
 */
@EqualsAndHashCode
public final class PublicKey {

    private final byte[] bytes;

    private PublicKey(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static PublicKey fromBytes(byte[] bytes) {
        return new PublicKey(bytes);
    }

    @JsonCreator
    public static PublicKey fromString(String hex) {
        return new PublicKey(Hex.decode(hex));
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
