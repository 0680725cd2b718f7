/*
 * Stand-in for the Nostr library's AuthorFilter: an author public key, the NIP-01 "authors" key.
 */
package nostr.event.filter;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import nostr.base.PublicKey;

@EqualsAndHashCode
@ToString
public class AuthorFilter implements Filterable {

    private final PublicKey author;

    public AuthorFilter(PublicKey author) {
        this.author = author;
    }

    @Override
    public String getFilterKey() {
        return "authors";
    }

    @Override
    public String getFilterableValue() {
        return author.toString();
    }
}
