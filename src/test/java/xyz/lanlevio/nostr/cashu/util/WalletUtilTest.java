/*
 * Tests WalletUtil's proof selection and pending-token handling, partly against the configured
 * mint. mintTen funds the shared wallet with 10 sat, which arrive as proofs of 8 and 2, and
 * swapOperation builds the swap used when a selection must be split. The tests cover the exact
 * subset search, how extracting an amount moves the source token into the pending map, and how
 * restoring brings back only proofs the mint still reports as unspent.
 */
package xyz.lanlevio.nostr.cashu.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import nostr.event.entities.CashuProof;
import nostr.event.entities.CashuToken;
import nostr.event.entities.CashuWallet;
import nostr.id.Identity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteRequest;
import xyz.lanlevio.nostr.cashu.StandIns;
import xyz.lanlevio.nostr.cashu.operation.MintOperation;
import xyz.lanlevio.nostr.cashu.operation.SwapOperation;
import xyz.lanlevio.nostr.cashu.operation.TokenStateOperation;
import xyz.lanlevio.nostr.cashu.services.impl.DefaultSplitService;
import xyz.lanlevio.nostr.cashu.wallet.service.impl.DefaultMintingService;
import xyz.lanlevio.nostr.cashu.wallet.service.impl.DefaultSwappingService;

class WalletUtilTest {

    private static final String MINT = StandIns.MINT_URL;

    private final CashuWallet wallet = new CashuWallet();
    private final WalletUtil<Secret> walletUtil = new WalletUtil<>(wallet, "sat", MINT, Identity.generateRandomIdentity(),
            new DefaultSplitService(), StandIns.options());

    /**
     * Only the amount and secret are set, which is all the subset search reads.
     */
    private static CashuProof proof(int amount) {
        CashuProof proof = new CashuProof();
        proof.setAmount(amount);
        proof.setSecret("secret-" + amount);
        return proof;
    }

    /**
     * The quote for 10 is requested and passed to mint, which stores the proofs in this wallet
     * through walletUtil. The first token is returned so that tests can compare against it.
     */
    private CashuToken mintTen() {
        MintOperation<Secret> mint = new MintOperation<>(PaymentMethod.BOLT11, MINT, "sat");
        PostMintQuoteRequest request = new PostMintQuoteRequest();
        request.setAmount(10);
        request.setUnit("sat");
        mint.mint(10, mint.quote(request), walletUtil, null, null);
        return wallet.getTokens().iterator().next();
    }

    private SwapOperation<Secret> swapOperation() {
        SwapOperation<Secret> swap = new SwapOperation<>(PaymentMethod.BOLT11, MINT, "sat",
                new DefaultMintingService<>(PaymentMethod.BOLT11, MINT), new DefaultSwappingService<>(PaymentMethod.BOLT11, MINT));
        swap.setOptions(StandIns.options());
        return swap;
    }

    private static Set<Integer> amounts(List<CashuToken> tokens) {
        return tokens.stream().flatMap(t -> t.getProofs().stream()).map(CashuProof::getAmount).collect(Collectors.toSet());
    }

    @Test
    void subsetSearchFindsProofsAddingUpExactlyOrNothing() {
        List<CashuProof> proofs = List.of(proof(8), proof(4), proof(2), proof(1));

        // 7 is made as 4 + 2 + 1. 16 exceeds the total of 15, so the search returns null rather
        // than a partial set.
        assertEquals(Set.of(4, 2, 1), WalletUtil.findProofsSubsetForTotalAmount(proofs, 7).stream()
                .map(CashuProof::getAmount).collect(Collectors.toSet()));
        assertNull(WalletUtil.findProofsSubsetForTotalAmount(proofs, 16));
    }

    @Test
    void restoreReturnsTheUnspentProofsAndKeepsTheChange() {
        mintTen();

        // Asking for 8 takes the 8 proof. The original token is held as pending, and the leftover
        // 2 is swapped at the mint and kept as a new change token.
        List<CashuProof> spent = walletUtil.extractProofsFromTokens(8, swapOperation());

        assertEquals(List.of(8), spent.stream().map(CashuProof::getAmount).collect(Collectors.toList()));
        assertEquals(Set.of(2), amounts(List.copyOf(wallet.getTokens())));
        // Restoring checks the pending token's proofs at the mint. The 8 was never sent, so it is
        // still unspent and returns; the old 2 was used up by the swap.
        walletUtil.restorePendingTokens("sat");
        // The leftover 2 was swapped into change at the mint: the change stays, the old 2 does not.
        assertEquals(10, wallet.getBalance());
        assertEquals(Set.of(8, 2), amounts(List.copyOf(wallet.getTokens())));
        // The secrets of all proofs held after the restore must come back UNSPENT, one state per
        // proof.
        List<Secret> held = wallet.getTokens().stream().flatMap(t -> t.getProofs().stream())
                .map(proof -> TokenUtil.<Secret>toCashuProof(proof).getSecret()).collect(Collectors.toList());
        assertEquals(List.of("UNSPENT", "UNSPENT"), new TokenStateOperation(PaymentMethod.BOLT11, MINT).check(held).getStates().stream()
                .map(PostCheckStateResponse.ProofState::getState).collect(Collectors.toList()));
    }

    @Test
    void withoutAMintUrlTokensOfEveryKeysetAreTaken() {
        // The token has no mint and no keyset id, yet a MintUtil built with only a unit still
        // selects it to cover 5.
        CashuToken token = new CashuToken();
        token.getProofs().add(proof(8));
        wallet.addToken(token);

        WalletUtil<Secret> anyKeyset = new WalletUtil<>(wallet, new MintUtil("sat"), Identity.generateRandomIdentity(), new DefaultSplitService());

        assertEquals(List.of(token), anyKeyset.getTokensFromWallet(5));
    }

    @Test
    void proofsMatchingTheAmountExactlyLeaveNothingToSwap() {
        // 10 is exactly 8 + 2, so both proofs are spent without a swap, the whole original token
        // goes to pending under sat, and the balance drops to 0.
        CashuToken original = mintTen();

        List<CashuProof> spent = walletUtil.extractProofsFromTokens(10, swapOperation());

        assertEquals(Set.of(8, 2), spent.stream().map(CashuProof::getAmount).collect(Collectors.toSet()));
        assertEquals(List.of(original), walletUtil.getPendingTokens().get("sat"));
        assertEquals(0, wallet.getBalance());
    }
}
