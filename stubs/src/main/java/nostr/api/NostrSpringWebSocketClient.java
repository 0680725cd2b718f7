/*
 * Stand-in for the Nostr library's NostrSpringWebSocketClient: long-lived NIP-01 subscriptions
 * over java.net.http WebSockets. subscribe opens one socket per relay and sends ["REQ", id, filter];
 * every frame goes to the message handler and socket failures to the error handler until the
 * returned handle is closed, which sends ["CLOSE", id] and closes the sockets.
 */
package nostr.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import nostr.event.filter.Filters;
import nostr.id.Identity;

public class NostrSpringWebSocketClient {

    private volatile Map<String, String> relays = Map.of();
    private final Set<Subscription> openSubscriptions = ConcurrentHashMap.newKeySet();

    /** The identity would answer relays' NIP-42 challenges; the stand-in relay asks none. */
    public NostrSpringWebSocketClient(Identity identity) {
        Objects.requireNonNull(identity, "identity");
    }

    /** The relays that later subscriptions use, by alias; open subscriptions keep theirs. */
    public void setRelays(Map<String, String> relays) {
        this.relays = new LinkedHashMap<>(relays);
    }

    /**
     * Opens the subscription on every relay. Throws IllegalStateException when there is no relay
     * or one cannot be reached; the sockets already opened are closed again.
     */
    public AutoCloseable subscribe(Filters filters,
                                   String subscriptionId,
                                   Consumer<String> messageHandler,
                                   Consumer<Throwable> errorHandler) {
        Map<String, String> targets = relays;
        if (targets.isEmpty()) {
            throw new IllegalStateException("No relays to subscribe to");
        }
        Subscription subscription = new Subscription(NIP01.frame("CLOSE", subscriptionId, null));
        String request = NIP01.frame("REQ", subscriptionId, filters);
        try {
            for (String uri : new LinkedHashSet<>(targets.values())) {
                RelayConnection connection = RelayConnection.open(uri, messageHandler, errorHandler);
                subscription.connections.add(connection);
                connection.send(request);
            }
        } catch (RuntimeException e) {
            subscription.close();
            throw e;
        }
        openSubscriptions.add(subscription);
        return subscription;
    }

    /** Closes every subscription still open. */
    public void close() throws IOException {
        new ArrayList<>(openSubscriptions).forEach(Subscription::close);
    }

    private final class Subscription implements AutoCloseable {

        private final String closeFrame;
        private final List<RelayConnection> connections = new ArrayList<>();

        private Subscription(String closeFrame) {
            this.closeFrame = closeFrame;
        }

        @Override
        public synchronized void close() {
            openSubscriptions.remove(this);
            for (RelayConnection connection : connections) {
                try {
                    connection.send(closeFrame);
                } catch (RuntimeException ignored) {
                    // The socket is already gone; closing it below is all that is left to do.
                }
                connection.close();
            }
            connections.clear();
        }
    }
}
