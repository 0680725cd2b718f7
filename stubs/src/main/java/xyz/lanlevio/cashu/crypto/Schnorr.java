/*
 * Stand-in for the Cashu library's Schnorr class: BIP-340 signatures over secp256k1
 * (BouncyCastle arithmetic). Also used by the Nostr stand-in for event ids' signatures and keys.
 */
package xyz.lanlevio.cashu.crypto;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class Schnorr {

    public static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    private static final BigInteger N = CURVE.getN();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Schnorr() {
    }

    /** BIP-340 signature (64 bytes) of a 32-byte message with a 32-byte private key. */
    public static byte[] sign(byte[] message, byte[] privateKey) throws NoSuchAlgorithmException {
        BigInteger d0 = new BigInteger(1, privateKey);
        if (d0.signum() == 0 || d0.compareTo(N) >= 0) {
            throw new IllegalArgumentException("Private key out of range");
        }
        ECPoint p = CURVE.getG().multiply(d0).normalize();
        BigInteger d = hasEvenY(p) ? d0 : N.subtract(d0);
        byte[] px = xOnly(p);

        byte[] aux = new byte[32];
        RANDOM.nextBytes(aux);
        byte[] t = BigIntegers.asUnsignedByteArray(32, d);
        byte[] auxHash = taggedHash("BIP0340/aux", aux);
        for (int i = 0; i < 32; i++) {
            t[i] ^= auxHash[i];
        }
        BigInteger k0 = new BigInteger(1, taggedHash("BIP0340/nonce", t, px, message)).mod(N);
        if (k0.signum() == 0) {
            throw new IllegalStateException("Nonce is zero");
        }
        ECPoint r = CURVE.getG().multiply(k0).normalize();
        BigInteger k = hasEvenY(r) ? k0 : N.subtract(k0);
        byte[] rx = xOnly(r);
        BigInteger e = new BigInteger(1, taggedHash("BIP0340/challenge", rx, px, message)).mod(N);

        byte[] sig = new byte[64];
        System.arraycopy(rx, 0, sig, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, k.add(e.multiply(d)).mod(N)), 0, sig, 32, 32);
        // Unlike the BIP-340 reference signing, which checks the new signature against the public
        // key before returning it and fails if it does not verify, this stub returns the signature
        // without that check.
        return sig;
    }

    /** The BIP-340 x-only public key (32 bytes) of a private key. */
    public static byte[] genPubKey(byte[] privateKey) {
        // Unlike BIP-340 public key generation, which rejects a private key of zero or one not
        // below the group order, this stub does no range check on the key.
        return xOnly(CURVE.getG().multiply(new BigInteger(1, privateKey)).normalize());
    }

    private static boolean hasEvenY(ECPoint p) {
        return !p.getAffineYCoord().toBigInteger().testBit(0);
    }

    private static byte[] xOnly(ECPoint p) {
        return BigIntegers.asUnsignedByteArray(32, p.getAffineXCoord().toBigInteger());
    }

    private static byte[] taggedHash(String tag, byte[]... parts) throws NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] tagHash = sha.digest(tag.getBytes(StandardCharsets.UTF_8));
        sha.update(tagHash);
        sha.update(tagHash);
        for (byte[] part : parts) {
            sha.update(part);
        }
        return sha.digest();
    }
}
