/*
 * Stand-in for the Nostr library's NIP60: builds the NIP-60 wallet events of an identity, their
 * contents encrypted to the identity's own key with NIP-44. Wallet (37375): "d", "unit", "name",
 * "description", "relay" and "mint" tags, content [["balance",…,unit],["privkey",…]]. Token (7375):
 * "a" tag to the wallet, content {"mint","proofs"[,"del"]}. History (7376): "a" tag to the wallet,
 * content [["direction","in|out"],["amount",…],["unit",…],["e",id,relay,"created|destroyed"]…].
 */
package nostr.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nostr.base.Kind;
import nostr.base.Relay;
import nostr.event.BaseTag;
import nostr.event.entities.CashuMint;
import nostr.event.entities.CashuToken;
import nostr.event.entities.CashuWallet;
import nostr.event.entities.SpendingHistory;
import nostr.event.json.codec.EventEncodingException;
import nostr.event.tag.AddressTag;
import nostr.event.tag.EventTag;
import nostr.event.tag.GenericTag;
import nostr.event.tag.IdentifierTag;
import nostr.id.Identity;

public class NIP60 extends EventNostr {

    private static final ObjectMapper JSON = new ObjectMapper();
    /** NIP-60: a wallet that names no unit is in sat. */
    private static final String DEFAULT_UNIT = "sat";

    public NIP60(Identity identity) {
        super(identity);
    }

    public NIP60 createWalletEvent(CashuWallet wallet) {
        List<BaseTag> tags = new ArrayList<>();
        tags.add(new IdentifierTag(wallet.getId()));
        List<String> units = new ArrayList<>(wallet.getRelays().keySet());
        if (units.isEmpty()) {
            units.add(DEFAULT_UNIT);
        }
        units.forEach(unit -> tags.add(GenericTag.of("unit", unit)));
        if (wallet.getName() != null) {
            tags.add(GenericTag.of("name", wallet.getName()));
        }
        if (wallet.getDescription() != null) {
            tags.add(GenericTag.of("description", wallet.getDescription()));
        }
        Set<String> relays = new LinkedHashSet<>();
        wallet.getRelays().values().forEach(set -> set.stream().map(Relay::getUri).forEach(relays::add));
        relays.forEach(uri -> tags.add(GenericTag.of("relay", uri)));
        wallet.getMints().forEach(mint -> tags.add(GenericTag.of("mint", mint.getUrl())));

        ArrayNode content = JSON.createArrayNode();
        content.addArray().add("balance").add(String.valueOf(wallet.getBalance())).add(units.get(0));
        if (wallet.getPrivateKey() != null) {
            content.addArray().add("privkey").add(wallet.getPrivateKey());
        }
        setEvent(Kind.WALLET.getValue(), tags, encryptToSelf(content));
        return this;
    }

    public NIP60 createTokenEvent(CashuToken token, CashuWallet wallet) {
        ObjectNode content = JSON.createObjectNode();
        CashuMint mint = token.getMint();
        content.put("mint", mint != null ? mint.getUrl() : null);
        ArrayNode proofs = content.putArray("proofs");
        token.getProofs().forEach(proof -> proofs.add(JSON.valueToTree(proof)));
        if (token.getDestroyed() != null && !token.getDestroyed().isEmpty()) {
            ArrayNode destroyed = content.putArray("del");
            token.getDestroyed().forEach(destroyed::add);
        }
        setEvent(Kind.WALLET_UNSPENT_PROOF.getValue(), walletAddress(wallet), encryptToSelf(content));
        return this;
    }

    public NIP60 createSpendingHistoryEvent(SpendingHistory spendingHistory, CashuWallet wallet) {
        ArrayNode content = JSON.createArrayNode();
        content.addArray().add("direction").add(spendingHistory.getDirection().getValue());
        if (spendingHistory.getAmount() != null) {
            content.addArray().add("amount").add(String.valueOf(spendingHistory.getAmount().getAmount()));
            if (spendingHistory.getAmount().getUnit() != null) {
                content.addArray().add("unit").add(spendingHistory.getAmount().getUnit());
            }
        }
        if (spendingHistory.getEventTags() != null) {
            for (EventTag tag : spendingHistory.getEventTags()) {
                content.addArray().add("e").add(tag.getIdEvent())
                        .add(tag.getRecommendedRelayUrl() != null ? tag.getRecommendedRelayUrl() : "")
                        .add(tag.getMarker() != null ? tag.getMarker().getValue() : "");
            }
        }
        setEvent(Kind.WALLET_TX_HISTORY.getValue(), walletAddress(wallet), encryptToSelf(content));
        return this;
    }

    /** The "a" tag "37375:pubkey:walletId"; none without a wallet. */
    private List<BaseTag> walletAddress(CashuWallet wallet) {
        List<BaseTag> tags = new ArrayList<>();
        if (wallet != null && wallet.getId() != null) {
            tags.add(new AddressTag(Kind.WALLET.getValue(), getIdentity().getPublicKey(), new IdentifierTag(wallet.getId())));
        }
        return tags;
    }

    private String encryptToSelf(JsonNode content) {
        try {
            return NIP44.encrypt(getIdentity(), JSON.writeValueAsString(content), getIdentity().getPublicKey());
        } catch (JsonProcessingException e) {
            throw new EventEncodingException("Cannot encode the event content", e);
        }
    }
}
