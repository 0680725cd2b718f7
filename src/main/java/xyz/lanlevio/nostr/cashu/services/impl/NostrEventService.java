package xyz.lanlevio.nostr.cashu.services.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import nostr.api.NIP01;
import nostr.api.NIP09;
import nostr.api.NIP44;
import nostr.api.NIP60;
import nostr.api.NIP61;
import nostr.api.NIP65;
import nostr.base.Kind;
import nostr.base.Marker;
import nostr.base.PublicKey;
import nostr.base.Relay;
import nostr.event.BaseMessage;
import nostr.event.entities.Amount;
import nostr.event.entities.CashuMint;
import nostr.event.entities.CashuToken;
import nostr.event.entities.CashuWallet;
import nostr.event.entities.NutZap;
import nostr.event.entities.NutZapInformation;
import nostr.event.entities.SpendingHistory;
import nostr.event.filter.AuthorFilter;
import nostr.event.filter.Filterable;
import nostr.event.filter.Filters;
import nostr.event.filter.KindFilter;
import nostr.event.impl.GenericEvent;
import nostr.event.json.codec.BaseMessageDecoder;
import nostr.event.message.EventMessage;
import nostr.event.message.OkMessage;
import nostr.event.tag.AddressTag;
import nostr.event.tag.EventTag;
import nostr.event.tag.GenericTag;
import nostr.event.tag.IdentifierTag;
import nostr.event.tag.ReferenceTag;
import nostr.id.Identity;

import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.TokenV3;
import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.config.RelayOptions;
import xyz.lanlevio.nostr.cashu.parser.SpendingHistoryParser;
import xyz.lanlevio.nostr.cashu.parser.TokenParser;
import xyz.lanlevio.nostr.cashu.relay.RelayHealthTracker;
import xyz.lanlevio.nostr.cashu.services.stream.NostrStreamingClient;
import xyz.lanlevio.nostr.cashu.services.stream.NostrSubscription;
import xyz.lanlevio.nostr.cashu.services.stream.SpringNostrStreamingClient;
import xyz.lanlevio.nostr.cashu.util.AsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.RetryPolicy;
import xyz.lanlevio.nostr.cashu.util.TokenUtil;

/**
 * Service class to handle Nostr events for Cashu operations.
 *
 * @param <T> the type of secret used in the Cashu tokens
 */
@Slf4j
public class NostrEventService<T extends Secret> implements AutoCloseable {
    @Getter
    private final CashuWallet wallet;
    @Getter
    private final Identity identity;
    @Getter
    private final TokenParser<T> tokenParser;
    @Getter
    private final SpendingHistoryParser spendingHistoryParser;
    @Getter
    private final AsyncExecutor executor;
    @Getter
    private final RetryPolicy networkRetryPolicy;

    @Getter
    private final NIP60 nip60;
    @Getter
    private final NIP61 nip61;
    @Getter
    private final NIP01 nip01;
    @Getter
    private final NIP09 nip09;
    @Getter
    private final NIP65 nip65;
    @Getter
    private final NostrCashuOptions options;
    @Getter
    private final Map<String, RelayHealthTracker> relayHealthTrackers;
    @Getter
    private final Map<String, RelayHealthTracker> relayHealthTrackersByUri;
    @Getter
    private final NostrStreamingClient streamingClient;
    @Getter
    private final boolean ownsStreamingClient;

    /**
     * Constructs a NostrEventService.
     *
     * @param identity the identity
     */
    public NostrEventService(@NonNull Identity identity) {
        this(null, identity, null, NostrCashuOptions.defaults());
    }

    /**
     * Constructs a NostrEventService.
     *
     * @param wallet   the Cashu wallet
     * @param identity the identity
     */
    public NostrEventService(CashuWallet wallet, @NonNull Identity identity) {
        this(wallet, identity, null, NostrCashuOptions.defaults());
    }

    /**
     * Constructs a NostrEventService.
     *
     * @param wallet   the Cashu wallet
     * @param identity the identity
     * @param executor the asynchronous executor
     */
    public NostrEventService(CashuWallet wallet, @NonNull Identity identity, @NonNull AsyncExecutor executor) {
        this(wallet, identity, executor, NostrCashuOptions.defaults());
    }

    /**
     * Constructs a NostrEventService.
     *
     * @param wallet   the Cashu wallet
     * @param identity the identity
     * @param options  configuration options
     */
    public NostrEventService(CashuWallet wallet, @NonNull Identity identity, NostrCashuOptions options) {
        this(wallet, identity, null, options);
    }

