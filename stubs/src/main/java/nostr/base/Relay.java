/*
 * Stand-in for the Nostr library's Relay: a relay's WebSocket URI and its host.
 */
package nostr.base;

import java.net.URI;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public final class Relay {

    private final String uri;

    public Relay(String uri) {
        this.uri = uri;
    }

    /** The host part of the URI, e.g. "127.0.0.1" for ws://127.0.0.1:7000. */
    public String getHost() {
        return URI.create(uri).getHost();
    }
}
