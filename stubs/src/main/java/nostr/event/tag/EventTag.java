/*
 * Stand-in for the Nostr library's EventTag: the "e" tag [id, relay, marker] that points at an
 * event (NIP-09 deletions, NIP-60 history entries, NIP-61 nutzapped events).
 */
package nostr.event.tag;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import nostr.base.Marker;
import nostr.event.BaseTag;

@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
public class EventTag extends BaseTag {

    private String idEvent;
    private String recommendedRelayUrl;
    private Marker marker;

    /** Reads [id, relay?, marker?]; a marker this stand-in does not know is dropped. */
    public static EventTag fromValues(List<String> values) {
        String relay = values.size() > 1 && !values.get(1).isEmpty() ? values.get(1) : null;
        Marker marker = values.size() > 2 ? Marker.fromValue(values.get(2)) : null;
        return new EventTag(values.get(0), relay, marker);
    }

    @Override
    public String getCode() {
        return "e";
    }

    @Override
    public List<String> toValues() {
        List<String> values = new ArrayList<>();
        values.add(idEvent);
        if (recommendedRelayUrl != null || marker != null) {
            values.add(recommendedRelayUrl != null ? recommendedRelayUrl : "");
        }
        if (marker != null) {
            values.add(marker.getValue());
        }
        return values;
    }
}
