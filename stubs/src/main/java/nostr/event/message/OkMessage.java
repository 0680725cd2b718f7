/*
 * Stand-in for the Nostr library's OkMessage: a relay's ["OK", event id, accepted, message].
 */
package nostr.event.message;

import lombok.Getter;
import lombok.ToString;

import nostr.event.BaseMessage;

@Getter
@ToString(callSuper = true)
public class OkMessage extends BaseMessage {

    private final String eventId;
    private final Boolean flag;
    private final String message;

    public OkMessage(String eventId, Boolean flag, String message) {
        super("OK");
        this.eventId = eventId;
        this.flag = flag;
        this.message = message;
    }
}
