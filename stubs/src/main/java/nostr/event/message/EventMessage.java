/*
 * Stand-in for the Nostr library's EventMessage: ["EVENT", subscription id, event] from a relay,
 * ["EVENT", event] to it.
 */
package nostr.event.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import lombok.Getter;
import lombok.ToString;

import nostr.event.BaseMessage;
import nostr.event.impl.GenericEvent;
import nostr.event.json.codec.EventEncodingException;

@Getter
@ToString(callSuper = true)
public class EventMessage extends BaseMessage {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final GenericEvent event;
    private final String subscriptionId;

    public EventMessage(GenericEvent event) {
        this(event, null);
    }

    public EventMessage(GenericEvent event, String subscriptionId) {
        super("EVENT");
        this.event = event;
        this.subscriptionId = subscriptionId;
    }

    /** The message as JSON: with a subscription id as a relay sends it, without as a client does. */
    public String encode() {
        ArrayNode array = JSON.createArrayNode();
        array.add(getCommand());
        if (subscriptionId != null) {
            array.add(subscriptionId);
        }
        array.add(event.toJson());
        try {
            return JSON.writeValueAsString(array);
        } catch (JsonProcessingException e) {
            throw new EventEncodingException("Cannot encode event message", e);
        }
    }
}
