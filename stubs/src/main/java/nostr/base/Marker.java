/*
 * Stand-in for the Nostr library's Marker: the markers of NIP-65 relay tags (read, write) and of
 * the NIP-60 history "e" entries (created, destroyed).
 */
package nostr.base;

import lombok.Getter;

@Getter
public enum Marker {
    READ("read"),
    WRITE("write"),
    CREATED("created"),
    DESTROYED("destroyed");

    private final String value;

    Marker(String value) {
        this.value = value;
    }

    /** The marker written as {@code value} (any case), or null when there is none. */
    public static Marker fromValue(String value) {
        for (Marker marker : values()) {
            if (marker.value.equalsIgnoreCase(value)) {
                return marker;
            }
        }
        return null;
    }
}
