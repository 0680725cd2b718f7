/*
 * Stand-in for the Nostr library's KindFilter: an event kind, the NIP-01 "kinds" key.
 */
package nostr.event.filter;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import nostr.base.Kind;

@EqualsAndHashCode
@ToString
public class KindFilter<T extends Kind> implements Filterable {

    private final T kind;

    public KindFilter(T kind) {
        this.kind = kind;
    }

    @Override
    public String getFilterKey() {
        return "kinds";
    }

    @Override
    public Integer getFilterableValue() {
        return kind.getValue();
    }
}
