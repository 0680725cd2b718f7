/*
 * Stand-in for the Nostr library's NIP61: builds NIP-61 events. Nutzap information (10019):
 * "relay" tags, "mint" tags [url, units joined by commas], a "pubkey" tag. Nutzap (9321): one
 * "proof" tag per proof (its JSON), "u" (the mint URL), "e" (the zapped event, if any), "p" (the
 * recipient); the content is the memo.
 */
package nostr.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import nostr.base.Kind;
import nostr.event.BaseTag;
import nostr.event.entities.CashuProof;
import nostr.event.entities.NutZap;
import nostr.event.entities.NutZapInformation;
import nostr.event.json.codec.EventEncodingException;
import nostr.event.tag.GenericTag;
import nostr.event.tag.PubKeyTag;
import nostr.id.Identity;

public class NIP61 extends EventNostr {

    private static final ObjectMapper JSON = new ObjectMapper();

    public NIP61(Identity identity) {
        super(identity);
    }

    public NIP61 createNutzapInformationalEvent(NutZapInformation information) {
        List<BaseTag> tags = new ArrayList<>();
        information.getRelays().forEach(relay -> tags.add(GenericTag.of("relay", relay.getUri())));
        information.getMints().forEach(mint -> tags.add(GenericTag.of("mint", mint.getUrl(),
                String.join(",", mint.getUnits() != null ? mint.getUnits() : List.of()))));
        if (information.getP2pkPubkey() != null) {
            tags.add(GenericTag.of("pubkey", information.getP2pkPubkey()));
        }
        setEvent(Kind.NUTZAP_INFORMATIONAL.getValue(), tags, "");
        return this;
    }

    public NIP61 createNutzapEvent(NutZap nutZap, String content) {
        List<BaseTag> tags = new ArrayList<>();
        for (CashuProof proof : nutZap.getProofs()) {
            try {
                tags.add(GenericTag.of("proof", JSON.writeValueAsString(proof)));
            } catch (JsonProcessingException e) {
                throw new EventEncodingException("Cannot encode a nutzap proof", e);
            }
        }
        tags.add(GenericTag.of("u", nutZap.getMint().getUrl()));
        if (nutZap.getNutZappedEvent() != null) {
            tags.add(nutZap.getNutZappedEvent());
        }
        tags.add(new PubKeyTag(nutZap.getRecipient()));
        setEvent(Kind.NUTZAP.getValue(), tags, content);
        return this;
    }
}
