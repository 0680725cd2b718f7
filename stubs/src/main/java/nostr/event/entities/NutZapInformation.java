/*
 * Stand-in for the Nostr library's NutZapInformation: what a NIP-61 nutzap informational event
 * says (relays, mints and their units, the P2PK public key).
 */
package nostr.event.entities;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import nostr.base.Relay;

@Getter
@ToString
public class NutZapInformation {
    private final List<Relay> relays = new ArrayList<>();
    private final List<CashuMint> mints = new ArrayList<>();
    @Setter
    private String p2pkPubkey;
}
