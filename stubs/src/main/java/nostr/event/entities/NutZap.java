/*
 * Stand-in for the Nostr library's NutZap: a NIP-61 nutzap (recipient, proofs, mint, zapped event).
 */
package nostr.event.entities;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import nostr.base.PublicKey;
import nostr.event.tag.EventTag;

@Data
public class NutZap {
    private PublicKey recipient;
    private List<CashuProof> proofs = new ArrayList<>();
    private CashuMint mint;
    private EventTag nutZappedEvent;
}
