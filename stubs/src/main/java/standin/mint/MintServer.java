/*
 * Stand-in Cashu mint server, for running the SDK here without a real mint: the JDK's HttpServer
 * on 127.0.0.1 serving the NUT endpoints the SDK calls (GET /v1/keys[/{id}], GET /v1/keysets,
 * POST /v1/mint/quote/bolt11, GET /v1/mint/quote/bolt11/{quote}, POST /v1/mint/bolt11,
 * POST /v1/swap, POST /v1/melt/quote/bolt11, GET /v1/melt/quote/bolt11/{quote},
 * POST /v1/melt/bolt11, POST /v1/checkstate) over the in-memory ledger in Mint.
 *
 * Its Lightning side is faked: each mint quote is reported paid as soon as it is made, a melt
 * quote is paid by its melt, and a melt quote's amount is read from the bolt11 invoice's amount
 * field. The signing, proof verification and spent-proof bookkeeping are real.
 *
 * Run: java -cp <stubs jar and its dependencies> standin.mint.MintServer [port]   (default 3338)
 * In-process: MintServer mint = MintServer.start(0); mint.getUrl(); ... mint.stop();
 * Errors answer a non-2xx status with {"detail": "...", "code": N}.
 */
package standin.mint;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class MintServer implements AutoCloseable {

    private static final String METHOD = "bolt11";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Mint mint = new Mint();
    private final HttpServer server;
    private final ExecutorService executor;

    private MintServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-mint");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a mint on 127.0.0.1 at the port (0 = a free port). */
    public static MintServer start(int port) {
        try {
            MintServer mintServer = new MintServer(port);
            mintServer.server.start();
            log.info("Stand-in mint on {} (keyset {})", mintServer.getUrl(), mintServer.mint.keysetId());
            return mintServer;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the stand-in mint on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL the SDK takes as mint URL: http://127.0.0.1:PORT */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3338;
        MintServer mintServer = start(port);
        System.out.println("Stand-in Cashu mint (Lightning faked: mint quotes are paid when made) at " + mintServer.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            int status = 200;
            ObjectNode answer;
            try {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange);
            } catch (Mint.MintError e) {
                status = e.status;
                answer = error(e.getMessage(), e.code);
            } catch (JsonProcessingException e) {
                status = 400;
                answer = error("Invalid JSON: " + e.getOriginalMessage(), 0);
            } catch (RuntimeException e) {
                log.error("Stand-in mint failed on {}", exchange.getRequestURI(), e);
                status = 500;
                answer = error(e.toString(), 0);
            }
            if (status != 200) {
                log.debug("{} {} -> {} {}", exchange.getRequestMethod(), exchange.getRequestURI(), status, answer);
            }
            byte[] bytes = mapper.writeValueAsBytes(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private ObjectNode route(String httpMethod, String path, HttpExchange exchange) throws IOException {
        String[] p = path.replaceAll("/+$", "").split("/");
        // p[0] is empty (the path starts with '/'), p[1] must be "v1".
        if (p.length < 3 || !p[1].equals("v1")) {
            throw new Mint.MintError(404, 0, "Not found: " + path);
        }
        boolean get = httpMethod.equals("GET");
        boolean post = httpMethod.equals("POST");
        String what = p[2];
        switch (what) {
            case "keys":
                if (get && p.length <= 4) {
                    return mint.keys(p.length == 4 ? p[3] : null);
                }
                break;
            case "keysets":
                if (get && p.length == 3) {
                    return mint.keysets();
                }
                break;
            case "swap":
                if (post && p.length == 3) {
                    return mint.swap(body(exchange));
                }
                break;
            case "checkstate":
                if (post && p.length == 3) {
                    return mint.checkState(body(exchange));
                }
                break;
            case "mint":
            case "melt":
                boolean isMint = what.equals("mint");
                if (p.length >= 4 && p[3].equals("quote")) {
                    if (post && p.length == 5) {
                        checkMethod(p[4]);
                        return isMint ? mint.createMintQuote(body(exchange)) : mint.createMeltQuote(body(exchange));
                    }
                    if (get && p.length == 6) {
                        checkMethod(p[4]);
                        return isMint ? mint.mintQuote(p[5]) : mint.meltQuote(p[5]);
                    }
                } else if (post && p.length == 4) {
                    checkMethod(p[3]);
                    return isMint ? mint.mint(body(exchange)) : mint.melt(body(exchange));
                }
                break;
            default:
                break;
        }
        throw new Mint.MintError(404, 0, "Not found: " + httpMethod + " " + path);
    }

    private static void checkMethod(String method) {
        if (!METHOD.equals(method)) {
            throw new Mint.MintError(400, 0, "Payment method not supported: " + method);
        }
    }

    private JsonNode body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonNode node = mapper.readTree(text.isBlank() ? "{}" : text);
            if (!node.isObject()) {
                throw new Mint.MintError(400, 0, "Request body must be a JSON object");
            }
            return node;
        }
    }

    private ObjectNode error(String detail, int code) {
        ObjectNode error = mapper.createObjectNode();
        error.put("detail", detail);
        error.put("code", code);
        return error;
    }
}
