/*
 * Stand-in for the Cashu library's PrivateKey: a 32-byte secp256k1 scalar.
 */
package xyz.lanlevio.cashu.common;

public final class PrivateKey {

    private final byte[] bytes;

    public PrivateKey(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] toBytes() {
        return bytes.clone();
    }
}
