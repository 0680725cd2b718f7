/*
 * Stand-in for the Nostr library's ReferenceTag: the NIP-65 "r" tag [relay URI, read|write].
 */
package nostr.event.tag;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import nostr.base.Marker;
import nostr.event.BaseTag;

/**
 * An unknown marker reads back as null and is then left out when written.
 */
@Getter
@AllArgsConstructor
public class ReferenceTag extends BaseTag {

    private final URI uri;
    private final Marker marker;

    public static ReferenceTag fromValues(List<String> values) {
        return new ReferenceTag(URI.create(values.get(0)), values.size() > 1 ? Marker.fromValue(values.get(1)) : null);
    }

    @Override
    public String getCode() {
        return "r";
    }

    @Override
    public List<String> toValues() {
        List<String> values = new ArrayList<>();
        values.add(uri.toString());
        if (marker != null) {
            values.add(marker.getValue());
        }
        return values;
    }
}
