/*
 * Stand-in for the Cashu library's WellKnownSecret: a NUT-10 secret
 * [kind, {"nonce": ..., "data": ..., "tags": [[key, value...], ...]}], whose string form is that
 * compact JSON.
 */
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.bouncycastle.util.encoders.Hex;

public class WellKnownSecret extends Secret {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String kind;
    private final String nonce;
    /** The data field as it appears in the JSON (hex for a P2PK public key). */
    private String data;
    @Getter
    private final List<Tag> tags;

    public WellKnownSecret(@NonNull String kind, @NonNull String nonce, @NonNull String data, List<Tag> tags) {
        this.kind = kind;
        this.nonce = nonce;
        this.data = data;
        this.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
    }

    @Override
    public byte[] getData() {
        return Hex.decode(data);
    }

    @Override
    public void setData(byte[] data) {
        this.data = Hex.toHexString(data);
    }

    @Override
    public String toString() {
        ArrayNode secret = MAPPER.createArrayNode();
        secret.add(kind);
        ObjectNode body = secret.addObject();
        body.put("nonce", nonce);
        body.put("data", data);
        ArrayNode tagArray = body.putArray("tags");
        for (Tag tag : tags) {
            ArrayNode entry = tagArray.addArray();
            entry.add(tag.getKey());
            tag.getValues().forEach(v -> entry.add(String.valueOf(v)));
        }
        try {
            return MAPPER.writeValueAsString(secret);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One NUT-10 tag: its key and its values. */
    @Getter
    @AllArgsConstructor
    public static class Tag {
        private final String key;
        private final List<Object> values;
    }
}
