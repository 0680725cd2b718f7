/*
 * Stand-in for the Nostr library's SinceFilter: the NIP-01 "since" key, a time in seconds; events
 * created at or after it match.
 */
package nostr.event.filter;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class SinceFilter implements Filterable {

    private final Long since;

    public SinceFilter(Long since) {
        this.since = since;
    }

    @Override
    public String getFilterKey() {
        return "since";
    }

    @Override
    public Long getFilterableValue() {
        return since;
    }
}
