/*
 * Stand-in for the Cashu library's SecretFactory: makes a fresh secret, a plain one (32 random
 * bytes as 64 hex characters) or, given a public key, a NUT-11 P2PK secret locked to that key.
 */
package xyz.lanlevio.cashu.common.util;

import java.security.SecureRandom;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.P2PKSecret;
import xyz.lanlevio.cashu.common.Secret;

public class SecretFactory<S extends Secret> {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] p2pkPublicKey;

    /** @param p2pkPublicKey the key to lock to, or null for a plain secret */
    public SecretFactory(byte[] p2pkPublicKey) {
        this.p2pkPublicKey = p2pkPublicKey == null ? null : p2pkPublicKey.clone();
    }

    @SuppressWarnings("unchecked")
    public S create() {
        if (p2pkPublicKey == null) {
            return (S) new Secret(randomHex());
        }
        return (S) new P2PKSecret(randomHex(), Hex.toHexString(p2pkPublicKey), List.of());
    }

    private static String randomHex() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Hex.toHexString(bytes);
    }
}
