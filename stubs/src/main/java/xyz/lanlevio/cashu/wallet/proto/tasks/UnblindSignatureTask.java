/*
 * Stand-in for the Cashu library's UnblindSignatureTask: turns a mint's blind signature into a
 * NUT-00 proof, C = C_ - r·K.
 */
package xyz.lanlevio.cashu.wallet.proto.tasks;

import java.math.BigInteger;

import lombok.NonNull;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.Signature;
import xyz.lanlevio.cashu.crypto.BDHKEUtils;

public class UnblindSignatureTask<T extends Secret> {

    private final BlindSignature blindSignature;
    private final BigInteger blindingFactor;
    private final PublicKey mintPublicKey;
    private final T secret;

    /**
     * @param blindSignature the mint's C_ with its amount and keyset id
     * @param blindingFactor r, with which the secret was blinded
     * @param mintPublicKey  K, the mint's key for the amount
     * @param secret         x, the secret that was blinded
     */
    public UnblindSignatureTask(@NonNull BlindSignature blindSignature, @NonNull BigInteger blindingFactor,
                                @NonNull PublicKey mintPublicKey, @NonNull T secret) {
        this.blindSignature = blindSignature;
        this.blindingFactor = blindingFactor;
        this.mintPublicKey = mintPublicKey;
        this.secret = secret;
    }

    public Proof<T> execute() {
        byte[] c = BDHKEUtils.unblindSignature(blindSignature.getBlindedSignature().toBytes(), blindingFactor,
                mintPublicKey.toBytes());
        return new Proof<>(blindSignature.getAmount(), secret, blindSignature.getKeySetId().toString(),
                Signature.fromString(Hex.toHexString(c)), null);
    }
}
