/*
 * Stand-in Nostr relay (see RelayServer): the events it holds in memory, NIP-09 deletions, and
 * NIP-01 filter matching (ids, authors, kinds, "#x" tags, since, until, limit).
 */
package standin.relay;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class EventStore {

    /** Newest first; for the same second, the lower id first (NIP-01). */
    private static final Comparator<JsonNode> NEWEST_FIRST = Comparator
            .comparingLong((JsonNode event) -> event.get("created_at").asLong()).reversed()
            .thenComparing(event -> event.get("id").asText());

    private final Map<String, JsonNode> events = new LinkedHashMap<>();

    /** Stores the event; false when it is already held. */
    boolean add(JsonNode event) {
        // Every event is kept by its id, so a newer replaceable or addressable event does not
        // displace an older one with the same author, kind and "d" tag. A NIP-01 relay keeps only
        // the latest, while queries here return both.
        return events.putIfAbsent(event.get("id").asText(), event) == null;
    }

    /** NIP-09: removes the events named by the deletion's "e" tags that have the same author. */
    void applyDeletion(JsonNode deletion) {
        String author = deletion.get("pubkey").asText();
        Set<String> ids = new HashSet<>();
        for (JsonNode tag : deletion.get("tags")) {
            // Only "e" tags are read. NIP-09 "a" tags, which delete addressable events by their
            // coordinate, are ignored here.
            if (tag.size() > 1 && "e".equals(tag.get(0).asText())) {
                ids.add(tag.get(1).asText());
            }
        }
        Iterator<JsonNode> it = events.values().iterator();
        while (it.hasNext()) {
            JsonNode event = it.next();
            if (ids.contains(event.get("id").asText()) && author.equals(event.get("pubkey").asText())) {
                it.remove();
            }
        }
    }

    /** The stored events that match any of the filters, each filter's limit applied, newest first. */
    List<JsonNode> query(List<JsonNode> filters) {
        Map<String, JsonNode> result = new LinkedHashMap<>();
        for (JsonNode filter : filters) {
            List<JsonNode> matching = new ArrayList<>();
            for (JsonNode event : events.values()) {
                if (matches(filter, event)) {
                    matching.add(event);
                }
            }
            matching.sort(NEWEST_FIRST);
            long limit = filter.has("limit") ? filter.get("limit").asLong() : Long.MAX_VALUE;
            matching.stream().limit(limit).forEach(event -> result.putIfAbsent(event.get("id").asText(), event));
        }
        List<JsonNode> sorted = new ArrayList<>(result.values());
        sorted.sort(NEWEST_FIRST);
        return sorted;
    }

    static boolean matchesAny(List<JsonNode> filters, JsonNode event) {
        return filters.stream().anyMatch(filter -> matches(filter, event));
    }

    static boolean matches(JsonNode filter, JsonNode event) {
        long createdAt = event.get("created_at").asLong();
        for (Map.Entry<String, JsonNode> field : filter.properties()) {
            String key = field.getKey();
            JsonNode value = field.getValue();
            boolean ok = switch (key) {
                case "ids" -> contains(value, event.get("id").asText());
                case "authors" -> contains(value, event.get("pubkey").asText());
                case "kinds" -> contains(value, event.get("kind").asText());
                case "since" -> createdAt >= value.asLong();
                case "until" -> createdAt <= value.asLong();
                case "limit" -> true;
                default -> !key.startsWith("#") || hasTag(event, key.substring(1), value);
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasTag(JsonNode event, String name, JsonNode values) {
        for (JsonNode tag : event.get("tags")) {
            if (tag.size() > 1 && name.equals(tag.get(0).asText()) && contains(values, tag.get(1).asText())) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode element : array) {
            if (value.equals(element.asText())) {
                return true;
            }
        }
        return false;
    }
}
