/*
 * Stand-in for the Cashu library's crypto Utils: SHA-256 and unsigned big-integer decoding.
 */
package xyz.lanlevio.cashu.crypto.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {

    private Utils() {
    }

    /** SHA-256 of the concatenation of the given byte arrays. */
    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                sha.update(part);
            }
            return sha.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes read as an unsigned big-endian number. */
    public static BigInteger bigIntFromBytes(byte[] bytes) {
        return new BigInteger(1, bytes);
    }
}
