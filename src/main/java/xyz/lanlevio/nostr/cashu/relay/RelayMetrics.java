/*
 * Accumulates relay handshake and ACK outcomes in atomic counters and references, each of which
 * updates without locks. The health state changes only through updateState and starts as
 * UNAVAILABLE. Both record methods store the latest latency and stamp success or failure times
 * from the injected clock. snapshot copies everything into an immutable RelayMetricsSnapshot.
 */
package xyz.lanlevio.nostr.cashu.relay;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Mutable metrics collector for connector-level observability.
 */
public final class RelayMetrics {

    private final AtomicLong handshakeAttempts = new AtomicLong();
    private final AtomicLong handshakeFailures = new AtomicLong();
    private final AtomicLong ackSuccesses = new AtomicLong();
    private final AtomicLong ackFailures = new AtomicLong();

    private final AtomicReference<Duration> lastHandshakeLatency = new AtomicReference<>(Duration.ZERO);
    private final AtomicReference<Duration> lastAckLatency = new AtomicReference<>(Duration.ZERO);

    private final AtomicReference<Instant> lastSuccess = new AtomicReference<>();
    private final AtomicReference<Instant> lastFailure = new AtomicReference<>();
    /**
     * Recording outcomes never changes this value by itself; it stays UNAVAILABLE until a caller
     * passes a new state to updateState.
     */
    private final AtomicReference<RelayHealthState> state = new AtomicReference<>(RelayHealthState.UNAVAILABLE);

    private final Clock clock;

    public RelayMetrics() {
        this(Clock.systemUTC());
    }

    public RelayMetrics(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Every handshake counts as an attempt, and only failures are counted separately. Successes
     * are not stored but derived in snapshot.
     */
    public void recordHandshake(Duration latency, boolean success) {
        Objects.requireNonNull(latency, "latency");
        handshakeAttempts.incrementAndGet();
        lastHandshakeLatency.set(latency);
        Instant now = clock.instant();
        if (success) {
            lastSuccess.set(now);
        } else {
            handshakeFailures.incrementAndGet();
            lastFailure.set(now);
        }
    }

    /**
     * ACKs have no attempt counter, only separate success and failure counts. A successful ACK
     * also moves the same lastSuccess time that handshakes use.
     */
    public void recordAck(Duration latency, boolean success) {
        Objects.requireNonNull(latency, "latency");
        lastAckLatency.set(latency);
        Instant now = clock.instant();
        if (success) {
            ackSuccesses.incrementAndGet();
            lastSuccess.set(now);
        } else {
            ackFailures.incrementAndGet();
            lastFailure.set(now);
        }
    }

    public void updateState(RelayHealthState newState) {
        Objects.requireNonNull(newState, "newState");
        state.set(newState);
    }

    public RelayHealthState getState() {
        return state.get();
    }

    /**
     * Handshake successes are attempts minus failures, so 10 attempts and 3 failures give 7. Each
     * value is read on its own, so a record call running concurrently can land between the reads.
     * The lastSuccess passed in reflects the latest successful handshake or ACK.
     */
    public RelayMetricsSnapshot snapshot() {
        return new RelayMetricsSnapshot(
                handshakeAttempts.get(),
                handshakeFailures.get(),
                handshakeAttempts.get() - handshakeFailures.get(),
                ackSuccesses.get(),
                ackFailures.get(),
                lastHandshakeLatency.get(),
                lastAckLatency.get(),
                lastSuccess.get(),
                lastFailure.get(),
                state.get());
    }
}
