/*
 * Stand-in for the Nostr library's event builder base: holds the event a NIP class built for an
 * identity, signs it (NIP-01 id, BIP-340 signature) and sends it to relays.
 */
package nostr.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import nostr.event.BaseMessage;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.json.codec.BaseMessageDecoder;
import nostr.event.message.EventMessage;
import nostr.event.message.OkMessage;
import nostr.id.Identity;

public abstract class EventNostr {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Identity identity;
    /** The event built last; signAndSend signs it in place. */
    @Getter
    private GenericEvent event;

    protected EventNostr(Identity identity) {
        this.identity = identity;
    }

    protected Identity getIdentity() {
        return identity;
    }

    protected void setEvent(int kind, List<BaseTag> tags, String content) {
        this.event = new GenericEvent(kind, tags, content);
    }

    /**
     * Signs the event and sends it to every relay of the map, waiting for each relay's OK. Returns
     * the first refusal, or else the first acceptance. Throws IllegalStateException when there is
     * no relay or a relay cannot be reached or does not answer.
     */
    public BaseMessage signAndSend(Map<String, String> relays) {
        if (event == null) {
            throw new IllegalStateException("No event to send");
        }
        if (relays == null || relays.isEmpty()) {
            throw new IllegalStateException("No relays to send the event to");
        }
        identity.sign(event);
        String frame = new EventMessage(event).encode();
        String eventId = event.getId();
        List<OkMessage> answers = new ArrayList<>();
        for (String uri : new LinkedHashSet<>(relays.values())) {
            List<String> frames = RelayConnection.exchange(uri, List.of(frame), message -> isOkFor(message, eventId), null);
            answers.add((OkMessage) new BaseMessageDecoder<>().decode(frames.get(frames.size() - 1)));
        }
        return answers.stream().filter(ok -> !ok.getFlag()).findFirst().orElse(answers.get(0));
    }

    private static boolean isOkFor(String message, String eventId) {
        try {
            JsonNode node = JSON.readTree(message);
            return node.isArray() && node.size() >= 3
                    && "OK".equals(node.get(0).asText()) && eventId.equals(node.get(1).asText());
        } catch (Exception e) {
            return false;
        }
    }
}
