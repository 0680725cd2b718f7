/*
 * Part of the stand-in for the Cashu library's wallet client: the HTTP exchange with a mint
 * (java.net.http.HttpClient, JSON by Jackson) that every Request* class goes through. An answer
 * that is not 2xx throws with the mint's error text (NUT error "detail").
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
final class MintHttp {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private MintHttp() {
    }

    /** The path segment of a payment method: its name in lower case, e.g. "bolt11". */
    static String method(@NonNull String method) {
        return method.toLowerCase(Locale.ROOT);
    }

    static <R> R get(@NonNull String mintUrl, String path, Class<R> type) {
        return send(HttpRequest.newBuilder(uri(mintUrl, path)).GET(), type);
    }

    static <R> R post(@NonNull String mintUrl, String path, Object body, Class<R> type) {
        try {
            String json = MAPPER.writeValueAsString(body);
            log.debug("POST {}{}: {}", mintUrl, path, json);
            return send(HttpRequest.newBuilder(uri(mintUrl, path))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json)), type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot serialize request: " + e.getOriginalMessage(), e);
        }
    }

    private static URI uri(String mintUrl, String path) {
        String base = mintUrl.endsWith("/") ? mintUrl.substring(0, mintUrl.length() - 1) : mintUrl;
        return URI.create(base + path);
    }

    private static <R> R send(HttpRequest.Builder builder, Class<R> type) {
        HttpRequest request = builder.timeout(TIMEOUT).header("Accept", "application/json").build();
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException("Mint request " + request.method() + " " + request.uri() + " failed: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted during mint request " + request.uri(), e);
        }
        String body = response.body();
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException(errorText(body, response.statusCode()));
        }
        try {
            return MAPPER.readValue(body, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable answer from " + request.uri() + ": " + e.getOriginalMessage(), e);
        }
    }

    private static String errorText(String body, int status) {
        try {
            JsonNode detail = MAPPER.readTree(body).get("detail");
            if (detail != null && !detail.isNull()) {
                return detail.asText();
            }
        } catch (JsonProcessingException | RuntimeException notJson) {
            // fall through to the raw body
        }
        return body == null || body.isBlank() ? "Mint answered HTTP " + status : body;
    }
}