    /**
     * Constructs a NostrEventService.
     *
     * @param wallet   the Cashu wallet
     * @param identity the identity
     * @param executor optional executor; if null, options executor is used
     * @param options  configuration options
     */
    public NostrEventService(CashuWallet wallet, @NonNull Identity identity, AsyncExecutor executor, @NonNull NostrCashuOptions options) {
        this(wallet, identity, executor, options, null);
    }

    public NostrEventService(CashuWallet wallet, @NonNull Identity identity, AsyncExecutor executor, @NonNull NostrCashuOptions options, NostrStreamingClient streamingClient) {
        log.debug("NostrEventService called");
        this.wallet = wallet;
        this.identity = identity;
        this.options = options != null ? options : NostrCashuOptions.defaults();
        // A null executor falls back to the one supplied by the options.
        this.executor = executor != null ? executor : this.options.getExecutor();
        this.networkRetryPolicy = this.options.getExecutorOptions().getRetryPolicy();
        tokenParser = new TokenParser<>();
        spendingHistoryParser = new SpendingHistoryParser();
        nip60 = new NIP60(identity);
        nip61 = new NIP61(identity);
        nip01 = new NIP01(identity);
        nip09 = new NIP09(identity);
        nip65 = new NIP65(identity);
        relayHealthTrackers = new LinkedHashMap<>();
        relayHealthTrackersByUri = new LinkedHashMap<>();
        // Relays are pushed to the client whether or not this service created it.
        this.streamingClient = streamingClient != null ? streamingClient : createStreamingClient(identity, this.options);
        // True only when this service built the client itself. A client passed in by the caller is
        // left open by close().
        this.ownsStreamingClient = streamingClient == null;
        this.streamingClient.updateRelays(this.options.relayUris());
        // Each configured relay gets one tracker, stored under both its alias and its URI. Metrics
        // recorded through either key therefore land on the same instance.
        this.options.getRelayOptions().forEach((alias, relayOptions) -> {
            RelayHealthTracker tracker = new RelayHealthTracker(relayOptions, relayOptions.getMetrics());
            relayHealthTrackers.put(alias, tracker);
            relayHealthTrackersByUri.put(relayOptions.getUri(), tracker);
        });
    }

    protected NostrStreamingClient createStreamingClient(@NonNull Identity identity, @NonNull NostrCashuOptions options) {
        Map<String, String> relays = options != null ? options.relayUris() : Collections.emptyMap();
        return createStreamingClient(identity, relays);
    }

    protected NostrStreamingClient createStreamingClient(@NonNull Identity identity, Map<String, String> relays) {
        // An empty or null map yields a client with no relays.
        if (relays == null || relays.isEmpty()) {
            return new SpringNostrStreamingClient(identity);
        }
        return new SpringNostrStreamingClient(identity, relays);
    }

    /**
     * Publishes a Nostr event for a Cashu token.
     *
     * @param token  the Cashu token
     * @param relays the relays to publish to
     * @return the published event
     */
    public GenericEvent publishTokenEvent(@NonNull CashuToken token, @NonNull Map<String, String> relays) {
        log.debug("publishTokenEvent called");
        // join() blocks until the executor completes, so the publish is synchronous for the
        // caller.
        executor.execute(() -> executeWithRelayMetrics(relays, () -> {
            nip60.createTokenEvent(token, wallet).signAndSend(relays);
            return null;
        }), networkRetryPolicy).join();
        // Returns the event currently held by the shared nip60 instance after sending.
        return nip60.getEvent();
    }

    /**
     * Fetches token events from relays.
     *
     * @param authors the list of author public keys
     * @param relays  the relays to fetch from
     * @return list of token events
     */
    public List<GenericEvent> fetchTokenEvents(@NonNull List<PublicKey> authors, @NonNull Map<String, String> relays) {
        log.debug("fetchTokenEvents called");
        return fetchEventsInternal(List.of(Kind.WALLET_UNSPENT_PROOF), authors, relays);
    }

    /**
     * Parses a token from a Nostr event.
     *
     * @param event the Nostr event
     * @param unit  the unit
     * @return the parsed token
     */
    public TokenV3<T> parseToken(@NonNull GenericEvent event, @NonNull String unit) {
        log.debug("parseToken called");
        // Content is decrypted with the identity's own public key before parsing.
        String content = decrypt(event.getContent(), identity.getPublicKey());
        return tokenParser.parse(content, unit);
    }

    /**
     * Parses spending history from a Nostr event.
     *
     * @param event the Nostr event
     * @param unit  the unit
     * @return the parsed spending history
     */
    public SpendingHistory parseSpendingHistory(@NonNull GenericEvent event, @NonNull String unit) {
        log.debug("parseSpendingHistory called");
        String content = decrypt(event.getContent(), identity.getPublicKey());
        return spendingHistoryParser.parse(content, unit);
    }

