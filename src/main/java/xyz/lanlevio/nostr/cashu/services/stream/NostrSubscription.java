/*
 * Keeps one relay subscription alive through a streaming client, rebuilding its filter with a
 * since bound taken from the newest event timestamp seen, so that a reconnect resumes where
 * delivery left off. The constructor takes the starting cursor from the caller's filters, creates
 * a single-thread dispatcher and opens at once. Raw frames arrive in handleMessage, are decoded,
 * matched against this subscription's id, checked against a bounded duplicate window and queued on
 * the dispatcher, which calls the event listener in order. Errors, relay CLOSED frames and replay
 * requests all lead to scheduleReconnect, which runs open on the async executor under the retry
 * policy.
 */
package xyz.lanlevio.nostr.cashu.services.stream;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import nostr.event.BaseMessage;
import nostr.event.filter.Filterable;
import nostr.event.filter.Filters;
import nostr.event.filter.SinceFilter;
import nostr.event.impl.GenericEvent;
import nostr.event.json.codec.BaseMessageDecoder;
import nostr.event.json.codec.EventEncodingException;
import nostr.event.message.EoseMessage;
import nostr.event.message.EventMessage;
import nostr.event.message.NoticeMessage;

import xyz.lanlevio.nostr.cashu.util.AsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.RetryPolicy;

/**
 * Maintains a resilient Nostr subscription that automatically reconnects and
 * resumes from the most recent event timestamp. Events are de-duplicated before
 * being forwarded to registered listeners.
 */
@Slf4j
public final class NostrSubscription implements AutoCloseable {

    /**
     * Number of recent event ids remembered for duplicate checks; the 2049th distinct id evicts
     * the oldest, so an id older than the window is delivered again if a relay resends it.
     */
    private static final int DEDUPE_WINDOW = 2048;
    /**
     * Used only to parse CLOSED frames as raw JSON trees, apart from the Nostr decoder.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String id;
    /**
     * Every filter entry from the caller's Filters in one list, since filters included;
     * buildFilters drops those and adds one built from the cursor.
     */
    private final List<Filterable> baseFilterables;
    /**
     * Copied from the original filters and reapplied on every rebuild; null means no limit is set.
     */
    private final Integer limit;
    private final NostrStreamingClient streamingClient;
    private final AsyncExecutor executor;
    private final RetryPolicy retryPolicy;
    private final Consumer<GenericEvent> eventListener;
    private final Consumer<Throwable> errorListener;
    private final Supplier<Map<String, String>> relaySupplier;
    /**
     * When true, close also closes the streaming client; the two shorter constructors pass false,
     * leaving the client open.
     */
    private final boolean closeStreamingClientOnShutdown;
    /**
     * Single daemon thread that calls the event listener, so listener calls run one at a time in
     * the order events were accepted, off the thread that receives frames.
     */
    private final ExecutorService dispatcher;
    private final BaseMessageDecoder<BaseMessage> decoder;

    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Set while a reconnect task is queued or running; requests that arrive meanwhile are dropped
     * rather than queued.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * Live upstream handle, or null before the first success, after close and while a reconnect
     * has taken it down.
     */
    private final AtomicReference<AutoCloseable> activeHandle = new AtomicReference<>();

    /**
     * Guards the compare-and-write on cursor so concurrent updates only ever move it forward.
     */
    private final Object cursorLock = new Object();
    private final Object dedupeLock = new Object();
    /**
     * Insertion order for eviction, paired with a set for fast lookup; both change together under
     * dedupeLock.
     */
    private final Deque<String> recentEventIds = new ArrayDeque<>(DEDUPE_WINDOW);
    private final Set<String> recentEventSet = new HashSet<>(DEDUPE_WINDOW);

    /**
     * Largest created_at accepted so far, or the starting since value; volatile so getCursor reads
     * it without the lock, and 0 means no since bound is sent.
     */
    @Getter
    private volatile long cursor;

    /**
     * Uses a random UUID as the subscription id.
     */
    public NostrSubscription(Filters filters,
                             NostrStreamingClient streamingClient,
                             AsyncExecutor executor,
                             RetryPolicy retryPolicy,
                             Consumer<GenericEvent> eventListener,
                             Consumer<Throwable> errorListener,
                             Supplier<Map<String, String>> relaySupplier) {
        this(UUID.randomUUID().toString(),
                filters,
                streamingClient,
                executor,
                retryPolicy,
                eventListener,
                errorListener,
                relaySupplier,
                false);
    }

