/*
 * Stand-in for the Nostr library's NIP09: builds a NIP-09 deletion request (5) with an "e" tag for
 * the event and a "k" tag for its kind.
 */
package nostr.api;

import java.util.List;

import nostr.base.Kind;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.EventTag;
import nostr.event.tag.GenericTag;
import nostr.id.Identity;

public class NIP09 extends EventNostr {

    public NIP09(Identity identity) {
        super(identity);
    }

    public NIP09 createDeletionEvent(GenericEvent event) {
        setEvent(Kind.DELETION.getValue(),
                List.of(new EventTag(event.getId(), null, null), GenericTag.of("k", String.valueOf(event.getKind()))), "");
        return this;
    }
}
