/*
 * Stand-in for the Nostr library's CashuToken: the proofs of one mint held in a NIP-60 token event,
 * and the ids of the token events it replaces ("del"). Two tokens are equal when they hold the same
 * mint and the same proofs, in any order.
 */
package nostr.event.entities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
public class CashuToken {

    @Setter
    private CashuMint mint;
    @Setter
    private List<CashuProof> proofs = new ArrayList<>();
    private final List<String> destroyed = new ArrayList<>();

    /** The sum of the proofs' amounts. */
    public int calculateAmount() {
        return proofs.stream().mapToInt(proof -> proof.getAmount() != null ? proof.getAmount() : 0).sum();
    }

    public void addDestroyed(String eventId) {
        destroyed.add(eventId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CashuToken other)) {
            return false;
        }
        return Objects.equals(mint, other.mint) && new HashSet<>(proofs).equals(new HashSet<>(other.proofs));
    }

    @Override
    public int hashCode() {
        return Objects.hash(mint, new HashSet<>(proofs));
    }
}
