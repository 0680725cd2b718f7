/*
 * Stand-in for the Nostr library's PubKeyTag: the "p" tag that names a public key (a nutzap's
 * recipient).
 */
package nostr.event.tag;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import nostr.base.PublicKey;
import nostr.event.BaseTag;

@Getter
@AllArgsConstructor
public class PubKeyTag extends BaseTag {

    private final PublicKey publicKey;

    public static PubKeyTag fromValues(List<String> values) {
        return new PubKeyTag(new PublicKey(values.get(0)));
    }

    @Override
    public String getCode() {
        return "p";
    }

    @Override
    public List<String> toValues() {
        return List.of(publicKey.toString());
    }
}
