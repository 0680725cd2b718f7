/*
 * Exercises sending and receiving nutzaps end to end against the mint and relay set in StandIns.
 * One helper wires a NutZapService to a swap operation for the same mint and unit, and another
 * funds a fresh wallet with 13 sat through a mint quote. The first test has Bob publish his nutzap
 * information and Alice zap him 5 sat. It then checks both balances, the proof tag on the
 * published nutzap, Bob's token event and a received spending-history event. The other tests check
 * that a refused amount, or a zap that fails after its swap, leaves all 13 sat with Alice and
 * unspent at the mint.
 */
package xyz.lanlevio.nostr.cashu.services.impl;

import java.util.List;
import java.util.stream.Collectors;

import nostr.base.Kind;
import nostr.base.PublicKey;
import nostr.base.Relay;
import nostr.event.entities.Amount;
import nostr.event.entities.CashuMint;
import nostr.event.entities.CashuWallet;
import nostr.event.entities.NutZapInformation;
import nostr.event.entities.SpendingHistory;
import nostr.event.impl.GenericEvent;
import nostr.id.Identity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteRequest;
import xyz.lanlevio.nostr.cashu.StandIns;
import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.operation.MintOperation;
import xyz.lanlevio.nostr.cashu.operation.TokenStateOperation;
import xyz.lanlevio.nostr.cashu.operation.SwapOperation;
import xyz.lanlevio.nostr.cashu.util.MintUtil;
import xyz.lanlevio.nostr.cashu.util.TokenUtil;
import xyz.lanlevio.nostr.cashu.wallet.service.impl.DefaultMintingService;
import xyz.lanlevio.nostr.cashu.wallet.service.impl.DefaultSwappingService;

class NutZapServiceTest {

    private static final String MINT = StandIns.MINT_URL;

    private final NostrCashuOptions options = StandIns.options();
    private final MintUtil mintUtil = new MintUtil("sat", MINT);

    /**
     * Builds a service over the given wallet and identity and attaches a swap operation for the
     * same mint and unit, configured with the shared options, so that send can split proofs at the
     * mint.
     */
    private NutZapService<Secret> nutZapService(CashuWallet wallet, Identity identity) {
        NutZapService<Secret> service = new NutZapService<>(wallet, mintUtil, identity, options);
        SwapOperation<Secret> swap = new SwapOperation<>(PaymentMethod.BOLT11, MINT, "sat",
                new DefaultMintingService<>(PaymentMethod.BOLT11, MINT), new DefaultSwappingService<>(PaymentMethod.BOLT11, MINT));
        swap.setOptions(options);
        service.setSwapOperation(swap);
        return service;
    }

    /**
     * Funds a new wallet with 13 sat. The quote is requested first and passed to mint, which
     * stores the proofs through the service's own WalletUtil so they land in that service's
     * wallet. With 13 held, the tests can send 5 and keep 8, or ask for 14 and exceed the balance
     * by exactly one.
     */
    private NutZapService<Secret> walletWithThirteen(Identity identity) {
        NutZapService<Secret> service = nutZapService(new CashuWallet(), identity);
        MintOperation<Secret> mint = new MintOperation<>(PaymentMethod.BOLT11, MINT, "sat");
        PostMintQuoteRequest request = new PostMintQuoteRequest();
        request.setAmount(13);
        request.setUnit("sat");
        mint.mint(13, mint.quote(request), service.getWalletUtil(), null, null);
        return service;
    }

