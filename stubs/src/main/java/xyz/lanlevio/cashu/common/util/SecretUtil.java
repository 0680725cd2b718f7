/*
 * Stand-in for the Cashu library's SecretUtil: reads a secret from its string form, a NUT-10
 * JSON array [kind, {nonce, data, tags}] or else a plain secret.
 */
package xyz.lanlevio.cashu.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.P2PKSecret;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.WellKnownSecret;

/**
 * Text that does not start with '[' after trimming becomes a plain Secret as it is. An array
 * becomes a P2PKSecret when its kind is P2PK, and a WellKnownSecret otherwise. All tag values are
 * kept as text.
 */
public final class SecretUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SecretUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <S extends Secret> S toSecret(@NonNull String secret) {
        if (!secret.trim().startsWith("[")) {
            return (S) new Secret(secret);
        }
        try {
            JsonNode node = MAPPER.readTree(secret);
            if (!node.isArray() || node.size() != 2 || !node.get(0).isTextual() || !node.get(1).isObject()) {
                throw new IllegalArgumentException("Not a NUT-10 secret: " + secret);
            }
            String kind = node.get(0).asText();
            JsonNode body = node.get(1);
            String nonce = body.path("nonce").asText();
            String data = body.path("data").asText();
            List<WellKnownSecret.Tag> tags = new ArrayList<>();
            for (JsonNode tag : body.path("tags")) {
                List<Object> values = new ArrayList<>();
                for (int i = 1; i < tag.size(); i++) {
                    values.add(tag.get(i).asText());
                }
                tags.add(new WellKnownSecret.Tag(tag.get(0).asText(), values));
            }
            return (S) (P2PKSecret.KIND.equals(kind)
                    ? new P2PKSecret(nonce, data, tags)
                    : new WellKnownSecret(kind, nonce, data, tags));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid NUT-10 secret: " + secret, e);
        }
    }
}
