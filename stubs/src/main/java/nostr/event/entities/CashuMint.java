/*
 * Stand-in for the Nostr library's CashuMint: a mint's URL and the units it takes. Two mints are
 * the same mint when their URLs are equal.
 */
package nostr.event.entities;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class CashuMint {

    @EqualsAndHashCode.Include
    private final String url;
    private final List<String> units;

    public CashuMint(String url) {
        this(url, null);
    }

    public CashuMint(String url, List<String> units) {
        this.url = url;
        this.units = units;
    }
}
