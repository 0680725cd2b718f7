/*
 * Tests TokenUtil's conversions between the wallet's CashuToken and CashuProof entities and the
 * TokenV3 and Proof types. It also covers the amount, containment and comparison helpers and the
 * choice of which proof to split. Proofs are built locally with a fixed keyset id, a fixed C value
 * and a secret derived from the amount, so no mint is contacted.
 */
package xyz.lanlevio.nostr.cashu.util;

import java.util.List;
import java.util.Set;

import nostr.event.entities.CashuMint;
import nostr.event.entities.CashuProof;
import nostr.event.entities.CashuToken;
import nostr.event.entities.CashuWallet;
import nostr.id.Identity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.TokenV3;
import xyz.lanlevio.nostr.cashu.services.impl.DefaultSplitService;

class TokenUtilTest {

    private static final String POINT = "0279be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798";
    private static final String MINT = "http://127.0.0.1:3338";

    private final MintUtil mintUtil = new MintUtil("sat", MINT, "009a1f293253e41e", List.of(1, 2, 4, 8));
    private final CashuWallet wallet = new CashuWallet();
    private final Identity identity = Identity.generateRandomIdentity();
    private final TokenUtil<Secret> tokenUtil = new TokenUtil<>(wallet, mintUtil, identity, new DefaultSplitService(),
            new WalletUtil<>(wallet, mintUtil, identity, new DefaultSplitService()));

    /**
     * The secret is the amount written as 64 hex digits; for 8 that is 63 zeros followed by 8.
     * Proofs of equal amounts therefore compare equal, and proofs of different amounts do not.
     */
    private static CashuProof proof(int amount) {
        CashuProof proof = new CashuProof();
        proof.setId("009a1f293253e41e");
        proof.setAmount(amount);
        proof.setSecret(String.format("%064x", amount));
        proof.setC(POINT);
        return proof;
    }

    @Test
    void walletTokensAndCashuTokensConvertBothWays() {
        CashuToken token = new CashuToken();
        token.setMint(new CashuMint(MINT));
        CashuProof signed = proof(2);
        // A witness on one proof checks that it survives the round trip back to CashuToken.
        signed.setWitness("{\"signatures\":[\"aa\",\"bb\"]}");
        token.setProofs(List.of(proof(8), signed));

        TokenV3<Secret> tokenV3 = TokenUtil.toTokenV3(token, "sat");
        Proof<Secret> eight = TokenUtil.toCashuProof(proof(8));

        // 8 + 2 = 10.
        assertEquals(10, tokenUtil.getAmount(tokenV3));
        assertEquals(List.of(token), TokenUtil.toCashuTokens(tokenV3));
        assertTrue(tokenUtil.contains(tokenV3, eight));
        assertTrue(tokenUtil.compare(eight, proof(8)));
        assertFalse(tokenUtil.compare(eight, proof(2)));
        assertTrue(tokenUtil.compare(tokenV3, Set.of(token)));
        // Two copies of the same 8 proof yield an amount of 8, not 16, and the token's mint is
        // taken from mintUtil.
        TokenV3<Secret> created = tokenUtil.create(List.of(eight, eight));
        assertEquals(MINT, created.getMintProofs().iterator().next().getMint());
        assertEquals(8, tokenUtil.getAmount(created));
    }

    @Test
    void theProofToSplitIsTheSmallestLargerThanTheAmount() {
        CashuToken token = new CashuToken();
        // The proofs 4, 5, 16 and 8 are unsorted. For 5 the pick is 8: the proof equal to the
        // amount is passed over, and the smallest strictly larger one is taken. For 16 no proof is
        // larger, so IllegalStateException is thrown.
        token.setProofs(List.of(proof(4), proof(5), proof(16), proof(8)));

        assertEquals(8, TokenUtil.getProofToSplit(List.of(token), 5).getAmount());
        assertThrows(IllegalStateException.class, () -> TokenUtil.getProofToSplit(List.of(token), 16));
    }
}