    /**
     * Same as the full constructor with a caller-chosen id.
     */
    public NostrSubscription(String id,
                             Filters filters,
                             NostrStreamingClient streamingClient,
                             AsyncExecutor executor,
                             RetryPolicy retryPolicy,
                             Consumer<GenericEvent> eventListener,
                             Consumer<Throwable> errorListener,
                             Supplier<Map<String, String>> relaySupplier) {
        this(id,
                filters,
                streamingClient,
                executor,
                retryPolicy,
                eventListener,
                errorListener,
                relaySupplier,
                false);
    }

    /**
     * A null retry policy falls back to no retries and a null error listener to a warning log;
     * every other argument is required. The subscription is opened before the constructor returns.
     */
    public NostrSubscription(String id,
                             Filters filters,
                             NostrStreamingClient streamingClient,
                             AsyncExecutor executor,
                             RetryPolicy retryPolicy,
                             Consumer<GenericEvent> eventListener,
                             Consumer<Throwable> errorListener,
                             Supplier<Map<String, String>> relaySupplier,
                             boolean closeStreamingClientOnShutdown) {

        this.id = Objects.requireNonNull(id, "id");
        Objects.requireNonNull(filters, "filters");
        this.streamingClient = Objects.requireNonNull(streamingClient, "streamingClient");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.retryPolicy = retryPolicy != null ? retryPolicy : RetryPolicy.noRetries();
        this.eventListener = Objects.requireNonNull(eventListener, "eventListener");
        this.errorListener = errorListener != null ? errorListener : throwable -> log.warn("subscription error", throwable);
        this.relaySupplier = Objects.requireNonNull(relaySupplier, "relaySupplier");
        this.closeStreamingClientOnShutdown = closeStreamingClientOnShutdown;

        this.baseFilterables = extractBaseFilterables(filters);
        this.limit = filters.getLimit();
        this.cursor = extractInitialCursor(filters);
        this.decoder = new BaseMessageDecoder<>();

        // Must exist before open(), because accepted events are submitted to it.
        this.dispatcher = Executors.newSingleThreadExecutor(newSubscriptionThreadFactory(id));

        open();
    }

    public String getId() {
        return id;
    }

    /**
     * Reconnects from the current cursor; events resent by the relay that are still in the
     * duplicate window are dropped again.
     */
    public void replay() {
        replayFromCursor(getCursor());
    }

    /**
     * Only raises the cursor: with cursor 500, since 300 keeps 500 and since 800 sets 800. The
     * reconnect itself then runs asynchronously.
     */
    public void replayFromCursor(long since) {
        synchronized (cursorLock) {
            if (since > cursor) {
                cursor = since;
            }
        }
        scheduleReconnect();
    }

    @Override
    public void close() {
        // compareAndSet lets the shutdown run once; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Taking the handle with getAndSet keeps a concurrent reconnect from closing the same
        // handle.
        AutoCloseable handle = activeHandle.getAndSet(null);
        if (handle != null) {
            try {
                handle.close();
            } catch (Exception ex) {
                log.warn("subscription close_failed", ex);
            }
        }
        // shutdownNow drops queued deliveries and interrupts a running one; deliverEvent also
        // checks closed for a task already started.
        dispatcher.shutdownNow();
        if (closeStreamingClientOnShutdown) {
            try {
                streamingClient.close();
            } catch (Exception ex) {
                log.warn("subscription streaming_client_close_failed", ex);
            }
        }
    }

    /**
     * Builds filters from the current cursor, subscribes and swaps the new handle in. A runtime
     * failure from subscribe goes to handleError, which requests a reconnect; a running reconnect
     * task instead sees no active handle and fails its attempt.
     */
    private void open() {
        if (closed.get()) {
            return;
        }
        Map<String, String> relays = relaySupplier.get();
        Filters effectiveFilters = buildFilters();
        try {
            AutoCloseable closable = streamingClient.subscribe(effectiveFilters,
                    id,
                    this::handleMessage,
                    this::handleError);
            // The swap leaves exactly one active handle; the displaced one is closed.
            AutoCloseable previous = activeHandle.getAndSet(closable);
            if (previous != null) {
                try {
                    previous.close();
                } catch (Exception ex) {
                    log.warn("subscription previous_close_failed", ex);
                }
            }
            // A close() that ran while subscribing could not see the new handle; it is closed here.
            if (closed.get() && activeHandle.compareAndSet(closable, null)) {
                try {
                    closable.close();
                } catch (Exception ex) {
                    log.warn("subscription close_failed", ex);
                }
            }
            log.debug("subscription established id={} relays={}", id, relays);
        } catch (RuntimeException ex) {
            log.warn("subscription establish_failed id={} cause={}", id, ex.getMessage());
            handleError(ex);
        }
    }

