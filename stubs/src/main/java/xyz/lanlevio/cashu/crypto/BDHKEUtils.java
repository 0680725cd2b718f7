/*
 * Stand-in for the Cashu library's BDHKEUtils: the wallet side of NUT-00 blind Diffie-Hellman key
 * exchange over secp256k1 (BouncyCastle arithmetic): hash_to_curve, blinding and unblinding.
 */
package xyz.lanlevio.cashu.crypto;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import xyz.lanlevio.cashu.crypto.util.Utils;

public final class BDHKEUtils {

    private static final byte[] DOMAIN_SEPARATOR = "Secp256k1_HashToCurve_Cashu_".getBytes(StandardCharsets.UTF_8);
    private static final BigInteger N = Schnorr.CURVE.getN();
    private static final SecureRandom RANDOM = new SecureRandom();

    private BDHKEUtils() {
    }

    /**
     * NUT-00 hash_to_curve: msg_hash = SHA256(DST || message); the first counter (0 .. 2^16 - 1,
     * 4 bytes little-endian) for which 0x02 || SHA256(msg_hash || counter) is a point gives Y.
     */
    public static ECPoint hashToCurve(byte[] message) {
        byte[] msgHash = Utils.sha256(DOMAIN_SEPARATOR, message);
        for (int counter = 0; counter < (1 << 16); counter++) {
            byte[] le = {(byte) counter, (byte) (counter >>> 8), (byte) (counter >>> 16), (byte) (counter >>> 24)};
            byte[] candidate = new byte[33];
            candidate[0] = 0x02;
            System.arraycopy(Utils.sha256(msgHash, le), 0, candidate, 1, 32);
            try {
                return Schnorr.CURVE.getCurve().decodePoint(candidate).normalize();
            } catch (IllegalArgumentException notOnCurve) {
                // try the next counter
            }
        }
        throw new IllegalStateException("No valid point found");
    }

    /** Blinds a secret with a fresh random factor: returns {B_ (33-byte compressed), r (32 bytes)}. */
    public static byte[][] blindMessage(byte[] secret) {
        BigInteger r;
        do {
            r = new BigInteger(256, RANDOM);
        } while (r.signum() == 0 || r.compareTo(N) >= 0);
        byte[] rBytes = BigIntegers.asUnsignedByteArray(32, r);
        return new byte[][]{blindMessage(secret, rBytes), rBytes};
    }

    /** B_ = hash_to_curve(secret) + r·G, compressed. */
    public static byte[] blindMessage(byte[] secret, byte[] r) {
        ECPoint rG = Schnorr.CURVE.getG().multiply(Utils.bigIntFromBytes(r));
        return hashToCurve(secret).add(rG).normalize().getEncoded(true);
    }

    /** C = C_ - r·K, compressed; C_ and K are encoded points. */
    public static byte[] unblindSignature(byte[] blindedSignature, BigInteger r, byte[] mintPublicKey) {
        ECPoint cBlind = Schnorr.CURVE.getCurve().decodePoint(blindedSignature);
        ECPoint k = Schnorr.CURVE.getCurve().decodePoint(mintPublicKey);
        return cBlind.subtract(k.multiply(r)).normalize().getEncoded(true);
    }
}
