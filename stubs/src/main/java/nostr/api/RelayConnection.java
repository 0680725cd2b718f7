/*
 * Stand-in transport of the Nostr library: one WebSocket to one relay (java.net.http), opened when
 * something is sent. Each complete text frame goes to a handler, and a failure of the socket, or a
 * close the relay started, to a failure handler.
 */
package nostr.api;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class RelayConnection implements WebSocket.Listener {

    /** How long to wait to connect, to send a frame, or for a relay's answer. */
    static final Duration TIMEOUT = Duration.ofSeconds(10);

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private final String uri;
    private final Consumer<String> messageHandler;
    private final Consumer<Throwable> failureHandler;
    private final StringBuilder partial = new StringBuilder();
    private volatile boolean closing;
    private WebSocket socket;

    private RelayConnection(String uri, Consumer<String> messageHandler, Consumer<Throwable> failureHandler) {
        this.uri = uri;
        this.messageHandler = messageHandler;
        this.failureHandler = failureHandler;
    }

    /** Connects to the relay; throws IllegalStateException when it cannot be reached in time. */
    static RelayConnection open(String uri, Consumer<String> messageHandler, Consumer<Throwable> failureHandler) {
        RelayConnection connection = new RelayConnection(uri, messageHandler, failureHandler);
        connection.socket = connection.await(HTTP.newWebSocketBuilder()
                .connectTimeout(TIMEOUT)
                .buildAsync(URI.create(uri), connection), "connect to");
        return connection;
    }

    /**
     * Connects, sends the frames, gathers every frame the relay answers until one satisfies
     * {@code last} (included), sends the closing frame if there is one, then closes. Throws
     * IllegalStateException when the relay cannot be reached, fails, or does not answer in time.
     */
    static List<String> exchange(String uri, List<String> frames, Predicate<String> last, String closingFrame) {
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        CompletableFuture<Void> done = new CompletableFuture<>();
        RelayConnection connection = open(uri, message -> {
            received.add(message);
            if (last.test(message)) {
                done.complete(null);
            }
        }, done::completeExceptionally);
        try {
            frames.forEach(connection::send);
            connection.await(done, "get an answer from");
            if (closingFrame != null) {
                connection.send(closingFrame);
            }
            synchronized (received) {
                return new ArrayList<>(received);
            }
        } finally {
            connection.close();
        }
    }

    /** Sends one text frame and waits until it has gone out. */
    synchronized void send(String text) {
        await(socket.sendText(text, true), "send to");
    }

    /** Closes the socket; the relay's answering close is not reported as a failure. */
    void close() {
        if (closing) {
            return;
        }
        closing = true;
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "")
                .orTimeout(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
                .whenComplete((ignored, error) -> {
                    if (error != null) {
                        socket.abort();
                    }
                });
    }

    @Override
    public void onOpen(WebSocket webSocket) {
        webSocket.request(1);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        partial.append(data);
        if (last) {
            String message = partial.toString();
            partial.setLength(0);
            try {
                messageHandler.accept(message);
            } finally {
                webSocket.request(1);
            }
        } else {
            webSocket.request(1);
        }
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        if (!closing) {
            closing = true;
            failureHandler.accept(new IOException("Relay " + uri + " closed the connection: " + statusCode + " " + reason));
        }
        return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        if (!closing) {
            closing = true;
            failureHandler.accept(error);
        }
    }

    private <T> T await(CompletableFuture<T> future, String action) {
        try {
            return future.get(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException("Cannot " + action + " relay " + uri + ": " + cause, cause);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new IllegalStateException("Timed out trying to " + action + " relay " + uri, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted trying to " + action + " relay " + uri, e);
        }
    }
}
