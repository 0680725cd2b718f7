/*
 * Stand-in for the Nostr library's ReferencedPublicKeyFilter: a public key named in a "p" tag, the
 * NIP-01 "#p" key.
 */
package nostr.event.filter;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import nostr.event.tag.PubKeyTag;

@EqualsAndHashCode
@ToString
public class ReferencedPublicKeyFilter<T extends PubKeyTag> implements Filterable {

    private final T pubKeyTag;

    public ReferencedPublicKeyFilter(T pubKeyTag) {
        this.pubKeyTag = pubKeyTag;
    }

    @Override
    public String getFilterKey() {
        return "#p";
    }

    @Override
    public String getFilterableValue() {
        return pubKeyTag.getPublicKey().toString();
    }
}
