package xyz.lanlevio.nostr.cashu.relay;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import xyz.lanlevio.nostr.cashu.config.RelayOptions;

/**
 * Threadsafe helper that applies {@link RelayOptions} policies to raw timing
 * observations and emits normalized {@link RelayHealthState} transitions via
 * {@link RelayMetrics}.
 *
 * <p>Usage pattern:
 * <ol>
 *     <li>Instantiate per-relay tracker.</li>
 *     <li>Call {@link #recordHandshake(Duration, boolean)} when a handshake
 *     completes or fails.</li>
 *     <li>Call {@link #recordAck(Duration, boolean)} when an ACK is received
 *     or fails.</li>
 *     <li>Invoke {@link #currentState()} to surface the latest health summary.</li>
 * </ol>
 *
 * <p>The helper never performs I/O.</p>
 */
public final class RelayHealthTracker {

    private final RelayOptions options;
    private final RelayMetrics metrics;
    private final Clock clock;
    /**
     * This field is separate from the one in RelayMetrics. It drives state decisions and is
     * guarded by the synchronized methods.
     */
    private Instant lastSuccess;

    public RelayHealthTracker(RelayOptions options, RelayMetrics metrics, Clock clock) {
        this.options = Objects.requireNonNull(options, "options");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
        // A null clock falls back to system UTC rather than failing.
        this.clock = Objects.requireNonNullElse(clock, Clock.systemUTC());
    }

    public RelayHealthTracker(RelayOptions options, RelayMetrics metrics) {
        this(options, metrics, Clock.systemUTC());
    }

    /**
     * Record an observed handshake.
     *
     * @param latency measured latency
     * @param success whether the handshake succeeded
     */
    public synchronized void recordHandshake(Duration latency, boolean success) {
        Objects.requireNonNull(latency, "latency");
        // Metrics are recorded before the state is evaluated, so counters include every
        // observation.
        metrics.recordHandshake(latency, success);
        if (success) {
            lastSuccess = clock.instant();
            applySuccessLatency(latency);
        } else {
            applyFailureState();
        }
    }

    /**
     * Record an observed ACK.
     *
     * @param latency measured latency
     * @param success {@code true} when the payload was acknowledged successfully
     */
    public synchronized void recordAck(Duration latency, boolean success) {
        Objects.requireNonNull(latency, "latency");
        metrics.recordAck(latency, success);
        if (success) {
            lastSuccess = clock.instant();
            // A successful ACK marks the relay HEALTHY whatever its latency, unlike a handshake.
            metrics.updateState(RelayHealthState.HEALTHY);
        } else {
            applyFailureState();
        }
    }

    /**
     * Returns the most recent health state.
     */
    public synchronized RelayHealthState currentState() {
        return metrics.getState();
    }

    /**
     * The bands are: up to the handshake timeout is HEALTHY, up to the degraded grace period is
     * DEGRADED, and beyond that is UNAVAILABLE. If the grace period is not longer than the
     * timeout, the DEGRADED band is empty.
     */
    private void applySuccessLatency(Duration latency) {
        Duration handshakeTarget = options.getHandshakeTimeout();
        Duration degradedThreshold = options.getDegradedGracePeriod();
        if (latency.compareTo(handshakeTarget) <= 0) {
            metrics.updateState(RelayHealthState.HEALTHY);
        } else if (latency.compareTo(degradedThreshold) <= 0) {
            metrics.updateState(RelayHealthState.DEGRADED);
        } else {
            metrics.updateState(RelayHealthState.UNAVAILABLE);
        }
    }

    private void applyFailureState() {
        Instant now = clock.instant();
        Duration sinceSuccess;
        if (lastSuccess == null) {
            // With no success yet, the relay goes straight to UNAVAILABLE whenever both grace
            // periods together are under a year.
            sinceSuccess = Duration.ofDays(365); // effectively never seen
        } else {
            sinceSuccess = Duration.between(lastSuccess, now);
        }
        Duration degradedThreshold = options.getDegradedGracePeriod();
        Duration unavailableGrace = options.getUnavailableGracePeriod();
        // With a 10 s degraded grace and 20 s unavailable grace, a failure 15 s after the last
        // success gives DEGRADED, and one at 30 s or later gives UNAVAILABLE. A failure under 10 s
        // leaves the state unchanged.
        if (sinceSuccess.compareTo(degradedThreshold.plus(unavailableGrace)) >= 0) {
            metrics.updateState(RelayHealthState.UNAVAILABLE);
        } else if (sinceSuccess.compareTo(degradedThreshold) >= 0) {
            metrics.updateState(RelayHealthState.DEGRADED);
        }
    }
}
