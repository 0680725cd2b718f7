/*
 * Stand-in for the Nostr library's Filterable: one condition of a NIP-01 filter, a key of the
 * filter object ("authors", "kinds", "#p", "since", ...) and one value for it.
 */
package nostr.event.filter;

public interface Filterable {

    String getFilterKey();

    Object getFilterableValue();
}