    @Test
    void aNutzapSentByAliceIsReceivedByBob() {
        Identity bob = Identity.generateRandomIdentity();
        CashuWallet bobWallet = new CashuWallet();
        NutZapService<Secret> bobService = nutZapService(bobWallet, bob);
        NutZapInformation information = new NutZapInformation();
        information.getRelays().add(new Relay(StandIns.RELAY_URL));
        information.getMints().add(new CashuMint(MINT, List.of("sat")));
        // Bob's wallet takes nutzaps under a locking key of its own, not under his Nostr key.
        information.setP2pkPubkey(Identity.generateRandomIdentity().getPublicKey().toString());
        // Published before Alice sends, because send reads the recipient's mints and units from
        // this event; the third test shows it failing when they do not fit.
        bobService.getNostrEventService().publishNutzapInformationalEvent(information);
        NutZapService<Secret> alice = walletWithThirteen(Identity.generateRandomIdentity());

        alice.send(bob.getPublicKey(), new Amount(5, "sat"));

        // 13 minted minus 5 sent leaves 8.
        assertEquals(8, alice.getWallet().getBalance());
        NostrEventService<Secret> aliceEvents = alice.getNostrEventService();
        // Nutzap events are fetched by author, so Alice's own key finds the one she sent; exactly
        // one must exist, and it must carry a proof tag.
        List<GenericEvent> nutzaps = aliceEvents.fetchEvents(List.of(Kind.NUTZAP), List.of(alice.getIdentity().getPublicKey()));
        assertEquals(1, nutzaps.size());
        assertTrue(nutzaps.get(0).getTags().stream().anyMatch(tag -> tag.getCode().equals("proof")));

        // Bob pulls the nutzap from the relay into his wallet.
        bobService.receive();

        assertEquals(5, bobWallet.getBalance());
        NostrEventService<Secret> bobEvents = bobService.getNostrEventService();
        // Sums the proof amounts of the first mint entry in each of Bob's token events and takes
        // the largest, so the check passes if any one event holds the full 5. If no event is
        // found, orElse gives 0 and the assertion fails.
        assertEquals(5, bobEvents.fetchTokenEvents(List.of(bob.getPublicKey()), options.relayUris()).stream()
                .mapToInt(event -> bobEvents.parseToken(event, "sat").getMintProofs().iterator().next().getProofs().stream()
                        .mapToInt(xyz.lanlevio.cashu.common.Proof::getAmount).sum())
                .max().orElse(0));
        assertTrue(!bobEvents.fetchSpendingHistoryEvents(List.of(bob.getPublicKey()), SpendingHistory.Direction.RECEIVED).isEmpty());
    }

    @Test
    void aZeroOrUncoveredAmountIsRefused() {
        NutZapService<Secret> alice = walletWithThirteen(Identity.generateRandomIdentity());
        PublicKey bob = Identity.generateRandomIdentity().getPublicKey();

        // Zero is refused as an argument error, while 14, one more than the 13 held, is refused as
        // a state error; each exception message is checked exactly.
        assertEquals("Amount must be greater than 0",
                assertThrows(IllegalArgumentException.class, () -> alice.send(bob, new Amount(0, "sat"))).getMessage());
        assertEquals("Insufficient balance",
                assertThrows(IllegalStateException.class, () -> alice.send(bob, new Amount(14, "sat"))).getMessage());
        // Neither refusal may change the wallet, so all 13 sat remain.
        assertEquals(13, alice.getWallet().getBalance());
    }

    @Test
    void aNutzapThatFailsAfterTheSwapKeepsItsValueInTheWallet() {
        Identity bob = Identity.generateRandomIdentity();
        // Bob lists this mint only with a usd unit, so a sat zap has nothing to match, and send is
        // expected to throw IndexOutOfBoundsException after its swap has already run.
        NutZapInformation usdOnly = new NutZapInformation();
        usdOnly.getRelays().add(new Relay(StandIns.RELAY_URL));
        usdOnly.getMints().add(new CashuMint(MINT, List.of("usd")));
        usdOnly.setP2pkPubkey(bob.getPublicKey().toString());
        nutZapService(new CashuWallet(), bob).getNostrEventService().publishNutzapInformationalEvent(usdOnly);
        NutZapService<Secret> alice = walletWithThirteen(Identity.generateRandomIdentity());

        assertThrows(IndexOutOfBoundsException.class, () -> alice.send(bob.getPublicKey(), new Amount(5, "sat")));

        // The value must survive the failure: the balance stays at 13 and the mint reports every
        // proof the wallet holds as UNSPENT. This shows the proofs produced by the swap were
        // stored, not dropped.
        assertEquals(13, alice.getWallet().getBalance());
        // The wallet's proofs are converted with toCashuProof so that their secrets can be sent to
        // the mint's state check.
        List<Secret> held = alice.getWallet().getTokens().stream().flatMap(token -> token.getProofs().stream())
                .map(proof -> TokenUtil.<Secret>toCashuProof(proof).getSecret()).collect(Collectors.toList());
        assertTrue(new TokenStateOperation(PaymentMethod.BOLT11, MINT).check(held).getStates().stream()
                .allMatch(state -> state.getState().equals("UNSPENT")));
    }
}
