/*
 * Checks RelayHealthTracker, which turns handshake and ack results into a HEALTHY, DEGRADED or
 * UNAVAILABLE state and counts them in RelayMetrics. It also checks RelayBackoff, which spaces
 * reconnect attempts. One test feeds latencies in turn, one moves a hand-driven clock between
 * failures to check grace periods measured from the last success, and one checks backoff bounds
 * with a seeded Random.
 */
package xyz.lanlevio.nostr.cashu.relay;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import xyz.lanlevio.nostr.cashu.config.RelayOptions;

class RelayHealthTrackerTest {

    /** A clock the test moves by hand. */
    private static final class MovingClock extends Clock {
        private Instant now = Instant.parse("2026-01-01T00:00:00Z");

        void advance(Duration duration) {
            now = now.plus(duration);
        }

        @Override
        public java.time.ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(java.time.ZoneId zone) {
            // Ignores the zone asked for and returns the same clock, so time stays under the
            // test's control.
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }

    private final RelayOptions options = RelayOptions.builder().uri("ws://127.0.0.1:1").build();

    @Test
    void handshakeLatencyFallsIntoHealthBandsAndIsCounted() {
        RelayMetrics metrics = new RelayMetrics();
        RelayHealthTracker tracker = new RelayHealthTracker(options, metrics);
        // With nothing recorded, the relay starts out UNAVAILABLE.
        assertEquals(RelayHealthState.UNAVAILABLE, tracker.currentState());

        tracker.recordHandshake(Duration.ofSeconds(3), true);
        assertEquals(RelayHealthState.HEALTHY, tracker.currentState());
        tracker.recordHandshake(Duration.ofSeconds(10), true);
        // 10 s is still DEGRADED and 11 s is UNAVAILABLE, so the boundary lies between them.
        assertEquals(RelayHealthState.DEGRADED, tracker.currentState());
        tracker.recordHandshake(Duration.ofSeconds(11), true);
        assertEquals(RelayHealthState.UNAVAILABLE, tracker.currentState());
        tracker.recordAck(Duration.ofSeconds(30), true);
        // A successful ack restores HEALTHY even at 30 s latency.
        assertEquals(RelayHealthState.HEALTHY, tracker.currentState());
        // A failed handshake still counts as an attempt and still sets the last latency, here 5
        // ms.
        tracker.recordHandshake(Duration.ofMillis(5), false);

        RelayMetricsSnapshot snapshot = metrics.snapshot();
        // Four handshakes were recorded, three succeeded and one failed; the ack is counted
        // separately.
        assertEquals(4, snapshot.handshakeAttempts());
        assertEquals(1, snapshot.handshakeFailures());
        assertEquals(3, snapshot.handshakeSuccesses());
        assertEquals(1, snapshot.ackSuccesses());
        assertEquals(Duration.ofMillis(5), snapshot.lastHandshakeLatency());
    }

    @Test
    void failuresDegradeAfterTheGracePeriodsSinceTheLastSuccess() {
        MovingClock clock = new MovingClock();
        // One clock drives both the tracker and the metrics.
        RelayHealthTracker tracker = new RelayHealthTracker(options, new RelayMetrics(clock), clock);
        tracker.recordAck(Duration.ofMillis(10), true);

        clock.advance(Duration.ofSeconds(5));
        tracker.recordAck(Duration.ofMillis(10), false);
        // 5 s after the last success, a failure leaves the state HEALTHY.
        assertEquals(RelayHealthState.HEALTHY, tracker.currentState());

        clock.advance(Duration.ofSeconds(5));
        tracker.recordAck(Duration.ofMillis(10), false);
        // 10 s after the last success, another failure drops it to DEGRADED.
        assertEquals(RelayHealthState.DEGRADED, tracker.currentState());

        clock.advance(Duration.ofSeconds(2));
        tracker.recordHandshake(Duration.ofMillis(10), false);
        // 12 s after the last success, a failed handshake makes it UNAVAILABLE.
        assertEquals(RelayHealthState.UNAVAILABLE, tracker.currentState());
    }

    @Test
    void backoffGrowsWithJitterUpToItsCap() {
        RelayBackoff backoff = RelayBackoff.defaults();
        // Seed 7 makes the jitter repeat from run to run.
        Random random = new Random(7);

        long fourth = backoff.delayMillis(4, random);
        // The range is 8000 ±20%.
        assertTrue(fourth >= 6400 && fourth <= 9600, "attempt 4: " + fourth);
        long capped = backoff.delayMillis(10, random);
        // At attempt 10 the range is 30000 ±20%, which is the cap with its jitter.
        assertTrue(capped >= 24000 && capped <= 36000, "attempt 10: " + capped);
        // With no jitter, attempt 1 is exactly 1000 ms.
        assertEquals(1000, backoff.toBuilder().jitterRatio(0).build().delayMillis(1, random));
        // Attempts count from 1; attempt 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> backoff.delayMillis(0, random));
        // A jitter ratio of 2 is refused when the backoff is built.
        assertThrows(IllegalArgumentException.class, () -> backoff.toBuilder().jitterRatio(2).build());
    }
}