    /**
     * Publishes a wallet event.
     *
     * @param relays the relays to publish to
     */
    public void publishWalletEvent(@NonNull Map<String, String> relays) {
        // A wallet event needs a wallet; services built from an identity alone have none.
        if (wallet == null) {
            throw new IllegalStateException("wallet is null");
        }
        executor.execute(() -> executeWithRelayMetrics(relays, () -> {
            nip60.createWalletEvent(wallet).signAndSend(relays);
            return null;
        }), networkRetryPolicy).join();
    }

    /**
     * Publishes a spending history event.
     *
     * @param event     the source event
     * @param unit      the unit
     * @param direction the direction
     * @param relays    the relays
     */
    public void publishSpendingHistoryEvent(@NonNull GenericEvent event, @NonNull String unit, SpendingHistory.Direction direction, @NonNull Map<String, String> relays) {
        TokenV3<T> token = parseToken(event, unit);
        // Sums proof amounts across every mint as an int. For example, proofs of 8 and 2 at one
        // mint and 4 at another give 14.
        int amount = token.getMintProofs().stream()
                .map(mp -> mp.getProofs().stream().mapToInt(Proof::getAmount).sum())
                .reduce(0, Integer::sum);
        // Uses the first value of the relay map, so the result depends on the map's iteration
        // order. The wallet's relays for the token unit are used only when the map is empty, and
        // that path needs a non-null wallet.
        String relayUrl = relays.values().stream().findFirst()
                .orElseGet(() -> {
                    Set<Relay> relaySet = wallet.getRelays(token.getUnit());
                    if (relaySet == null || relaySet.isEmpty()) {
                        throw new IllegalStateException("No relays available for unit: " + token.getUnit());
                    }
                    return relaySet.iterator().next().getUri();
                });

        SpendingHistory spendingHistory = SpendingHistory.builder()
                .amount(new Amount(amount, token.getUnit()))
                .direction(direction)
                .eventTags(List.of(new EventTag(event.getId(), relayUrl,
                        direction.equals(SpendingHistory.Direction.RECEIVED) ? Marker.CREATED : Marker.DESTROYED)))
                .build();

        // The ack latency covers the whole executor call, including handshake time and any
        // retries. One sample is then recorded for every relay in the map.
        Instant start = Instant.now();
        BaseMessage message = executor.execute(() -> executeWithRelayMetrics(relays, () ->
                        nip60.createSpendingHistoryEvent(spendingHistory, wallet)
                                .signAndSend(relays)),
                networkRetryPolicy).join();
        Duration ackLatency = Duration.between(start, Instant.now());
        // Only an OkMessage whose flag is true counts as success. Any other reply type is recorded
        // as a failed ack, and the exception below then carries an empty detail.
        boolean ackSuccess = message instanceof OkMessage ok && ok.getFlag();
        recordAck(relays, ackLatency, ackSuccess);
        if (ackSuccess) {
            return;
        }
        throw new IllegalStateException("Spending history event failed: " + (message instanceof OkMessage ok ? ok.getMessage() : ""));
    }

    public void publishSpendingHistoryEvent(@NonNull GenericEvent event, @NonNull String unit, SpendingHistory.Direction direction) {
        publishSpendingHistoryEvent(event, unit, direction, getRelays());
    }

    public List<GenericEvent> fetchSpendingHistoryEvents(@NonNull List<PublicKey> authors) {
        return fetchEventsInternal(List.of(Kind.WALLET_TX_HISTORY), authors, getRelays());
    }

    public List<GenericEvent> fetchNutZapInformationalEvents(@NonNull PublicKey publicKey) {
        return fetchEventsInternal(List.of(Kind.NUTZAP_INFORMATIONAL), List.of(publicKey), getRelays());
    }

