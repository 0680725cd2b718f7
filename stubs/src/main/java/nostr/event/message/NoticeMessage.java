/*
 * Stand-in for the Nostr library's NoticeMessage: a relay's ["NOTICE", message].
 */
package nostr.event.message;

import lombok.Getter;
import lombok.ToString;

import nostr.event.BaseMessage;

@Getter
@ToString(callSuper = true)
public class NoticeMessage extends BaseMessage {

    private final String message;

    public NoticeMessage(String message) {
        super("NOTICE");
        this.message = message;
    }
}
