/*
 * Exercises NostrEventService against the relay at StandIns.RELAY_URL. It covers publishing,
 * fetching, parsing and deleting token events, spending-history, relay-list and nutzap-information
 * events, the wallet-id checks, relay metrics and live subscriptions. Each test instance has a
 * fresh random identity and fetches filter by its public key, so events other tests leave on the
 * shared relay stay out of the counts. Subscription tests collect event ids from a callback and
 * poll through awaitSize. The last test drives NostrSubscription directly, with a client whose
 * second subscribe fails, to check the retry policy.
 */
package xyz.lanlevio.nostr.cashu.services.impl;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import nostr.base.Kind;
import nostr.base.Marker;
import nostr.base.Relay;
import nostr.event.entities.CashuMint;
import nostr.event.entities.CashuProof;
import nostr.event.entities.CashuToken;
import nostr.event.entities.CashuWallet;
import nostr.event.entities.NutZapInformation;
import nostr.event.entities.SpendingHistory;
import nostr.event.filter.AuthorFilter;
import nostr.event.filter.Filters;
import nostr.event.filter.KindFilter;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.AddressTag;
import nostr.event.tag.IdentifierTag;
import nostr.event.tag.ReferenceTag;
import nostr.id.Identity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.nostr.cashu.StandIns;
import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.relay.RelayHealthState;
import xyz.lanlevio.nostr.cashu.relay.RelayMetricsSnapshot;
import xyz.lanlevio.nostr.cashu.services.stream.NostrStreamingClient;
import xyz.lanlevio.nostr.cashu.services.stream.NostrSubscription;
import xyz.lanlevio.nostr.cashu.services.stream.SpringNostrStreamingClient;
import xyz.lanlevio.nostr.cashu.util.DefaultAsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.RetryPolicy;

class NostrEventServiceTest {

    /**
     * A fixed value used as the C of every proof these tests build.
     */
    private static final String POINT = "0279be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798";

    private final Identity identity = Identity.generateRandomIdentity();
    private final CashuWallet wallet = new CashuWallet();
    private final NostrCashuOptions options = StandIns.options();
    /**
     * Within one test instance, every call shares this service, wallet and identity.
     */
    private final NostrEventService<Secret> service = new NostrEventService<>(wallet, identity, options);

    /**
     * Builds a token at the mint URL with one proof per amount, all under one keyset id.
     */
    static CashuToken token(int... amounts) {
        CashuToken token = new CashuToken();
        token.setMint(new CashuMint(StandIns.MINT_URL));
        for (int amount : amounts) {
            CashuProof proof = new CashuProof();
            proof.setId("009a1f293253e41e");
            proof.setAmount(amount);
            // The secret is System.nanoTime() plus the amount, written as 64 zero-padded hex
            // digits, so secrets vary with the clock and the amount.
            proof.setSecret(String.format("%064x", System.nanoTime() + amount));
            proof.setC(POINT);
            token.getProofs().add(proof);
        }
        return token;
    }

    private List<GenericEvent> tokenEvents() {
        return service.fetchTokenEvents(List.of(identity.getPublicKey()), options.relayUris());
    }

    @Test
    void tokenEventsArePublishedFetchedParsedAndDeleted() {
        CashuToken token = token(8, 2);

        // Publishing returns the signed event, whose id the fetch must match.
        GenericEvent published = service.publishTokenEvent(token, options.relayUris());
        List<GenericEvent> fetched = tokenEvents();

        assertEquals(List.of(published.getId()), fetched.stream().map(GenericEvent::getId).collect(Collectors.toList()));
        Set<Integer> amounts = service.getToken(fetched.get(0), "sat").getMintProofs().iterator().next().getProofs().stream()
                .map(Proof::getAmount).collect(Collectors.toSet());
        assertEquals(Set.of(8, 2), amounts);
        // The content includes the mint URL.
        assertTrue(service.getContent(fetched.get(0)).contains(StandIns.MINT_URL));
        // The wallet id read back from the event must equal the wallet's own id.
        assertEquals(wallet.getId(), service.extractWalletId(fetched.get(0)));
        assertEquals(published.getId(), service.findTokenEvent(token, "sat").getId());

        // A SENT history event is recorded for the published token event.
        service.publishSpendingHistoryEvent(published, "sat", SpendingHistory.Direction.SENT);
        List<GenericEvent> sent = service.fetchSpendingHistoryEvents(List.of(identity.getPublicKey()), SpendingHistory.Direction.SENT);
        assertEquals(1, sent.size());
        // Its amount is the token's total, 8 + 2 = 10.
        assertEquals(10, service.parseSpendingHistory(sent.get(0), "sat").getAmount().getAmount());
        // Filtering by direction keeps the SENT event out of a RECEIVED query.
        assertTrue(service.fetchSpendingHistoryEvents(List.of(identity.getPublicKey()), SpendingHistory.Direction.RECEIVED).isEmpty());

        // Deletion finds the token's event and returns it.
        assertEquals(published.getId(), service.publishDeletionEvent(token, "sat").getId());
        assertTrue(tokenEvents().isEmpty());
        assertNull(service.findTokenEvent(token, "sat"));
        assertEquals(1, service.fetchDeletionEvents(List.of(identity.getPublicKey())).size());
        // With the event gone, a second deletion has nothing to find and throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> service.publishDeletionEvent(token, "sat"));
    }