    /**
     * Fetches events of specified kinds from relays.
     *
     * @param kinds   the kinds of events to fetch
     * @param authors the authors of the events
     * @param relays  the relays to fetch from
     * @return list of fetched events
     */
    private List<GenericEvent> fetchEventsInternal(@NonNull List<Kind> kinds, @NonNull List<PublicKey> authors, @NonNull Map<String, String> relays) {
        log.debug("fetchEventsInternal called");
        List<Filterable> filterables = new ArrayList<>();

        // Builds a single Filters from one AuthorFilter per author plus one KindFilter per kind.
        authors.forEach(author -> filterables.add(new AuthorFilter(author)));
        kinds.forEach(kind -> filterables.add(new KindFilter(kind)));

        Filters filters = new Filters(filterables);

        List<String> messages = getMessages(filters, relays);

        // Only EVENT messages survive; other relay messages are dropped. Author and kind are
        // checked again here, so anything a relay returns outside the request is discarded.
        return messages.stream()
                .map(message -> new BaseMessageDecoder().decode(message))
                .filter(EventMessage.class::isInstance)
                .map(message -> (EventMessage) message)
                .map(EventMessage::getEvent)
                .filter(event -> authors.contains(event.getPubKey()))
                .filter(event -> kinds.contains(Kind.valueOf(event.getKind())))
                .collect(Collectors.toList());
    }

    /**
     * Publishes a NutZap event.
     *
     * @param nutZap  the NutZap information
     * @param content the content
     */
    public void publishNutZapEvent(@NonNull NutZap nutZap, @NonNull String content) {
        List<GenericEvent> events = fetchNutZapInformationalEvents(nutZap.getRecipient());
        Set<Relay> relays = new HashSet<>();
        // The relay set merges the relays of every informational event the recipient has
        // published. The set removes duplicate relays.
        events.forEach(e -> relays.addAll(extractNutZapInformation(e).getRelays()));
        Map<String, String> relayMap = new HashMap<>();
        // Keyed by host, so two relays on the same host collapse to one entry and the last one put
        // wins. The map is empty when the recipient has no informational event.
        relays.forEach(r -> relayMap.put(r.getHost(), r.getUri()));
        executor.execute(() -> executeWithRelayMetrics(relayMap, () -> {
            nip61.createNutzapEvent(nutZap, content).signAndSend(relayMap);
            return null;
        }), networkRetryPolicy).join();
    }

    /**
     * Extracts NutZap information from an event.
     *
     * @param event the Nostr event
     * @return the extracted NutZap information
     */
    public NutZapInformation extractNutZapInformation(@NonNull GenericEvent event) {
        // Only nutzap informational events are accepted.
        if (event.getKind() != Kind.NUTZAP_INFORMATIONAL.getValue()) {
            throw new IllegalStateException("Invalid event kind: " + event.getKind());
        }

        NutZapInformation info = new NutZapInformation();

        // Only the first pubkey tag is used. All relay and mint tags are collected.
        event.getTags().stream()
                .filter(tag -> tag.getCode().equals("pubkey"))
                .map(tag -> (GenericTag) tag)
                .findFirst()
                .ifPresent(tag -> info.setP2pkPubkey(tag.getAttributes().get(0).value().toString()));

        event.getTags().stream()
                .filter(tag -> tag.getCode().equals("relay"))
                .map(tag -> (GenericTag) tag)
                .forEach(tag -> info.getRelays().add(new Relay(tag.getAttributes().get(0).value().toString())));

        // A mint tag needs two attributes, and the second is a comma-separated unit list. For
        // example, "sat,usd" becomes [sat, usd]. Every tag with one of these codes must be a
        // GenericTag, or the cast throws.
        event.getTags().stream()
                .filter(tag -> tag.getCode().equals("mint"))
                .map(tag -> (GenericTag) tag)
                .forEach(tag -> info.getMints().add(
                        new CashuMint(tag.getAttributes().get(0).value().toString(),
                                List.of(tag.getAttributes().get(1).value().toString().split(",")))));

        return info;
    }

    /**
     * Gets messages from relays based on filters.
     *
     * @param filters the Filters
     * @param relays  the relays to query
     * @return list of message JSON strings
     */
    public List<String> getMessages(@NonNull Filters filters, @NonNull Map<String, String> relays) {
        Map<String, String> relayMap = resolveRelays(relays);
        // A fresh random subscription id is used for each request, so parallel requests do not
        // share an id. Relays are resolved before the executor runs, so a resolution failure
        // surfaces on the calling thread.
        return executor.execute(() -> nip01.sendRequest(filters, UUID.randomUUID().toString(), relayMap),
                networkRetryPolicy).join();
    }

    /**
     * Subscribes to events matching the given filters.
     *
     * @param filters       the Filters for subscription
     * @param eventConsumer the consumer to handle events
     * @return the NostrSubscription handle
     */
    public NostrSubscription subscribe(@NonNull Filters filters,
                                       @NonNull Consumer<GenericEvent> eventConsumer) {
        return subscribe(filters, null, eventConsumer, null);
    }

    public NostrSubscription subscribe(@NonNull Filters filters,
                                       @NonNull Consumer<GenericEvent> eventConsumer,
                                       Consumer<Throwable> errorHandler) {
        return subscribe(filters, null, eventConsumer, errorHandler);
    }

