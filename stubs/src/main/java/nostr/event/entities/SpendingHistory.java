/*
 * Stand-in for the Nostr library's SpendingHistory: a NIP-60 history entry (direction, amount, and
 * the token events it created or destroyed).
 */
package nostr.event.entities;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import nostr.event.tag.EventTag;

@Getter
@Builder
@ToString
public class SpendingHistory {

    private Direction direction;
    private Amount amount;
    @Builder.Default
    private List<EventTag> eventTags = new ArrayList<>();

    @Getter
    public enum Direction {
        RECEIVED("in"),
        SENT("out");

        private final String value;

        Direction(String value) {
            this.value = value;
        }
    }
}