    @Test
    void publishingRecordsHandshakeAndAckOnTheConfiguredRelay() {
        GenericEvent published = service.publishTokenEvent(token(4), options.relayUris());
        service.publishSpendingHistoryEvent(published, "sat", SpendingHistory.Direction.RECEIVED);

        RelayMetricsSnapshot snapshot = options.relayMetrics().get("local").snapshot();
        // Each of the two publishes recorded a successful handshake on the "local" relay, and one
        // ack success was recorded.
        assertEquals(2, snapshot.handshakeSuccesses());
        assertEquals(1, snapshot.ackSuccesses());
        // After these successes the relay reports HEALTHY.
        assertEquals(RelayHealthState.HEALTHY, snapshot.healthState());
    }

    @Test
    void walletIdIsOnlyTakenFromThisIdentitysWalletAddress() {
        GenericEvent published = service.publishTokenEvent(token(1), options.relayUris());
        // Same wallet with a different identity, so the event's author does not match this
        // service's key.
        NostrEventService<Secret> stranger = new NostrEventService<>(wallet, Identity.generateRandomIdentity(), options);
        // An a-tag whose kind is WALLET_UNSPENT_PROOF, under the right key, is not accepted as the
        // wallet address.
        AddressTag otherKind = new AddressTag(Kind.WALLET_UNSPENT_PROOF.getValue(), identity.getPublicKey(), new IdentifierTag("x"));

        assertEquals("Public key mismatch", assertThrows(IllegalStateException.class, () -> stranger.extractWalletId(published)).getMessage());
        // The message names the kind that was refused.
        assertEquals("Invalid kind: 7375", assertThrows(IllegalStateException.class,
                () -> service.extractWalletId(new GenericEvent(7375, List.of(otherKind), ""))).getMessage());
        assertEquals("Wallet ID not found", assertThrows(IllegalStateException.class,
                () -> service.extractWalletId(new GenericEvent(7375, List.of(), ""))).getMessage());
        // A token event published this way yields no unit.
        assertNull(service.extractUnit(published));
    }

    @Test
    void relayListIsPublishedWithItsMarkers() {
        Relay relay = new Relay(StandIns.RELAY_URL);

        // Each relay in the map is published with its marker.
        service.publishRelayListMetadataEvent(Map.of(relay, Marker.WRITE));

        List<GenericEvent> lists = service.fetchEvents(List.of(Kind.RELAY_LIST_METADATA), List.of(identity.getPublicKey()));
        assertEquals(1, lists.size());
        // The first tag of the fetched list is a ReferenceTag carrying the relay URI and its
        // marker.
        ReferenceTag tag = (ReferenceTag) lists.get(0).getTags().get(0);
        assertEquals(StandIns.RELAY_URL, tag.getUri().toString());
        assertEquals(Marker.WRITE, tag.getMarker());
        // The marker passed in ends up on the relay's tag.
        assertEquals(Marker.READ, ((ReferenceTag) service.createRelayListMetadataEvent(List.of(relay), Marker.READ).getTags().get(0)).getMarker());
    }

    @Test
    void nutzapInformationIsPublishedAndExtracted() {
        NutZapInformation information = new NutZapInformation();
        information.getRelays().add(new Relay(StandIns.RELAY_URL));
        // The mint is given with two units, which must come back in the same order.
        information.getMints().add(new CashuMint(StandIns.MINT_URL, List.of("sat", "usd")));
        // The P2PK key is the identity's own public key as text.
        information.setP2pkPubkey(identity.getPublicKey().toString());

        service.publishNutzapInformationalEvent(information);

        List<GenericEvent> events = service.fetchNutZapInformationalEvents(identity.getPublicKey());
        assertEquals(1, events.size());
        NutZapInformation extracted = service.extractNutZapInformation(events.get(0));
        assertEquals(List.of(new Relay(StandIns.RELAY_URL)), extracted.getRelays());
        assertEquals(List.of("sat", "usd"), extracted.getMints().get(0).getUnits());
        assertEquals(identity.getPublicKey().toString(), extracted.getP2pkPubkey());
        // An event of kind 1 is refused, with its kind in the message.
        assertEquals("Invalid event kind: 1", assertThrows(IllegalStateException.class,
                () -> service.extractNutZapInformation(new GenericEvent(1, List.of(), "hello"))).getMessage());
    }

