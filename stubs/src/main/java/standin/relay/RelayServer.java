/*
 * Stand-in Nostr relay for building and testing the SDK here: a NIP-01 relay on 127.0.0.1
 * (Java-WebSocket server), events held in memory. EVENT is checked (NIP-01 id), stored and
 * answered ["OK", id, true, ""]; a kind-5 event also removes its author's events that its "e" tags
 * name (NIP-09). REQ sends the stored events that match its filters, then EOSE, then matching new
 * events live until CLOSE or the socket closes. It does not verify signatures.
 *
 * Start by hand: java -cp <stubs jar and its dependencies> standin.relay.RelayServer PORT
 * In tests: RelayServer relay = RelayServer.start(0); relay.getUrl(); relay.stop();
 */
package standin.relay;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.encoders.Hex;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Incoming frames go through onMessage, which dispatches EVENT, REQ and CLOSE and answers
 * malformed input with a NOTICE. Both publishing and a REQ replay run under the lock on the store,
 * so a new subscription gets each event exactly once, either in its replay or live. Each
 * connection's subscriptions sit in a map that is created on open and dropped on close.
 */
public final class RelayServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String HOST = "127.0.0.1";

    private final Server server;

    private RelayServer(Server server) {
        this.server = server;
    }

    /**
     * Starts a relay on 127.0.0.1 and returns once it listens. Port 0 takes a free port; getPort()
     * then tells which.
     */
    public static RelayServer start(int port) {
        Server server = new Server(new InetSocketAddress(HOST, port));
        server.setReuseAddr(true);
        server.start();
        try {
            if (!server.started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Relay did not start on port " + port);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while starting the relay", e);
        }
        if (server.startFailure != null) {
            throw new IllegalStateException("Relay cannot listen on port " + port + ": "
                    + server.startFailure.getMessage(), server.startFailure);
        }
        return new RelayServer(server);
    }

    public int getPort() {
        return server.getPort();
    }

    /** ws://127.0.0.1:PORT */
    public String getUrl() {
        return "ws://" + HOST + ":" + getPort();
    }

    /** Closes every connection and stops listening. */
    public void stop() {
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: RelayServer PORT");
            System.exit(2);
        }
        RelayServer relay = start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(relay::stop));
        System.out.println("Stand-in Nostr relay listening on " + relay.getUrl());
    }

    private static final class Server extends WebSocketServer {

        private final CountDownLatch started = new CountDownLatch(1);
        private volatile Exception startFailure;
        private final EventStore store = new EventStore();
        /** Per connection: the open subscriptions, their filters by subscription id. */
        private final Map<WebSocket, Map<String, List<JsonNode>>> subscriptions = new ConcurrentHashMap<>();

        private Server(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            subscriptions.put(conn, new ConcurrentHashMap<>());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            subscriptions.remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                // The server itself failed, e.g. it could not bind its port.
                startFailure = ex;
                started.countDown();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            JsonNode node;
            try {
                node = JSON.readTree(message);
            } catch (JsonProcessingException e) {
                send(conn, "NOTICE", "invalid: not JSON");
                return;
            }
            if (node == null || !node.isArray() || node.size() < 2) {
                send(conn, "NOTICE", "invalid: not a Nostr message");
                return;
            }
            switch (node.get(0).asText()) {
                case "EVENT" -> onEvent(conn, node.get(1));
                case "REQ" -> onRequest(conn, node);
                case "CLOSE" -> subscriptions.getOrDefault(conn, Map.of()).remove(node.get(1).asText());
                default -> send(conn, "NOTICE", "invalid: unknown command " + node.get(0).asText());
            }
        }

        private void onEvent(WebSocket conn, JsonNode event) {
            String problem = validate(event);
            String id = event.path("id").asText();
            if (problem != null) {
                send(conn, "OK", id, false, "invalid: " + problem);
                return;
            }
            synchronized (store) {
                // The deletion runs before add, so it takes effect even when this kind-5 event
                // turns out to be a duplicate.
                if (event.get("kind").asInt() == 5) {
                    store.applyDeletion(event);
                }
                if (!store.add(event)) {
                    send(conn, "OK", id, true, "duplicate: already have this event");
                    return;
                }
                send(conn, "OK", id, true, "");
                subscriptions.forEach((subscriber, subs) -> subs.forEach((subscriptionId, filters) -> {
                    if (EventStore.matchesAny(filters, event)) {
                        send(subscriber, "EVENT", subscriptionId, event);
                    }
                }));
            }
        }

        private void onRequest(WebSocket conn, JsonNode request) {
            String subscriptionId = request.get(1).asText();
            List<JsonNode> filters = new ArrayList<>();
            for (int i = 2; i < request.size(); i++) {
                if (!request.get(i).isObject()) {
                    send(conn, "CLOSED", subscriptionId, "invalid: a filter must be an object");
                    return;
                }
                filters.add(request.get(i));
            }
            synchronized (store) {
                store.query(filters).forEach(event -> send(conn, "EVENT", subscriptionId, event));
                send(conn, "EOSE", subscriptionId);
                // If the connection has already closed, getOrDefault hands back a throwaway map,
                // so the subscription is registered nowhere.
                subscriptions.getOrDefault(conn, new ConcurrentHashMap<>()).put(subscriptionId, filters);
            }
        }

        /** Null when the event is well formed and its id is the NIP-01 hash; else what is wrong. */
        private static String validate(JsonNode event) {
            if (event == null || !event.isObject() || !event.path("id").isTextual() || !event.path("pubkey").isTextual()
                    || !event.path("created_at").isIntegralNumber() || !event.path("kind").isIntegralNumber()
                    || !event.path("tags").isArray() || !event.path("content").isTextual() || !event.path("sig").isTextual()) {
                return "malformed event";
            }
            for (JsonNode tag : event.get("tags")) {
                if (!tag.isArray()) {
                    return "malformed tag";
                }
            }
            ArrayNode serialized = JSON.createArrayNode()
                    .add(0)
                    .add(event.get("pubkey"))
                    .add(event.get("created_at"))
                    .add(event.get("kind"))
                    .add(event.get("tags"))
                    .add(event.get("content"));
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(JSON.writeValueAsString(serialized).getBytes(StandardCharsets.UTF_8));
                return Hex.toHexString(hash).equals(event.get("id").asText()) ? null : "event id does not match";
            } catch (JsonProcessingException | NoSuchAlgorithmException e) {
                return "cannot hash event";
            }
        }

        private static void send(WebSocket conn, Object... message) {
            ArrayNode array = JSON.createArrayNode();
            for (Object part : message) {
                array.add(JSON.<JsonNode>valueToTree(part));
            }
            try {
                conn.send(JSON.writeValueAsString(array));
            } catch (JsonProcessingException | WebsocketNotConnectedException e) {
                // The connection is gone; there is no one left to tell.
            }
        }
    }
}
