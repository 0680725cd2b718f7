/*
 * Checks DefaultSplitService against a MintUtil given its denominations directly. It also checks
 * that a MintUtil built from a mint URL reads its denominations from the /v1/keys reply of a local
 * HttpServer.
 */
package xyz.lanlevio.nostr.cashu.services.impl;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import xyz.lanlevio.nostr.cashu.util.MintUtil;

class DefaultSplitServiceTest {

    private final DefaultSplitService splitService = new DefaultSplitService();
    /**
     * The denominations are given out of order, so the splits below also show the service sorting
     * them.
     */
    private final MintUtil mintUtil = new MintUtil("sat", "http://127.0.0.1:1", "00abcdef01234567", List.of(2, 1, 8, 4, 16));

    @Test
    void allDenominationsGiveTheFewestOutputsLargestFirst() {
        Map<Integer, Integer> split = splitService.withAllDenominations(13, mintUtil);

        assertEquals(Map.of(8, 1, 4, 1, 1, 1), split);
        assertEquals(List.of(8, 4, 1), new ArrayList<>(split.keySet()));
        // 47 uses every denomination: 16×2 + 8 + 4 + 2 + 1.
        assertEquals(Map.of(16, 2, 8, 1, 4, 1, 2, 1, 1, 1), splitService.withAllDenominations(47, mintUtil));
        // Zero yields an empty map, not an error.
        assertEquals(Map.of(), splitService.withAllDenominations(0, mintUtil));
    }

    @Test
    void amountsAreCountedInOneDenomination() {
        // The smallest denomination here is 1, so 5 counts as five ones.
        assertEquals(Map.of(1, 5), splitService.withSmallestDenomination(5, mintUtil));
        assertEquals(Map.of(4, 3), splitService.withDenomination(12, 4));
    }

    @Test
    void anAmountTheMintCannotRepresentIsRefused() {
        MintUtil evenOnly = new MintUtil("sat", "http://127.0.0.1:1", "00abcdef01234567", List.of(2, 4));

        // With only 2 and 4, the split takes one 4, leaves 1 over and throws.
        assertThrows(IllegalArgumentException.class, () -> splitService.withAllDenominations(5, evenOnly));
    }

    @Test
    void aMintsDenominationsAreThoseOfOneKeysetThatFitAnAmount() throws IOException {
        String key = "\"0279be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798\"";
        // Keyset 00aa lists 1 and 2 plus two amounts above Integer.MAX_VALUE (2147483647); keyset
        // 00bb lists 4 and 8.
        byte[] keys = ("{\"keysets\":[{\"id\":\"00aa\",\"unit\":\"sat\",\"keys\":{\"1\":" + key + ",\"2\":" + key
                + ",\"2147483648\":" + key + ",\"4294967296\":" + key + "}},"
                + "{\"id\":\"00bb\",\"unit\":\"sat\",\"keys\":{\"4\":" + key + ",\"8\":" + key + "}}]}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer mint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mint.createContext("/v1/keys", exchange -> {
            exchange.sendResponseHeaders(200, keys.length);
            exchange.getResponseBody().write(keys);
            exchange.close();
        });
        mint.start();
        try {
            // The two-argument constructor fetches the keys from the mint.
            MintUtil fromMint = new MintUtil("sat", "http://127.0.0.1:" + mint.getAddress().getPort());

            // Whichever keyset MintUtil picks, its denominations must match that keyset's entry,
            // and for 00aa the two oversized amounts are left out.
            assertEquals(Map.of("00aa", List.of(1, 2), "00bb", List.of(4, 8)).get(fromMint.getKeysetId()), fromMint.getDenominations());
        } finally {
            // stop(0) in finally shuts the server down without waiting, even when the assertion
            // fails.
            mint.stop(0);
        }
    }
}
