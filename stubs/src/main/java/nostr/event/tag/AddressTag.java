/*
 * Stand-in for the Nostr library's AddressTag: the "a" tag "kind:pubkey:d" that points at an
 * addressable event (a NIP-60 token's wallet).
 */
package nostr.event.tag;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import nostr.base.PublicKey;
import nostr.event.BaseTag;

@Getter
@AllArgsConstructor
public class AddressTag extends BaseTag {

    private final Integer kind;
    private final PublicKey publicKey;
    private final IdentifierTag identifierTag;

    /** Reads ["a", "kind:pubkey:d", …]; the d part may itself contain ':'. */
    public static AddressTag fromValues(List<String> values) {
        String[] parts = values.get(0).split(":", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Malformed address: " + values.get(0));
        }
        return new AddressTag(Integer.valueOf(parts[0]), new PublicKey(parts[1]), new IdentifierTag(parts[2]));
    }

    @Override
    public String getCode() {
        return "a";
    }

    @Override
    public List<String> toValues() {
        return List.of(kind + ":" + publicKey + ":" + identifierTag.getUuid());
    }
}
