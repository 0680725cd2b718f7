/*
 * Stand-in for the Nostr library's GenericEvent: a NIP-01 event (id, pubkey, created_at, kind,
 * tags, content, sig), its id computed as NIP-01 says and its JSON form.
 */
package nostr.event.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import nostr.base.PublicKey;
import nostr.event.BaseTag;

/**
 * Holds one event's fields exactly as they are set or read: computeId hashes the current pubkey,
 * time, kind, tags and content, but nothing in this class stores that hash in id, and fromJson
 * takes id and sig from the JSON as given without checking either; computeId needs pubKey set
 * first.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class GenericEvent {

    private static final ObjectMapper JSON = new ObjectMapper();

    private String id;
    private PublicKey pubKey;
    private Long createdAt;
    private Integer kind;
    private List<BaseTag> tags = new ArrayList<>();
    private String content = "";
    private String signature;

    public GenericEvent(Integer kind, List<BaseTag> tags, String content) {
        this.kind = kind;
        this.tags = new ArrayList<>(tags);
        this.content = content;
    }

    /** SHA-256 of the compact JSON [0, pubkey, created_at, kind, tags, content] (NIP-01). */
    public byte[] computeId() {
        ArrayNode array = JSON.createArrayNode();
        array.add(0);
        array.add(pubKey.toString());
        array.add(createdAt);
        array.add(kind);
        array.add(tagsToJson());
        array.add(content);
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(JSON.writeValueAsString(array).getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot compute the event id", e);
        }
    }

    public ObjectNode toJson() {
        ObjectNode node = JSON.createObjectNode();
        node.put("id", id);
        node.put("pubkey", pubKey != null ? pubKey.toString() : null);
        node.put("created_at", createdAt);
        node.put("kind", kind);
        node.set("tags", tagsToJson());
        node.put("content", content);
        node.put("sig", signature);
        return node;
    }

    public static GenericEvent fromJson(JsonNode node) {
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("An event must be a JSON object");
        }
        GenericEvent event = new GenericEvent();
        event.setId(text(node, "id"));
        String pubkey = text(node, "pubkey");
        event.setPubKey(pubkey != null ? new PublicKey(pubkey) : null);
        event.setCreatedAt(node.hasNonNull("created_at") ? node.get("created_at").asLong() : null);
        event.setKind(node.hasNonNull("kind") ? node.get("kind").asInt() : null);
        List<BaseTag> tags = new ArrayList<>();
        if (node.hasNonNull("tags")) {
            node.get("tags").forEach(tag -> tags.add(BaseTag.fromJson(tag)));
        }
        event.setTags(tags);
        event.setContent(node.hasNonNull("content") ? node.get("content").asText() : "");
        event.setSignature(text(node, "sig"));
        return event;
    }

    private ArrayNode tagsToJson() {
        ArrayNode array = JSON.createArrayNode();
        for (BaseTag tag : tags) {
            ArrayNode tagArray = array.addArray();
            tag.toArray().forEach(tagArray::add);
        }
        return array;
    }

    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }
}
