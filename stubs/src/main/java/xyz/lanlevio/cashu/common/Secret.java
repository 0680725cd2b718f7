/*
 * Stand-in for the Cashu library's Secret: a NUT-00 secret. This base class is the plain secret
 * (64 hex characters); WellKnownSecret is the NUT-10 structured kind. A secret's bytes are the
 * UTF-8 of its string form, and JSON carries that string (read back from a string or, for a
 * NUT-10 secret, from its JSON array too).
 */
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;

import lombok.NonNull;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.util.SecretUtil;

public class Secret {

    private String value;

    protected Secret() {
    }

    public Secret(@NonNull String value) {
        this.value = value;
    }

    /** The data the secret carries: for a plain secret, its hex text decoded. */
    public byte[] getData() {
        return Hex.decode(value);
    }

    public void setData(byte[] data) {
        this.value = Hex.toHexString(data);
    }

    public byte[] toBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Secret other && o.getClass() == getClass() && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @JsonCreator
    static Secret fromJson(JsonNode node) {
        return SecretUtil.toSecret(node.isTextual() ? node.asText() : node.toString());
    }
}