    public NostrSubscription subscribe(@NonNull Filters filters,
                                       Map<String, String> relays,
                                       @NonNull Consumer<GenericEvent> eventConsumer,
                                       Consumer<Throwable> errorHandler) {
        Objects.requireNonNull(filters, "filters");
        Objects.requireNonNull(eventConsumer, "eventConsumer");
        Map<String, String> resolvedRelays = resolveRelays(relays);
        // Each call hands out a new copy, so the subscription cannot alter resolvedRelays.
        Supplier<Map<String, String>> relaySupplier = () -> new LinkedHashMap<>(resolvedRelays);
        Consumer<Throwable> downstreamError = errorHandler != null ? errorHandler : throwable ->
                log.warn("streaming subscription error", throwable);
        // An explicit, non-empty relay map gets a dedicated streaming client. Otherwise the shared
        // client is used.
        boolean overrideRelays = relays != null && !relays.isEmpty();
        NostrStreamingClient subscriptionClient = overrideRelays ? createStreamingClient(identity, resolvedRelays) : streamingClient;
        NostrSubscription subscription = new NostrSubscription(
                filters,
                subscriptionClient,
                executor,
                networkRetryPolicy,
                eventConsumer,
                downstreamError,
                relaySupplier);
        log.debug("subscription started id={} filters={} configured_relays={}",
                subscription.getId(), filters, resolvedRelays.keySet());
        return subscription;
    }

    /**
     * Always returns a new mutable copy. A null or empty map falls back to getRelays(), which may
     * query the network or throw.
     */
    private Map<String, String> resolveRelays(Map<String, String> relays) {
        if (relays != null && !relays.isEmpty()) {
            return new LinkedHashMap<>(relays);
        }
        return new LinkedHashMap<>(getRelays());
    }

    /**
     * Bootstrap relays come only from the configured options and never from metadata. Throws when
     * none are configured.
     */
    private Map<String, String> resolveBootstrapRelays() {
        Map<String, String> configured = new LinkedHashMap<>(options.relayUris());
        if (!configured.isEmpty()) {
            return configured;
        }
        throw new IllegalStateException("No relay bootstrap configuration available");
    }

    /**
     * Gets the relays to use.
     *
     * @return the map of relays
     */
    public Map<String, String> getRelays() {
        Map<String, String> configured = new LinkedHashMap<>(options.relayUris());
        if (!configured.isEmpty()) {
            return configured;
        }

        Map<String, String> metadata = getRelayListMetadata();
        // Metadata yields null when no events exist and an empty map when none of the events carry
        // write relays. Both cases fall through to the exception.
        if (metadata != null && !metadata.isEmpty()) {
            return metadata;
        }

        throw new IllegalStateException("No relays found; configure relays via NostrCashuOptions or publish metadata");
    }

    public Map<String, RelayOptions> getRelayOptions() {
        return options.getRelayOptions();
    }

    @Deprecated
    public Map<String, RelayOptions> getRelayConfigs() {
        return getRelayOptions();
    }

    private Map<String, String> getRelayListMetadata() {
        List<GenericEvent> events = fetchRelayListMetadataEvents();
        if (!events.isEmpty()) {
            // Only "r" tags marked WRITE are kept. They are keyed by host, and the first URI seen
            // for a host wins, in event order.
            return events.stream()
                    .map(event -> event.getTags().stream()
                            .filter(tag -> tag.getCode().equals("r"))
                            .map(tag -> (ReferenceTag) tag)
                            .filter(tag -> Marker.WRITE.equals(tag.getMarker()))
                            .map(tag -> new Relay(tag.getUri().toString()))
                            .collect(Collectors.toList())
                    )
                    .flatMap(List::stream)
                    .collect(Collectors.toMap(Relay::getHost, Relay::getUri, (existing, replacement) -> existing, LinkedHashMap::new));
        }
        return null;
    }

    private List<GenericEvent> fetchRelayListMetadataEvents() {
        Map<String, String> relays = resolveBootstrapRelays();
        return fetchEventsInternal(List.of(Kind.RELAY_LIST_METADATA), List.of(identity.getPublicKey()), relays);
    }

    /**
     * Static method to get relays for a wallet and identity.
     *
     * @param wallet   the Cashu wallet
     * @param identity the identity
     * @param <S>      the secret type
     * @return the map of relays
     */
    public static <S extends Secret> Map<String, String> getRelays(@NonNull CashuWallet wallet, @NonNull Identity identity) {
        // Builds a full service, including its own streaming client, only to resolve relays.
        return new NostrEventService<S>(wallet, identity).getRelays();
    }

