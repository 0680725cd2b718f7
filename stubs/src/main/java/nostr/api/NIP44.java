/*
 * Stand-in for the Nostr library's NIP44: NIP-44 version 2 encryption. secp256k1 ECDH (the shared
 * point's x coordinate), HKDF-SHA256 for the conversation key and the message keys, padding,
 * ChaCha20 and HMAC-SHA256; the payload is base64(0x02 || nonce || ciphertext || mac).
 */
package nostr.api;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import nostr.base.PublicKey;
import nostr.id.Identity;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import xyz.lanlevio.cashu.crypto.Schnorr;

public final class NIP44 {

    private static final byte VERSION = 2;
    private static final byte[] SALT = "nip44-v2".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private NIP44() {
    }

    /** Encrypts the text from the identity to the recipient with a random nonce. */
    public static String encrypt(Identity sender, String plaintext, PublicKey recipient) {
        byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        return encrypt(conversationKey(sender.getPrivateKey(), recipient), plaintext, nonce);
    }

    /** Decrypts a payload exchanged between the identity and the counterparty. */
    public static String decrypt(Identity recipient, String payload, PublicKey counterparty) {
        return decrypt(conversationKey(recipient.getPrivateKey(), counterparty), payload);
    }

    /** HKDF-extract(salt "nip44-v2", x coordinate of privateKey · lift_x(publicKey)). */
    static byte[] conversationKey(byte[] privateKey, PublicKey publicKey) {
        ECPoint point = liftX(new BigInteger(1, publicKey.getRawData()));
        ECPoint shared = point.multiply(new BigInteger(1, privateKey)).normalize();
        byte[] sharedX = BigIntegers.asUnsignedByteArray(32, shared.getAffineXCoord().toBigInteger());
        return hmac(SALT, sharedX);
    }

    static String encrypt(byte[] conversationKey, String plaintext, byte[] nonce) {
        byte[][] keys = messageKeys(conversationKey, nonce);
        byte[] ciphertext = chacha20(keys[0], keys[1], pad(plaintext.getBytes(StandardCharsets.UTF_8)));
        byte[] mac = hmac(keys[2], concat(nonce, ciphertext));
        return Base64.getEncoder().encodeToString(concat(new byte[]{VERSION}, nonce, ciphertext, mac));
    }

    static String decrypt(byte[] conversationKey, String payload) {
        if (payload == null || payload.isEmpty() || payload.charAt(0) == '#') {
            throw new IllegalArgumentException("Unknown NIP-44 encryption version");
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(payload);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid NIP-44 payload: not base64", e);
        }
        if (data.length < 99 || data.length > 65603) {
            throw new IllegalArgumentException("Invalid NIP-44 payload size: " + data.length);
        }
        if (data[0] != VERSION) {
            throw new IllegalArgumentException("Unknown NIP-44 encryption version: " + data[0]);
        }
        byte[] nonce = Arrays.copyOfRange(data, 1, 33);
        byte[] ciphertext = Arrays.copyOfRange(data, 33, data.length - 32);
        byte[] mac = Arrays.copyOfRange(data, data.length - 32, data.length);
        byte[][] keys = messageKeys(conversationKey, nonce);
        if (!MessageDigest.isEqual(mac, hmac(keys[2], concat(nonce, ciphertext)))) {
            throw new IllegalArgumentException("Invalid NIP-44 MAC");
        }
        return new String(unpad(chacha20(keys[0], keys[1], ciphertext)), StandardCharsets.UTF_8);
    }

    /** HKDF-expand(conversation key, info = nonce, 76): ChaCha key (32), ChaCha nonce (12), HMAC key (32). */
    private static byte[][] messageKeys(byte[] conversationKey, byte[] nonce) {
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(HKDFParameters.skipExtractParameters(conversationKey, nonce));
        byte[] keys = new byte[76];
        hkdf.generateBytes(keys, 0, keys.length);
        return new byte[][]{
                Arrays.copyOfRange(keys, 0, 32),
                Arrays.copyOfRange(keys, 32, 44),
                Arrays.copyOfRange(keys, 44, 76)};
    }

    private static byte[] chacha20(byte[] key, byte[] nonce, byte[] input) {
        ChaCha7539Engine engine = new ChaCha7539Engine();
        engine.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
        byte[] output = new byte[input.length];
        engine.processBytes(input, 0, input.length, output, 0);
        return output;
    }

    /** u16 big-endian length, the text, then zeros up to the padded length. */
    private static byte[] pad(byte[] plaintext) {
        int length = plaintext.length;
        if (length < 1 || length > 65535) {
            throw new IllegalArgumentException("NIP-44 plaintext must be 1 to 65535 bytes long");
        }
        byte[] padded = new byte[2 + paddedLength(length)];
        padded[0] = (byte) (length >>> 8);
        padded[1] = (byte) length;
        System.arraycopy(plaintext, 0, padded, 2, length);
        return padded;
    }

    private static byte[] unpad(byte[] padded) {
        int length = ((padded[0] & 0xff) << 8) | (padded[1] & 0xff);
        if (length < 1 || padded.length != 2 + paddedLength(length)) {
            throw new IllegalArgumentException("Invalid NIP-44 padding");
        }
        return Arrays.copyOfRange(padded, 2, 2 + length);
    }

    static int paddedLength(int length) {
        if (length <= 32) {
            return 32;
        }
        int nextPower = 1 << (32 - Integer.numberOfLeadingZeros(length - 1));
        int chunk = nextPower <= 256 ? 32 : nextPower / 8;
        return chunk * ((length - 1) / chunk + 1);
    }

    /** The curve point with this x coordinate and an even y (BIP-340 lift_x). */
    private static ECPoint liftX(BigInteger x) {
        byte[] compressed = new byte[33];
        compressed[0] = 0x02;
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, x), 0, compressed, 1, 32);
        return Schnorr.CURVE.getCurve().decodePoint(compressed);
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        HMac mac = new HMac(new SHA256Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[32];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, offset, part.length);
            offset += part.length;
        }
        return out;
    }
}
