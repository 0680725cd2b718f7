/*
 * Runs minting, swapping and melting against the mint at StandIns.MINT_URL and checks each job end
 * to end. It checks the proofs that land in the wallet, their state as the mint reports it, and
 * the token, deletion and spending-history events left on the relay. Each test builds its wallet
 * through one WalletUtil that ties together the wallet, the unit "sat", the mint, a fresh identity
 * and the relay options. The operations and the later NostrEventService reads therefore see the
 * same wallet and author. Proof states are read through TokenStateOperation, from the mint itself.
 */
package xyz.lanlevio.nostr.cashu.operation;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nostr.event.entities.CashuProof;
import nostr.event.entities.CashuToken;
import nostr.event.entities.CashuWallet;
import nostr.event.entities.SpendingHistory;
import nostr.event.impl.GenericEvent;
import nostr.id.Identity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.nostr.cashu.StandIns;
import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.services.impl.DefaultSplitService;
import xyz.lanlevio.nostr.cashu.services.impl.NostrEventService;
import xyz.lanlevio.nostr.cashu.util.TokenUtil;
import xyz.lanlevio.nostr.cashu.util.WalletUtil;
import xyz.lanlevio.nostr.cashu.wallet.service.MintException;
import xyz.lanlevio.nostr.cashu.wallet.service.MintingService;
import xyz.lanlevio.nostr.cashu.wallet.service.impl.DefaultMintingService;
import xyz.lanlevio.nostr.cashu.wallet.service.impl.DefaultSwappingService;

class CashuJobsTest {

    private static final String MINT = StandIns.MINT_URL;

    /**
     * Under JUnit's default per-method lifecycle each test gets its own identity, so relay queries
     * by its public key see only that test's events.
     */
    private final Identity identity = Identity.generateRandomIdentity();
    private final CashuWallet wallet = new CashuWallet();
    private final NostrCashuOptions options = StandIns.options();
    private final WalletUtil<Secret> walletUtil = new WalletUtil<>(wallet, "sat", MINT, identity, new DefaultSplitService(), options);

    /**
     * Quotes the amount and mints it in one step, returning the operation so tests can read the
     * proofs it produced.
     */
    private MintOperation<Secret> mint(int amount) {
        MintOperation<Secret> mintOperation = new MintOperation<>(PaymentMethod.BOLT11, MINT, "sat");
        return mintOperation.mint(amount, quote(mintOperation, amount), walletUtil, null, null);
    }

    private static PostMintQuoteResponse quote(MintOperation<Secret> mintOperation, int amount) {
        PostMintQuoteRequest request = new PostMintQuoteRequest();
        request.setAmount(amount);
        request.setUnit("sat");
        return mintOperation.quote(request);
    }

    /**
     * A swap wired with the default minting and swapping services and the test's relay options,
     * for tests that need a real swap.
     */
    private SwapOperation<Secret> swapOperation() {
        SwapOperation<Secret> swap = new SwapOperation<>(PaymentMethod.BOLT11, MINT, "sat",
                new DefaultMintingService<>(PaymentMethod.BOLT11, MINT), new DefaultSwappingService<>(PaymentMethod.BOLT11, MINT));
        swap.setOptions(options);
        return swap;
    }

    private static List<String> states(List<Secret> secrets) {
        // Turns each state in the mint's reply into its string, such as "UNSPENT" or "SPENT"; the
        // asserts compare these lists in order.
        PostCheckStateResponse response = new TokenStateOperation(PaymentMethod.BOLT11, MINT).check(secrets);
        return response.getStates().stream().map(PostCheckStateResponse.ProofState::getState).collect(Collectors.toList());
    }

    @Test
    void mintingPutsValidProofsInTheWalletAndPublishesTokenAndHistory() {
        List<Proof<Secret>> proofs = mint(13).getProofs();

        // 13 over powers of two splits into 8, 4 and 1, one proof each, largest first.
        assertEquals(List.of(8, 4, 1), proofs.stream().map(Proof::getAmount).collect(Collectors.toList()));
        assertEquals(13, wallet.getBalance());
        assertEquals(List.of("UNSPENT", "UNSPENT", "UNSPENT"), states(proofs.stream().map(Proof::getSecret).collect(Collectors.toList())));
        NostrEventService<Secret> events = new NostrEventService<>(wallet, identity, options);
        List<GenericEvent> tokenEvents = events.fetchTokenEvents(List.of(identity.getPublicKey()), options.relayUris());
        assertEquals(1, tokenEvents.size());
        // The single token event parses back to the full 13.
        assertEquals(13, new TokenUtil<>(wallet, null, identity, null, walletUtil).getAmount(events.parseToken(tokenEvents.get(0), "sat")));
        // Minting also leaves one RECEIVED spending-history event.
        assertEquals(1, events.fetchSpendingHistoryEvents(List.of(identity.getPublicKey()), SpendingHistory.Direction.RECEIVED).size());
    }

    @Test
    void swapSpendsTheInputAndReturnsNewProofsOfTheSameTotal() {
        // 12 mints as 8 and 4, largest first, so the input is the 8 proof.
        Proof<Secret> input = mint(12).getProofs().get(0);
        List<Proof<Secret>> inputs = List.of(input);

        // The new proofs are the mint's swap signatures, unblinded: a swap mints nothing.
        MintingService<Secret> noMinting = (MintingService<Secret>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MintingService.class}, (proxy, method, args) -> {
                    // Any call on this minting service fails the test, so the swap has to get its
                    // proofs without minting.
                    throw new AssertionError("a swap mints nothing");
                });
        SwapOperation<Secret> swap = new SwapOperation<>(PaymentMethod.BOLT11, MINT, "sat", noMinting,
                new DefaultSwappingService<>(PaymentMethod.BOLT11, MINT));
        swap.setOptions(options);

