/*
 * Stand-in for the Nostr library's IdentifierTag: the "d" tag of an addressable event
 * (the NIP-60 wallet id).
 */
package nostr.event.tag;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import nostr.event.BaseTag;

@Getter
@AllArgsConstructor
public class IdentifierTag extends BaseTag {

    private final String uuid;

    @Override
    public String getCode() {
        return "d";
    }

    @Override
    public List<String> toValues() {
        return List.of(uuid);
    }
}
