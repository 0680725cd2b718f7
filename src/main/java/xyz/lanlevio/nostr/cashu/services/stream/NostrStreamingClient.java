package xyz.lanlevio.nostr.cashu.services.stream;

import java.util.Map;
import java.util.function.Consumer;

import nostr.event.filter.Filters;

/**
 * Abstraction over the upstream Nostr streaming interface so managed
 * subscriptions can re-establish connections without depending on a specific
 * implementation.
 */
public interface NostrStreamingClient extends AutoCloseable {

    /**
     * Returns a handle whose close ends this one subscription; closing the client itself is a
     * separate step.
     */
    AutoCloseable subscribe(Filters filters,
                            String subscriptionId,
                            Consumer<String> messageHandler,
                            Consumer<Throwable> errorHandler);

    void updateRelays(Map<String, String> relays);

    @Override
    void close();
}
