/*
 * Checks how NostrCashuOptions collects relays given as RelayOptions, as RelayConfig or as a map,
 * and how it derives URIs, write secrets and metrics per alias. It also checks how entries merge
 * when an alias repeats, how RelayConfig merges and converts to RelayOptions, and the timeout
 * guard in the executor options builder.
 */
package xyz.lanlevio.nostr.cashu.config;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NostrCashuOptionsTest {

    @Test
    void buildsRelaysSecretsAndMetricsFromEveryKindOfEntry() {
        RelayOptions primary = RelayOptions.builder().uri("ws://127.0.0.1:1").writeAuthSecret("write-1").build();
        NostrCashuOptions options = NostrCashuOptions.builder()
                .relay("primary", primary)
                .relay("backup", RelayConfig.of("ws://127.0.0.1:2"))
                .relaysFromConfig(Map.of("archive", RelayConfig.builder().uri("ws://127.0.0.1:3").readAuthSecret("read-3").build()))
                .authSecret("primary", "alias-secret")
                .authSecrets(Map.of("backup", "backup-secret"))
                .executorOptions(ExecutorOptions.builder().timeoutSeconds(4).build())
                .build();

        // Aliases come back in the order they were added, across relay and relaysFromConfig calls
        // alike.
        assertEquals(List.of("primary", "backup", "archive"), List.copyOf(options.relayUris().keySet()));
        assertEquals("ws://127.0.0.1:3", options.relayUris().get("archive"));
        // The relay's own write secret wins over the alias secret; read secrets are never listed.
        assertEquals(Map.of("primary", "write-1", "backup", "backup-secret"), options.relaySecrets());
        // assertSame: the options hand out the relay's own metrics object, so counts recorded
        // through either reference are the same counts.
        assertSame(primary.getMetrics(), options.relayMetrics().get("primary"));
        assertEquals("ws://127.0.0.1:2", options.relay("backup").orElseThrow().getUri());
        // An unknown alias gives an empty Optional rather than throwing.
        assertTrue(options.relay("missing").isEmpty());
        assertEquals(4, options.getExecutorOptions().getTimeoutSeconds());
    }

    @Test
    void addingAnAliasTwiceMergesWithTheLaterValuesWinning() {
        RelayOptions first = RelayOptions.builder().uri("ws://127.0.0.1:1").writeAuthSecret("w").readAuthSecret("r").build();
        RelayOptions second = RelayOptions.builder().uri("ws://127.0.0.1:9").handshakeTimeout(Duration.ofSeconds(7)).build();

        // With the same alias given twice, the later entry is merged over the earlier one instead
        // of replacing it.
        RelayOptions merged = NostrCashuOptions.builder().relay("a", first).relay("a", second).build().relay("a").orElseThrow();

        assertEquals("ws://127.0.0.1:9", merged.getUri());
        assertEquals(Duration.ofSeconds(7), merged.getHandshakeTimeout());
        // The second entry set no secrets, so both secrets of the first survive, while its URI and
        // timeout win.
        assertEquals("w", merged.getWriteAuthSecret());
        assertEquals("r", merged.getReadAuthSecret());
        // Merging with null returns the receiver itself.
        assertSame(first, first.merge(null));
    }

    @Test
    void relayConfigMergeKeepsSecretsTheOverrideLeavesOut() {
        RelayConfig base = RelayConfig.builder().uri("ws://127.0.0.1:1").writeAuthSecret("w").readAuthSecret("r").build();

        // The override sets a blank write secret and no read secret.
        RelayConfig merged = base.merge(RelayConfig.builder().uri("ws://127.0.0.1:2").writeAuthSecret(" ").build());

        assertEquals("ws://127.0.0.1:2", merged.getUri());
        assertEquals("r", merged.getReadAuthSecret());
        // The blank write secret replaced "w", and writeSecret() reports the blank value as
        // absent; the read secret, which the override left out, stays "r".
        assertTrue(merged.writeSecret().isEmpty());
        RelayOptions fromConfig = RelayOptions.fromConfig(merged);
        // The config carried no handshake timeout, so fromConfig fills in three seconds.
        assertEquals(Duration.ofSeconds(3), fromConfig.getHandshakeTimeout());
        assertEquals("r", fromConfig.readSecret().orElseThrow());
        assertThrows(IllegalArgumentException.class, () -> RelayOptions.fromConfig(null));
    }

    @Test
    void negativeTimeoutIsRefused() {
        ExecutorOptions.Builder builder = ExecutorOptions.builder();

        // A negative timeout throws at the setter and leaves the builder usable, still holding the
        // default of 15 seconds.
        assertThrows(IllegalArgumentException.class, () -> builder.timeoutSeconds(-1));
        assertEquals(15, builder.build().getTimeoutSeconds());
    }
}