    /**
     * With a base since of 100 and an accepted event created at 1700, the rebuilt filter carries
     * only since 1700; with cursor 0 no since filter is sent.
     */
    private Filters buildFilters() {
        List<Filterable> filterables = new ArrayList<>(baseFilterables);
        long since;
        synchronized (cursorLock) {
            since = cursor;

        }
        filterables.removeIf(filterable -> filterable instanceof SinceFilter);
        if (since > 0) {
            filterables.add(new SinceFilter(since));
        }
        Filters filters = new Filters(filterables);
        if (limit != null) {
            filters.setLimit(limit);
        }
        return filters;
    }

    /**
     * CLOSED frames are handled on the raw text before decoding. Notices and EOSE are only logged,
     * and decode errors are logged and dropped without a reconnect.
     */
    private void handleMessage(String message) {
        if (closed.get()) {
            return;
        }
        if (handleClosedFrame(message)) {
            return;
        }
        try {
            BaseMessage decoded = decoder.decode(message);
            if (decoded instanceof EventMessage eventMessage) {
                processEventMessage(eventMessage);
            } else if (decoded instanceof NoticeMessage notice) {
                log.info("subscription notice id={} message={}", id, notice.getMessage());
            } else if (decoded instanceof EoseMessage) {
                log.debug("subscription eose id={}", id);
            }
        } catch (EventEncodingException | IllegalArgumentException ex) {
            if (!handleClosedFrame(message)) {
                log.warn("subscription decode_failed id={} error={}", id, ex.getMessage());
            }
        }
    }

    /**
     * Events carrying another subscription id or no event are ignored, and duplicates stop here
     * before reaching the dispatcher.
     */
    private void processEventMessage(EventMessage message) {
        if (!Objects.equals(id, message.getSubscriptionId())) {
            return;
        }
        GenericEvent event = message.getEvent();
        if (event == null) {
            return;
        }
        if (!registerEvent(event)) {
            return;
        }
        // registerEvent has already moved the cursor, so a reconnect made while this delivery is
        // queued does not request the event again.
        dispatcher.submit(() -> deliverEvent(event));
    }

    /**
     * Returns false only for an id already in the window. An event without an id skips the
     * duplicate check and is accepted; the cursor moves to createdAt only when that is newer.
     */
    private boolean registerEvent(GenericEvent event) {
        String eventId = event.getId();
        if (eventId != null) {
            synchronized (dedupeLock) {
                if (recentEventSet.contains(eventId)) {
                    return false;
                }
                recentEventIds.addLast(eventId);
                recentEventSet.add(eventId);
                // Keeps both structures at DEDUPE_WINDOW entries: the oldest id leaves the deque
                // and the set together.
                if (recentEventIds.size() > DEDUPE_WINDOW) {
                    String oldest = recentEventIds.removeFirst();
                    recentEventSet.remove(oldest);
                }
            }
        }
        Long createdAt = event.getCreatedAt();
        if (createdAt != null) {
            synchronized (cursorLock) {
                if (createdAt > cursor) {
                    cursor = createdAt;
                }
            }
        }
        return true;
    }

    /**
     * Listener exceptions are caught and logged, since submit would otherwise hold them unseen in
     * its Future.
     */
    private void deliverEvent(GenericEvent event) {
        if (closed.get()) {
            return;
        }
        try {
            eventListener.accept(event);
        } catch (Exception ex) {
            log.warn("subscription listener_failed id={}", id, ex);
        }
    }

    /**
     * Upstream errors, relay CLOSED frames and failed subscribes all land here: the listener is
     * told first, then a reconnect is requested.
     */
    private void handleError(Throwable throwable) {
        if (closed.get()) {
            return;
        }
        errorListener.accept(throwable);
        scheduleReconnect();
    }

