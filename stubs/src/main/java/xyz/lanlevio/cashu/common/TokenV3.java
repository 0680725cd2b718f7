/*
 * Stand-in for the Cashu library's TokenV3: a token as a unit and, per mint, a set of proofs.
 */
package xyz.lanlevio.cashu.common;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TokenV3<T extends Secret> {

    private String unit;
    private Set<MintProof<T>> mintProofs = new LinkedHashSet<>();

    public void addMintProof(MintProof<T> mintProof) {
        mintProofs.add(mintProof);
    }

    /** The proofs of one mint. */
    @Getter
    @Setter
    @ToString
    public static class MintProof<T extends Secret> {

        private String mint;
        private Set<Proof<T>> proofs = new HashSet<>();

        public void addProof(Proof<T> proof) {
            proofs.add(proof);
        }
    }
}
