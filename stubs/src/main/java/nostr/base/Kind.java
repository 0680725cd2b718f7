/*
 * Stand-in for the Nostr library's Kind: the event kinds the SDK reads and writes
 * (NIP-09, NIP-60, NIP-61, NIP-65).
 */
package nostr.base;

import lombok.Getter;

@Getter
public enum Kind {
    DELETION(5),
    WALLET_UNSPENT_PROOF(7375),
    WALLET_TX_HISTORY(7376),
    NUTZAP(9321),
    RELAY_LIST_METADATA(10002),
    NUTZAP_INFORMATIONAL(10019),
    WALLET(37375);

    private final int value;

    Kind(int value) {
        this.value = value;
    }

    /** The kind with this number; throws IllegalArgumentException for a kind not listed here. */
    public static Kind valueOf(int value) {
        for (Kind kind : values()) {
            if (kind.value == value) {
                return kind;
            }
        }
        throw new IllegalArgumentException("Unknown kind: " + value);
    }
}
