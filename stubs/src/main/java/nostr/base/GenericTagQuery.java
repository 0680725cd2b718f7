/*
 * Stand-in for the Nostr library's GenericTagQuery: a NIP-01 tag query such as "#u" = a mint URL.
 */
package nostr.base;

import lombok.Value;

@Value
public class GenericTagQuery {
    String tagName;
    String value;
}