        // The asserts below expect this single input of 8 to come back as one proof worth 8.
        List<Proof<Secret>> swapped = List.copyOf(swap.swap(new PostSwapRequest<>(inputs, WalletUtil.createBlindMessageEntities(inputs)))
                .getToken().getMintProofs().iterator().next().getProofs());

        assertEquals(8, swapped.stream().mapToInt(Proof::getAmount).sum());
        // The input is now spent at the mint.
        assertEquals(List.of("SPENT"), states(List.of(input.getSecret())));
        // Each new proof is valid at the mint: swapping it again spends it.
        swapOperation().swap(new PostSwapRequest<>(swapped, WalletUtil.createBlindMessageEntities(swapped)));
        // A single SPENT entry also shows that the swap returned exactly one proof.
        assertEquals(List.of("SPENT"), states(swapped.stream().map(Proof::getSecret).collect(Collectors.toList())));
    }

    @Test
    void meltSpendsTheAmountAndRollsTheRestOverAsChange() {
        // 10 mints as an 8 and a 2.
        List<Proof<Secret>> minted = mint(10).getProofs();
        // The token from this mint is kept before the melt changes the wallet, so its relay event
        // can be looked up afterwards.
        CashuToken spentToken = wallet.getTokens().iterator().next();
        MeltOperation<Secret> meltOperation = new MeltOperation<>(PaymentMethod.BOLT11, MINT);
        PostMeltQuoteRequest request = new PostMeltQuoteRequest();
        request.setRequest("lnbc80n1pstandin");
        request.setUnit("sat");
        PostMeltQuoteResponse quote = meltOperation.quote(request);

        // Per the asserts below, the melt spends both minted proofs, reports the 8 as its proofs
        // and leaves 2 in the wallet as change.
        meltOperation.melt(quote, swapOperation(), walletUtil);

        assertTrue(meltOperation.getResponse().isPaid());
        assertEquals(List.of(8), meltOperation.getProofs().stream().map(CashuProof::getAmount).collect(Collectors.toList()));
        assertEquals(List.of("SPENT", "SPENT"), states(minted.stream().map(Proof::getSecret).collect(Collectors.toList())));
        assertEquals(2, wallet.getBalance());
        NostrEventService<Secret> events = new NostrEventService<>(wallet, identity, options);
        // The original token's event is gone from the relay, and in its place there is one
        // deletion event and one SENT history event.
        assertEquals(null, events.findTokenEvent(spentToken, "sat"));
        assertEquals(1, events.fetchDeletionEvents(List.of(identity.getPublicKey())).size());
        assertEquals(1, events.fetchSpendingHistoryEvents(List.of(identity.getPublicKey()), SpendingHistory.Direction.SENT).size());
    }

    @Test
    void meltThatNeedsASplitKeepsTheRestInTheWalletAndOnTheRelay() {
        // 13 mints as 8, 4 and 1.
        mint(13);
        MeltOperation<Secret> meltOperation = new MeltOperation<>(PaymentMethod.BOLT11, MINT);
        PostMeltQuoteRequest request = new PostMeltQuoteRequest();
        request.setRequest("lnbc30n1pstandin");
        request.setUnit("sat");

        meltOperation.melt(meltOperation.quote(request), swapOperation(), walletUtil);

        // The balance drops from 13 to 10, and the proofs the melt reports are all spent at the
        // mint.
        assertEquals(10, wallet.getBalance());
        assertEquals(List.of("SPENT", "SPENT", "SPENT"), states(meltOperation.getProofs().stream()
                .map(proof -> TokenUtil.<Secret>toCashuProof(proof).getSecret()).collect(Collectors.toList())));
        NostrEventService<Secret> events = new NostrEventService<>(wallet, identity, options);
        TokenUtil<Secret> tokenUtil = new TokenUtil<>(wallet, null, identity, null, walletUtil);
        // The relay agrees with the wallet: the remaining token events parse to amounts summing to
        // 10.
        assertEquals(10, events.fetchTokenEvents(List.of(identity.getPublicKey()), options.relayUris()).stream()
                .mapToInt(event -> tokenUtil.getAmount(events.parseToken(event, "sat"))).sum());
    }

    @Test
    void meltFromAnEmptyWalletIsRefused() {
        MeltOperation<Secret> meltOperation = new MeltOperation<>(PaymentMethod.BOLT11, MINT);
        PostMeltQuoteRequest request = new PostMeltQuoteRequest();
        request.setRequest("lnbc50n1pstandin");
        // No unit is set on this request, and nothing has been minted into this wallet.
        PostMeltQuoteResponse quote = meltOperation.quote(request);

        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> meltOperation.melt(quote, swapOperation(), walletUtil));
        assertEquals("Not enough tokens to spend", ex.getMessage());
    }

    @Test
    void mintingMoreThanTheQuoteIsRefusedAndAddsNothing() {
        MintOperation<Secret> mintOperation = new MintOperation<>(PaymentMethod.BOLT11, MINT, "sat");
        PostMintQuoteResponse quote = quote(mintOperation, 13);

        // Asking for 20 against a quote for 13 throws MintException, and the wallet keeps no
        // balance and no tokens.
        assertThrows(MintException.class, () -> mintOperation.mint(20, quote, walletUtil, null, null));
        assertEquals(0, wallet.getBalance());
        assertTrue(wallet.getTokens().isEmpty());
    }
}
