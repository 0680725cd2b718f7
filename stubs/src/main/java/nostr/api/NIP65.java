/*
 * Stand-in for the Nostr library's NIP65: builds the NIP-65 relay list (10002), one "r" tag per
 * relay with its read or write marker (none: both).
 */
package nostr.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.net.URI;

import nostr.base.Kind;
import nostr.base.Marker;
import nostr.base.Relay;
import nostr.event.BaseTag;
import nostr.event.tag.ReferenceTag;
import nostr.id.Identity;

public class NIP65 extends EventNostr {

    public NIP65(Identity identity) {
        super(identity);
    }

    public NIP65 createRelayListMetadataEvent(Map<Relay, Marker> relays) {
        List<BaseTag> tags = new ArrayList<>();
        relays.forEach((relay, marker) -> tags.add(new ReferenceTag(URI.create(relay.getUri()), marker)));
        setEvent(Kind.RELAY_LIST_METADATA.getValue(), tags, "");
        return this;
    }

    public NIP65 createRelayListMetadataEvent(List<Relay> relays, Marker marker) {
        List<BaseTag> tags = new ArrayList<>();
        relays.forEach(relay -> tags.add(new ReferenceTag(URI.create(relay.getUri()), marker)));
        setEvent(Kind.RELAY_LIST_METADATA.getValue(), tags, "");
        return this;
    }
}
