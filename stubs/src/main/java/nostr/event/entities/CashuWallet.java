/*
 * Stand-in for the Nostr library's CashuWallet: a NIP-60 wallet (id, name, description, private
 * key, mints, relays per unit) and the tokens it holds. Its balance is the sum of its tokens.
 */
package nostr.event.entities;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import nostr.base.Relay;

@Getter
@ToString
public class CashuWallet {

    /** The wallet's "d" tag; a new wallet gets a random one. */
    @Setter
    private String id = UUID.randomUUID().toString();
    @Setter
    private String name;
    @Setter
    private String description;
    /** The wallet's own private key (hex), kept in the encrypted content of its event. */
    @Setter
    @ToString.Exclude
    private String privateKey;
    private final Set<CashuMint> mints = new LinkedHashSet<>();
    private final Map<String, Set<Relay>> relays = new LinkedHashMap<>();
    private final Set<CashuToken> tokens = new LinkedHashSet<>();

    /** The relays for a unit; empty when it has none. */
    public Set<Relay> getRelays(String unit) {
        return relays.getOrDefault(unit, new LinkedHashSet<>());
    }

    public void addRelay(String unit, Relay relay) {
        relays.computeIfAbsent(unit, key -> new LinkedHashSet<>()).add(relay);
    }

    public void addToken(CashuToken token) {
        tokens.add(token);
    }

    public void removeToken(CashuToken token) {
        tokens.remove(token);
    }

    /** The sum of the amounts of the tokens held. */
    public Integer getBalance() {
        return tokens.stream().mapToInt(CashuToken::calculateAmount).sum();
    }

    /**
     * The balance is not stored: it is always the sum of the tokens held, so a balance read from a
     * wallet event cannot be set.
     */
    public void setBalance(Integer balance) {
        throw new UnsupportedOperationException("The balance is the sum of the wallet's tokens");
    }
}
