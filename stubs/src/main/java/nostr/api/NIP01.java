/*
 * Stand-in for the Nostr library's NIP01: NIP-01 requests. sendRequest sends ["REQ", id, filter] to
 * each relay, gathers the relay's frames until its ["EOSE", id], sends ["CLOSE", id] and returns
 * the frames, each event only once.
 */
package nostr.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nostr.event.filter.Filters;
import nostr.event.json.codec.EventEncodingException;
import nostr.id.Identity;

public class NIP01 extends EventNostr {

    private static final ObjectMapper JSON = new ObjectMapper();

    public NIP01(Identity identity) {
        super(identity);
    }

    /**
     * The relays' frames for the request, in order, relay after relay: EVENT frames (an event that
     * several relays hold comes once), then each relay's EOSE. Throws IllegalStateException when a
     * relay cannot be reached, does not finish in time, or closes the request.
     */
    public List<String> sendRequest(Filters filters, String subscriptionId, Map<String, String> relays) {
        String request = frame("REQ", subscriptionId, filters);
        String close = frame("CLOSE", subscriptionId, null);
        List<String> result = new ArrayList<>();
        Set<String> seenEvents = new HashSet<>();
        for (String uri : new LinkedHashSet<>(relays.values())) {
            List<String> frames = RelayConnection.exchange(uri, List.of(request),
                    message -> endsRequest(message, subscriptionId), close);
            JsonNode end = parse(frames.get(frames.size() - 1));
            if ("CLOSED".equals(end.get(0).asText())) {
                throw new IllegalStateException("Relay " + uri + " refused the request: "
                        + (end.size() > 2 ? end.get(2).asText() : ""));
            }
            for (String message : frames) {
                String eventId = eventId(message);
                if (eventId == null || seenEvents.add(eventId)) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    static String frame(String command, String subscriptionId, Filters filters) {
        ArrayNode array = JSON.createArrayNode().add(command).add(subscriptionId);
        if (filters != null) {
            array.add(filters.toJson());
        }
        try {
            return JSON.writeValueAsString(array);
        } catch (JsonProcessingException e) {
            throw new EventEncodingException("Cannot encode " + command, e);
        }
    }

    private static boolean endsRequest(String message, String subscriptionId) {
        JsonNode node = parse(message);
        return node != null && node.size() >= 2
                && ("EOSE".equals(node.get(0).asText()) || "CLOSED".equals(node.get(0).asText()))
                && subscriptionId.equals(node.get(1).asText());
    }

    private static String eventId(String message) {
        JsonNode node = parse(message);
        if (node != null && node.size() >= 3 && "EVENT".equals(node.get(0).asText())) {
            JsonNode id = node.get(2).get("id");
            return id != null ? id.asText() : null;
        }
        return null;
    }

    private static JsonNode parse(String message) {
        try {
            JsonNode node = JSON.readTree(message);
            return node != null && node.isArray() && node.size() > 0 ? node : null;
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
