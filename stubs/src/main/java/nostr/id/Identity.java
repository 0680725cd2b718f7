/*
 * Stand-in for the Nostr library's Identity: a secp256k1 private key, its BIP-340 x-only public
 * key, and NIP-01 event signing.
 */
package nostr.id;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import nostr.base.PublicKey;
import nostr.event.impl.GenericEvent;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.crypto.Schnorr;

public final class Identity {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] privateKey;

    private Identity(byte[] privateKey) {
        this.privateKey = privateKey.clone();
    }

    /** A new identity with a random private key in [1, n-1]. */
    public static Identity generateRandomIdentity() {
        BigInteger n = Schnorr.CURVE.getN();
        byte[] key = new byte[32];
        BigInteger d;
        do {
            RANDOM.nextBytes(key);
            d = new BigInteger(1, key);
        } while (d.signum() == 0 || d.compareTo(n) >= 0);
        return new Identity(key);
    }

    public PublicKey getPublicKey() {
        return new PublicKey(Schnorr.genPubKey(privateKey));
    }

    /** A copy of the 32-byte private key, for NIP-44 key agreement. */
    public byte[] getPrivateKey() {
        return privateKey.clone();
    }

    /**
     * Signs the event as this identity: sets its public key, its creation time when it has none,
     * its NIP-01 id and its BIP-340 signature.
     */
    public GenericEvent sign(GenericEvent event) {
        event.setPubKey(getPublicKey());
        if (event.getCreatedAt() == null) {
            event.setCreatedAt(System.currentTimeMillis() / 1000);
        }
        byte[] id = event.computeId();
        try {
            event.setId(Hex.toHexString(id));
            event.setSignature(Hex.toHexString(Schnorr.sign(id, privateKey)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
        return event;
    }

    @Override
    public String toString() {
        return "Identity(publicKey=" + getPublicKey() + ")";
    }
}