    @Test
    void subscriptionDeliversEachEventOnceResumesAfterReplayAndStopsOnClose() throws InterruptedException {
        // The callback may run on another thread, so the list is a CopyOnWriteArrayList.
        List<String> seen = new CopyOnWriteArrayList<>();
        Filters filters = new Filters(List.of(new KindFilter<>(Kind.WALLET_UNSPENT_PROOF), new AuthorFilter(identity.getPublicKey())));
        NostrSubscription subscription = service.subscribe(filters, event -> seen.add(event.getId()));

        String first = service.publishTokenEvent(token(1), options.relayUris()).getId();
        String second = service.publishTokenEvent(token(2), options.relayUris()).getId();
        awaitSize(seen, 2);
        // Replay renews the subscription, and the final assert shows that first and second are not
        // delivered again.
        subscription.replay();
        String third = service.publishTokenEvent(token(4), options.relayUris()).getId();
        awaitSize(seen, 3);
        subscription.close();
        // Published after close, so this fourth event must not show up.
        service.publishTokenEvent(token(8), options.relayUris());
        // Gives a late delivery of the fourth event time to arrive before the check.
        Thread.sleep(300);

        assertEquals(List.of(first, second, third), seen);
    }

    @Test
    void closingAServiceLeavesTheCallersStreamingClientOpen() throws InterruptedException {
        List<String> seen = new CopyOnWriteArrayList<>();
        // One streaming client shared by two services.
        NostrStreamingClient shared = new SpringNostrStreamingClient(identity);
        Filters filters = new Filters(List.of(new KindFilter<>(Kind.WALLET_UNSPENT_PROOF), new AuthorFilter(identity.getPublicKey())));
        NostrSubscription subscription = new NostrEventService<>(wallet, identity, null, options, shared)
                .subscribe(filters, event -> seen.add(event.getId()));

        // A second service on the same client is closed at once, and the first service's
        // subscription must keep receiving.
        new NostrEventService<>(wallet, identity, null, options, shared).close();
        String published = service.publishTokenEvent(token(1), options.relayUris()).getId();

        awaitSize(seen, 1);
        assertEquals(List.of(published), seen);
        subscription.close();
    }

    @Test
    void aReconnectThatFailsIsTriedAgainByTheRetryPolicy() throws InterruptedException {
        AtomicInteger subscribes = new AtomicInteger();
        NostrStreamingClient flaky = new NostrStreamingClient() {
            @Override
            public AutoCloseable subscribe(Filters filters, String id, Consumer<String> messages, Consumer<Throwable> errors) {
                // Only the second subscribe call fails.
                if (subscribes.incrementAndGet() == 2) {
                    throw new IllegalStateException("relay unreachable");
                }
                // Successful calls return a closer that does nothing.
                return () -> { };
            }

            @Override
            public void updateRelays(Map<String, String> relays) {
            }

            @Override
            public void close() {
            }
        };
        // Two attempts, no wait between them and every error retried, so one failure is followed
        // by exactly one more try.
        RetryPolicy retryOnce = RetryPolicy.builder().maxAttempts(2).initialBackoff(Duration.ZERO).multiplier(1).retryOn(error -> true).build();
        // Built directly on the failing client with a DefaultAsyncExecutor and the retry policy;
        // the event and error callbacks discard what they receive.
        NostrSubscription subscription = new NostrSubscription(new Filters(List.of(new KindFilter<>(Kind.WALLET_UNSPENT_PROOF))),
                flaky, new DefaultAsyncExecutor(), retryOnce, event -> { }, error -> { }, Map::of);

        // Replay leads to the failing second subscribe call.
        subscription.replay();
        // Polls for up to 5 s for the retry.
        for (int i = 0; i < 50 && subscribes.get() < 3; i++) {
            Thread.sleep(100);
        }

        // Three calls by the time polling stops, showing that the failure at the second call was
        // retried.
        assertEquals(3, subscribes.get());
        subscription.close();
    }

    /**
     * Polls every 100 ms for up to 5 s until the list reaches the size, then waits 200 ms more so
     * any extra or repeated delivery also shows, and fails unless the size is exact.
     */
    private static void awaitSize(List<String> seen, int size) throws InterruptedException {
        for (int i = 0; i < 50 && seen.size() < size; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        assertEquals(size, seen.size(), "events seen: " + seen);
    }
}
