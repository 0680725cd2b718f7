/*
 * Stand-in for the Cashu library's HashToCurveSecret: Y = hash_to_curve(secret) of NUT-00, the
 * value NUT-07 checks state by, written as the hex of the compressed point.
 */
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.crypto.BDHKEUtils;

@EqualsAndHashCode
public final class HashToCurveSecret {

    private final String y;

    public HashToCurveSecret(@NonNull Secret secret) {
        this.y = Hex.toHexString(BDHKEUtils.hashToCurve(secret.toBytes()).getEncoded(true));
    }

    @JsonValue
    @Override
    public String toString() {
        return y;
    }
}