    /**
     * Static method to get relays for a wallet, identity, and options.
     *
     * @param wallet   the Cashu wallet
     * @param identity the identity
     * @param options  configuration options
     * @param <S>      the secret type
     * @return the map of relays
     */
    public static <S extends Secret> Map<String, String> getRelays(@NonNull CashuWallet wallet, @NonNull Identity identity, @NonNull NostrCashuOptions options) {
        return new NostrEventService<S>(wallet, identity, options).getRelays();
    }

    /**
     * Publishes a Cashu token event using the resolved relays.
     *
     * @param token the Cashu token
     * @return the published event
     */
    public GenericEvent publishTokenEvent(@NonNull CashuToken token) {
        Map<String, String> relays = getRelays();
        // Runs on the calling thread, without the executor or its retry policy, unlike the
        // overload that takes relays.
        executeWithRelayMetrics(relays, () -> {
            nip60.createTokenEvent(token, wallet).signAndSend(relays);
            return null;
        });
        return nip60.getEvent();
    }

    /**
     * Fetches wallet events from relays.
     *
     * @param authors the authors of the wallet events
     * @return list of wallet events
     */
    public List<GenericEvent> fetchWalletEvents(@NonNull List<PublicKey> authors) {
        log.debug("fetchWalletEvents called");
        return fetchEventsInternal(List.of(Kind.WALLET), authors, getRelays());
    }

    /**
     * Fetches events of specified kinds from relays.
     *
     * @param kinds   the kinds of events to fetch
     * @param authors the authors of the events
     * @return list of fetched events
     */
    public List<GenericEvent> fetchEvents(@NonNull List<Kind> kinds, @NonNull List<PublicKey> authors) {
        log.debug("fetchEvents called");
        return fetchEventsInternal(kinds, authors, getRelays());
    }

