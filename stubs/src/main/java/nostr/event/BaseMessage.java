/*
 * Stand-in for the Nostr library's BaseMessage: a NIP-01 relay message, named by its command.
 */
package nostr.event;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public abstract class BaseMessage {

    private final String command;

    protected BaseMessage(String command) {
        this.command = command;
    }
}
