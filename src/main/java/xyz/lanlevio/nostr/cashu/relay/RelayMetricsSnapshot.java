package xyz.lanlevio.nostr.cashu.relay;

import java.time.Duration;
import java.time.Instant;

/**
 * Immutable snapshot of {@link RelayMetrics}.
 */
public record RelayMetricsSnapshot(
        long handshakeAttempts,
        long handshakeFailures,
        long handshakeSuccesses,
        long ackSuccesses,
        long ackFailures,
        Duration lastHandshakeLatency,
        Duration lastAckLatency,
        Instant lastSuccessfulHandshake,
        Instant lastFailure,
        RelayHealthState healthState) {
}