    private void scheduleReconnect() {
        if (closed.get()) {
            return;
        }
        if (!reconnecting.compareAndSet(false, true)) {
            return;
        }
        // A subscribe that fails inside open() fails the attempt, so the retry policy tries again;
        // the reconnect request that open() makes meanwhile is dropped while the flag is set. The
        // flag is cleared once the attempts end, so a failing open does not block later reconnect
        // requests.
        executor.execute(() -> {
            // Removing the current handle first means open() finds no previous handle to replace.
            AutoCloseable handle = activeHandle.getAndSet(null);
            if (handle != null) {
                try {
                    handle.close();
                } catch (Exception ex) {
                    log.warn("subscription close_on_reconnect_failed id={}", id, ex);
                }
            }
            open();
            // Throwing when no handle was installed fails this attempt so the retry policy can run
            // it again; a close in the meantime counts as success.
            if (activeHandle.get() == null && !closed.get()) {
                throw new IllegalStateException("subscription " + id + " not re-established");
            }
            return null;
        }, retryPolicy).whenComplete((ignored, throwable) -> {
            reconnecting.set(false);
            if (throwable != null) {
                log.warn("subscription reconnect_failed id={} cause={}", id, throwable.getMessage());
            }
        });
    }

    /**
     * Joins every filter list in the map into one list, keeping the order within each list.
     */
    private static List<Filterable> extractBaseFilterables(Filters filters) {
        Collection<List<Filterable>> values = filters.getFiltersMap().values();
        List<Filterable> flattened = new ArrayList<>();
        for (List<Filterable> entry : values) {
            flattened.addAll(entry);
        }
        return flattened;
    }

    /**
     * Since filters of 100 and 250 give a cursor of 250; null or non-numeric values are skipped,
     * and no since filter gives 0.
     */
    private static long extractInitialCursor(Filters filters) {
        return filters.getFiltersMap()
                .values()
                .stream()
                .flatMap(Collection::stream)
                .filter(filterable -> filterable instanceof SinceFilter)
                .map(filterable -> ((SinceFilter) filterable).getFilterableValue())
                .map(NostrSubscription::coerceToLong)
                .filter(Objects::nonNull)
                .mapToLong(Long::longValue)
                .max()
                .orElse(0L);
    }

    /**
     * Daemon threads named after the id, so the dispatcher does not keep the JVM alive.
     */
    private static ThreadFactory newSubscriptionThreadFactory(String id) {
        return runnable -> {
            Thread thread = new Thread(runnable);
            thread.setName("nostr-sub-" + id);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Numbers are taken directly, other values through their text: "1700" gives 1700, while
     * non-numeric text is logged and gives null so the caller skips it.
     */
    private static Long coerceToLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number number) {
            return number.longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException ex) {
            log.warn("subscription invalid_cursor_value value={} reason={}", value, ex.getMessage());
            return null;
        }
    }

    /**
     * Returns true when the frame is dealt with here and must not reach the decoder. The
     * upper-case substring test is a cheap check before the JSON parse confirms CLOSED as the
     * first element. A CLOSED frame for this id raises a RelayClosedException through handleError;
     * one for another id, a short array or unparsable JSON is dropped.
     */
    private boolean handleClosedFrame(String rawMessage) {
        if (rawMessage == null || !rawMessage.toUpperCase().contains("\"CLOSED\"")) {
            return false;
        }
        try {
            JsonNode node = JSON.readTree(rawMessage);
            if (!node.isArray() || node.size() < 2) {
                return true;
            }
            String command = node.get(0).asText();
            if (!"CLOSED".equalsIgnoreCase(command)) {
                return false;
            }
            String subscriptionId = node.get(1).isNull() ? null : node.get(1).asText();
            if (!Objects.equals(id, subscriptionId)) {
                return true;
            }
            // The reason is an optional third element; missing or JSON null gives the generic
            // message.
            String reason = node.size() > 2 && !node.get(2).isNull() ? node.get(2).asText() : null;
            log.warn("subscription closed_by_relay id={} reason={}", id, reason);
            handleError(new RelayClosedException(reason));
            return true;
        } catch (JsonProcessingException parseError) {
            log.warn("subscription closed_decode_failed id={} error={}", id, parseError.getOriginalMessage());
            return true;
        }
    }

    private static String toString(Object value) {
        return value != null ? value.toString() : null;
    }

    /**
     * A non-blank reason is appended, so reason "rate" gives "relay closed subscription: rate".
     */
    private static final class RelayClosedException extends RuntimeException {
        private RelayClosedException(String reason) {
            super(reason == null || reason.isBlank() ? "relay closed subscription" : "relay closed subscription: " + reason);
        }
    }
}
