/*
 * Stand-in for the Nostr library's BaseMessageDecoder: reads a relay's JSON message (EVENT, OK,
 * EOSE, NOTICE, CLOSED) into its message class.
 */
package nostr.event.json.codec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import nostr.event.BaseMessage;
import nostr.event.impl.GenericEvent;
import nostr.event.message.ClosedMessage;
import nostr.event.message.EoseMessage;
import nostr.event.message.EventMessage;
import nostr.event.message.NoticeMessage;
import nostr.event.message.OkMessage;

public class BaseMessageDecoder<T extends BaseMessage> {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Throws EventEncodingException for text that is not a JSON array starting with a command, and
     * IllegalArgumentException for a command this decoder does not know or a malformed event.
     */
    @SuppressWarnings("unchecked")
    public T decode(String json) {
        JsonNode node;
        try {
            node = JSON.readTree(json);
        } catch (JsonProcessingException e) {
            throw new EventEncodingException("Invalid JSON message: " + e.getOriginalMessage(), e);
        }
        if (node == null || !node.isArray() || node.size() == 0 || !node.get(0).isTextual()) {
            throw new EventEncodingException("Not a Nostr message: " + json);
        }
        String command = node.get(0).asText();
        BaseMessage message = switch (command) {
            // From a relay: ["EVENT", sub, event]; from a client: ["EVENT", event].
            case "EVENT" -> node.size() >= 3
                    ? new EventMessage(GenericEvent.fromJson(node.get(2)), node.get(1).asText())
                    : new EventMessage(GenericEvent.fromJson(node.get(1)));
            case "OK" -> new OkMessage(text(node, 1), node.size() > 2 && node.get(2).asBoolean(), text(node, 3));
            case "EOSE" -> new EoseMessage(text(node, 1));
            case "NOTICE" -> new NoticeMessage(text(node, 1));
            case "CLOSED" -> new ClosedMessage(text(node, 1), text(node, 2));
            default -> throw new IllegalArgumentException("Unknown message command: " + command);
        };
        return (T) message;
    }

    private static String text(JsonNode array, int index) {
        return array.size() > index && !array.get(index).isNull() ? array.get(index).asText() : null;
    }
}
