/*
 * Stand-in for the Nostr library's EoseMessage: a relay's ["EOSE", subscription id], sent after
 * the stored events that match a request.
 */
package nostr.event.message;

import lombok.Getter;
import lombok.ToString;

import nostr.event.BaseMessage;

@Getter
@ToString(callSuper = true)
public class EoseMessage extends BaseMessage {

    private final String subscriptionId;

    public EoseMessage(String subscriptionId) {
        super("EOSE");
        this.subscriptionId = subscriptionId;
    }
}
