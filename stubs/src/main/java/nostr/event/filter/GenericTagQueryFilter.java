/*
 * Stand-in for the Nostr library's GenericTagQueryFilter: a value of any single-letter tag, the
 * NIP-01 "#x" key (e.g. "#u" for a nutzap's mint).
 */
package nostr.event.filter;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import nostr.base.GenericTagQuery;

@EqualsAndHashCode
@ToString
public class GenericTagQueryFilter implements Filterable {

    private final GenericTagQuery query;

    public GenericTagQueryFilter(GenericTagQuery query) {
        this.query = query;
    }

    @Override
    public String getFilterKey() {
        String name = query.getTagName();
        return name.startsWith("#") ? name : "#" + name;
    }

    @Override
    public String getFilterableValue() {
        return query.getValue();
    }
}
