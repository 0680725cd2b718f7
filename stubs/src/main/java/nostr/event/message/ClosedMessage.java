/*
 * Stand-in for the Nostr library's closed message: a relay's ["CLOSED", subscription id, message],
 * sent when it ends a subscription.
 */
package nostr.event.message;

import lombok.Getter;
import lombok.ToString;

import nostr.event.BaseMessage;

@Getter
@ToString(callSuper = true)
public class ClosedMessage extends BaseMessage {

    private final String subscriptionId;
    private final String message;

    public ClosedMessage(String subscriptionId, String message) {
        super("CLOSED");
        this.subscriptionId = subscriptionId;
        this.message = message;
    }
}
