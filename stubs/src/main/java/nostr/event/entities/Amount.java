/*
 * Stand-in for the Nostr library's Amount: an amount in a unit (e.g. 5 "sat").
 */
package nostr.event.entities;

import lombok.Value;

@Value
public class Amount {
    Integer amount;
    String unit;
}