    /**
     * Fetches spending history events from relays.
     *
     * @param authors   the authors of the events
     * @param direction the direction of spending
     * @return list of spending history events
     */
    public List<GenericEvent> fetchSpendingHistoryEvents(@NonNull List<PublicKey> authors, SpendingHistory.Direction direction) {
        log.debug("fetchSpendingHistoryEvents called");

        return fetchEventsInternal(List.of(Kind.WALLET_TX_HISTORY), authors, getRelays())
                .stream()
                .filter(event -> {
                    // Each event is decrypted and parsed, which accepts either an array of pairs
                    // like ["direction","in"] or an object with a direction field. The value match
                    // ignores case. A parse failure is rethrown unchecked and aborts the whole
                    // fetch, and a null direction throws.
                    try {
                        String content = getContent(event);
                        JsonNode node = new ObjectMapper().readTree(content);
                        if (node.isArray()) {
                            for (JsonNode element : node) {
                                // The element needs at least two entries before index 1 is read.
                                if (element.isArray() && element.size() > 1 && "direction".equalsIgnoreCase(element.get(0).asText())) {
                                    String dirValue = element.get(1).asText();
                                    if (direction.getValue().equalsIgnoreCase(dirValue)) {
                                        return true;
                                    }
                                }
                            }
                            return false;
                        } else {
                            JsonNode dirNode = node.get("direction");
                            return dirNode != null && direction.getValue().equalsIgnoreCase(dirNode.asText());
                        }
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Fetches deletion events from relays.
     *
     * @param authors the authors of the deletion events
     * @return list of deletion events
     */
    public List<GenericEvent> fetchDeletionEvents(@NonNull List<PublicKey> authors) {
        log.debug("fetchDeletionEvents called");
        return fetchEventsInternal(List.of(Kind.DELETION), authors, getRelays());
    }

    /**
     * Gets the decrypted content of an event.
     *
     * @param event the Nostr event
     * @return the decrypted content
     */
    public String getContent(@NonNull GenericEvent event) {
        log.debug("getContent called");
        return decrypt(event.getContent(), identity.getPublicKey());
    }

    /**
     * Parses a token from a Nostr event.
     *
     * @param event the Nostr event
     * @param unit  the unit
     * @return the parsed token
     */
    public TokenV3<T> getToken(@NonNull GenericEvent event, @NonNull String unit) {
        log.debug("getToken called");
        return parseToken(event, unit);
    }

    /**
     * Parses spending history from a Nostr event.
     *
     * @param event the Nostr event
     * @param unit  the unit
     * @return the parsed spending history
     */
    public SpendingHistory getSpendingHistory(@NonNull GenericEvent event, @NonNull String unit) {
        log.debug("getSpendingHistory called");
        return parseSpendingHistory(event, unit);
    }

    /**
     * Extracts the wallet ID from an event.
     *
     * @param event the Nostr event
     * @return the wallet ID
     */
    public String extractWalletId(@NonNull GenericEvent event) {
        log.debug("extractWalletId called");
        // Only the first AddressTag is considered. Later address tags are ignored even when the
        // first one fails the checks below.
        Optional<AddressTag> addressTagOpt = event.getTags().stream()
                .filter(tag -> tag instanceof AddressTag)
                .map(tag -> (AddressTag) tag)
                .findFirst();

        if (addressTagOpt.isPresent()) {
            AddressTag addressTag = addressTagOpt.get();
            Integer kind = addressTag.getKind();
            // Only wallet-kind addresses are accepted.
            if (kind != Kind.WALLET.getValue()) {
                throw new IllegalStateException("Invalid kind: " + kind);
            }

            String pubKey = addressTag.getPublicKey().toString();
            // Public keys are compared by their string form. A wallet address owned by another key
            // is rejected.
            if (!pubKey.equals(identity.getPublicKey().toString())) {
                throw new IllegalStateException("Public key mismatch");
            }

            IdentifierTag idTag = addressTag.getIdentifierTag();
            return idTag.getUuid();
        }

        throw new IllegalStateException("Wallet ID not found");
    }

    /**
     * Extracts the unit from an event.
     *
     * @param event the Nostr event
     * @return the unit
     */
    public String extractUnit(@NonNull GenericEvent event) {
        log.debug("extractUnit called");
        // Returns null when the event has no unit tag. Only the first unit tag is read.
        return event.getTags().stream()
                .filter(tag -> tag.getCode().equals("unit"))
                .map(tag -> (GenericTag) tag)
                .findFirst()
                .map(tag -> tag.getAttributes().get(0).value().toString())
                .orElse(null);
    }

    /**
     * Finds a token event in relays.
     *
     * @param token the Cashu token to find
     * @param unit  the unit
     * @return the found event, or null if none matches
     */
    public GenericEvent findTokenEvent(@NonNull CashuToken token, @NonNull String unit) {
        log.debug("findTokenEvent called");
        // Fetches all of this identity's unspent-proof events and decrypts each in turn. A parse
        // failure on any event propagates and ends the search.
        List<GenericEvent> events = fetchEventsInternal(List.of(Kind.WALLET_UNSPENT_PROOF), List.of(identity.getPublicKey()), getRelays());
        for (GenericEvent event : events) {
            TokenV3<T> tokenV3 = parseToken(event, unit);
            List<CashuToken> tokens = TokenUtil.toCashuTokens(tokenV3);
            for (CashuToken t : tokens) {
                // Matching relies on CashuToken.equals, and the first matching event is returned.
                // Returns null when nothing matches.
                if (t.equals(token)) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Publishes a deletion event for a token.
     *
     * @param token the Cashu token
     * @param unit  the unit
     * @return the token event that was deleted
     */
    public GenericEvent publishDeletionEvent(@NonNull CashuToken token, @NonNull String unit) {
        log.debug("publishDeletionEvent called");
        GenericEvent event = findTokenEvent(token, unit);
        if (event == null) {
            throw new IllegalStateException("Event not found for token deletion");
        }
        Map<String, String> relays = getRelays();
        Instant start = Instant.now();
        BaseMessage deleted = executor.execute(() -> executeWithRelayMetrics(relays, () ->
                nip09.createDeletionEvent(event).signAndSend(relays)), networkRetryPolicy).join();
        Duration ackLatency = Duration.between(start, Instant.now());
        boolean ackSuccess = deleted instanceof OkMessage okMessage && okMessage.getFlag();
        recordAck(relays, ackLatency, ackSuccess);
        if (ackSuccess) {
            // Returns the token event that was targeted, not the deletion event that was sent.
            return event;
        }
        throw new IllegalStateException("Deletion event failed: " + (deleted instanceof OkMessage okMessage ? okMessage.getMessage() : ""));
    }

    /**
     * Decrypts content using the identity and public key.
     *
     * @param content the encrypted content
     * @param pubKey  the public key
     * @return the decrypted content
     */
    private String decrypt(@NonNull String content, @NonNull PublicKey pubKey) {
        // Called with the identity's own public key as the counterparty, so only content encrypted
        // to oneself decrypts.
        return NIP44.decrypt(identity, content, pubKey);
    }

    public GenericEvent createRelayListMetadataEvent(@NonNull Map<Relay, Marker> relays) {
        // Builds the event on the shared nip65 instance and returns it without sending.
        nip65.createRelayListMetadataEvent(relays);
        return nip65.getEvent();
    }

    public void publishRelayListMetadataEvent(@NonNull Map<Relay, Marker> relays) {
        Map<String, String> relayMap = getRelays();
        executor.execute(() -> executeWithRelayMetrics(relayMap, () -> {
            nip65.createRelayListMetadataEvent(relays).signAndSend(relayMap);
            return null;
        }), networkRetryPolicy).join();
    }

    public GenericEvent createRelayListMetadataEvent(@NonNull List<Relay> relays, @NonNull Marker marker) {
        nip65.createRelayListMetadataEvent(relays, marker);
        return nip65.getEvent();
    }

    public void publishRelayListMetadataEvent(@NonNull List<Relay> relays, @NonNull Marker marker) {
        Map<String, String> relayMap = getRelays();
        executor.execute(() -> executeWithRelayMetrics(relayMap, () -> {
            nip65.createRelayListMetadataEvent(relays, marker).signAndSend(relayMap);
            return null;
        }), networkRetryPolicy).join();
    }

    public GenericEvent createNutzapInformationalEvent(@NonNull NutZapInformation information) {
        // Builds the event on the shared nip61 instance and returns it without sending.
        nip61.createNutzapInformationalEvent(information);
        return nip61.getEvent();
    }

    public void publishNutzapInformationalEvent(@NonNull NutZapInformation information) {
        Map<String, String> relayMap = getRelays();
        executor.execute(() -> executeWithRelayMetrics(relayMap, () -> {
            nip61.createNutzapInformationalEvent(information).signAndSend(relayMap);
            return null;
        }), networkRetryPolicy).join();
    }

    public static Map<String, String> toRelayUriMap(Map<String, RelayOptions> relayOptions) {
        // Null or empty input gives an empty immutable map.
        if (relayOptions == null || relayOptions.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> uris = new LinkedHashMap<>();
        relayOptions.forEach((alias, config) -> {
            // Entries with a null config or a null or blank URI are skipped. The result keeps
            // alias order and cannot be modified.
            if (config != null && config.getUri() != null && !config.getUri().isBlank()) {
                uris.put(alias, config.getUri());
            }
        });
        return Collections.unmodifiableMap(uris);
    }

    @Override
    public void close() {
        // Only a client this service built is closed here. Close failures are logged and
        // swallowed, so close() never throws.
        if (!ownsStreamingClient) {
            return;
        }
        try {
            streamingClient.close();
        } catch (Exception ex) {
            log.warn("streaming_client close_failed", ex);
        }
    }

    /**
     * Runs the supplier on the calling thread and records one handshake sample, with the same
     * elapsed time, for every relay in the map. Only RuntimeException counts as a failure, and it
     * is rethrown unchanged after recording.
     */
    private <R> R executeWithRelayMetrics( Map<String, String> relays, Supplier<R> supplier) {
        Instant start = Instant.now();
        try {
            R result = supplier.get();
            recordHandshake(relays, Duration.between(start, Instant.now()), true);
            return result;
        } catch (RuntimeException ex) {
            recordHandshake(relays, Duration.between(start, Instant.now()), false);
            throw ex;
        }
    }

    private void recordHandshake( Map<String, String> relays, Duration latency, boolean success) {
        // Null or empty maps record nothing.
        if (relays == null || relays.isEmpty()) {
            return;
        }
        relays.forEach((alias, uri) -> {
            RelayHealthTracker tracker = trackerFor(alias, uri);
            if (tracker != null) {
                tracker.recordHandshake(latency, success);
            }
        });
    }

    private void recordAck( Map<String, String> relays, Duration latency, boolean success) {
        // Null or empty maps record nothing.
        if (relays == null || relays.isEmpty()) {
            return;
        }
        relays.forEach((alias, uri) -> {
            RelayHealthTracker tracker = trackerFor(alias, uri);
            if (tracker != null) {
                tracker.recordAck(latency, success);
            }
        });
    }

    /**
     * Looks up the tracker by alias first, then by URI. Maps keyed by host, such as those built
     * from relay-list metadata or nutzap information, miss on alias and still reach a tracker when
     * the URI matches a configured relay. Relays with neither match return null and are skipped.
     */
    private RelayHealthTracker trackerFor( String alias, String uri) {
        RelayHealthTracker tracker = relayHealthTrackers.get(alias);
        if (tracker != null) {
            return tracker;
        }
        if (uri != null) {
            return relayHealthTrackersByUri.get(uri);
        }
        return null;
    }
}
