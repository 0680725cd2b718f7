/*
 * Adapts the library's Spring WebSocket client to the streaming-client interface: subscribe and
 * relay updates pass straight to the delegate, and close turns an IOException into a warning log.
 */
package xyz.lanlevio.nostr.cashu.services.stream;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import nostr.api.NostrSpringWebSocketClient;
import nostr.event.filter.Filters;
import nostr.id.Identity;

/**
 * {@link NostrStreamingClient} backed by the Spring WebSocket client. Thin
 * wrapper around {@link nostr.api.NostrSpringWebSocketClient} so the rest of the
 * SDK can depend on an interface instead of the concrete implementation.
 */
@Slf4j
public final class SpringNostrStreamingClient implements NostrStreamingClient {

    private final NostrSpringWebSocketClient delegate;

    /**
     * Creates the delegate without setting relays; updateRelays supplies them.
     */
    public SpringNostrStreamingClient(Identity identity) {
        this.delegate = new NostrSpringWebSocketClient(Objects.requireNonNull(identity, "identity"));
    }

    /**
     * Applies the relay map right after creating the delegate; a null map is ignored.
     */
    public SpringNostrStreamingClient(Identity identity, Map<String, String> relays) {
        this(identity);
        updateRelays(relays);
    }

    @Override
    public AutoCloseable subscribe(Filters filters,
                                   String subscriptionId,
                                   Consumer<String> messageHandler,
                                   Consumer<Throwable> errorHandler) {
        return delegate.subscribe(filters, subscriptionId, messageHandler, errorHandler);
    }

    @Override
    public void updateRelays(Map<String, String> relays) {
        // Null means no change instead of being passed to the delegate.
        if (relays == null) {
            return;
        }
        delegate.setRelays(relays);
    }

    @Override
    public void close() {
        // The interface's close throws no checked exception, so the delegate's IOException is
        // logged and swallowed.
        try {
            delegate.close();
        } catch (IOException ex) {
            log.warn("streaming_client close_failed", ex);
        }
    }
}
