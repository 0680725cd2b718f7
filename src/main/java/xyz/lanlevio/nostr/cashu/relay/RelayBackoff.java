/*
 * Holds validated exponential-backoff settings and turns a 1-based attempt number into a
 * randomized delay in milliseconds. Instances come only from the Builder: build fills unset delays
 * with 1 s and 30 s, then the private constructor checks that the multiplier is at least 1 and
 * jitterRatio lies within 0 to 1. delayMillis grows the initial delay by the multiplier for each
 * attempt, caps it at maxDelay, then samples uniformly within plus or minus jitterRatio of that
 * value. toBuilder lets callers derive a changed copy.
 */
package xyz.lanlevio.nostr.cashu.relay;

import java.time.Duration;
import java.util.Objects;
import java.util.Random;

/**
 * Immutable configuration for exponential backoff with jitter.
 */
public final class RelayBackoff {

    private static final double DEFAULT_JITTER_RATIO = 0.2d;

    private final Duration initialDelay;
    private final Duration maxDelay;
    private final double multiplier;
    private final double jitterRatio;

    /**
     * The checks throw before any field can reach an instance, so a bad builder never yields a
     * RelayBackoff. Durations are only checked for null here.
     */
    private RelayBackoff(Builder builder) {
        this.initialDelay = Objects.requireNonNull(builder.initialDelay, "initialDelay");
        this.maxDelay = Objects.requireNonNull(builder.maxDelay, "maxDelay");
        if (builder.multiplier < 1.0d) {
            throw new IllegalArgumentException("multiplier must be >= 1");
        }
        if (builder.jitterRatio < 0 || builder.jitterRatio > 1) {
            throw new IllegalArgumentException("jitterRatio must be between 0 and 1");
        }
        this.multiplier = builder.multiplier;
        this.jitterRatio = builder.jitterRatio;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the default configuration: 1 second initial delay, doubling each attempt up to 30 seconds with 20% jitter.
     */
    public static RelayBackoff defaults() {
        return builder()
                .initialDelay(Duration.ofSeconds(1))
                .multiplier(2.0d)
                .maxDelay(Duration.ofSeconds(30))
                .jitterRatio(DEFAULT_JITTER_RATIO)
                .build();
    }

    public Duration getInitialDelay() {
        return initialDelay;
    }

    public Duration getMaxDelay() {
        return maxDelay;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public double getJitterRatio() {
        return jitterRatio;
    }

    /**
     * Calculate the delay for a given attempt using the supplied randomness.
     *
     * @param attempt attempt number (1-based)
     * @param random  randomness source
     * @return the backoff delay in milliseconds
     */
    public long delayMillis(int attempt, Random random) {
        if (attempt < 1) {
            throw new IllegalArgumentException("attempt must be >= 1");
        }
        Objects.requireNonNull(random, "random");

        // With the defaults, attempt 3 gives 1000 * 2^2 = 4000 ms, and attempt 6 gives 32000,
        // which the cap lowers to 30000. A very large attempt drives Math.pow to infinity, which
        // the cap also bounds.
        double base = initialDelay.toMillis() * Math.pow(multiplier, Math.max(0, attempt - 1));
        double capped = Math.min(base, maxDelay.toMillis());
        // A zero or negative cap, such as one coming from a zero initial delay, returns 0 without
        // drawing a random value.
        if (capped <= 0) {
            return 0L;
        }

        double jitter = capped * jitterRatio;
        double min = Math.max(0d, capped - jitter);
        double max = capped + jitter;
        // The range widens by the jitter on both sides. A value of 4000 ms with ratio 0.2 samples
        // from 3200 to 4800, and a capped 30000 samples from 24000 to 36000, so a result can
        // exceed maxDelay.
        double sampled = min + ((max - min) * random.nextDouble());
        return Math.max(0L, Math.round(sampled));
    }

    public Builder toBuilder() {
        return builder()
                .initialDelay(initialDelay)
                .maxDelay(maxDelay)
                .multiplier(multiplier)
                .jitterRatio(jitterRatio);
    }

    public static final class Builder {

        private Duration initialDelay;
        private Duration maxDelay;
        private double multiplier = 2.0d;
        private double jitterRatio = DEFAULT_JITTER_RATIO;

        private Builder() {
        }

        public Builder initialDelay(Duration initialDelay) {
            this.initialDelay = initialDelay;
            return this;
        }

        public Builder maxDelay(Duration maxDelay) {
            this.maxDelay = maxDelay;
            return this;
        }

        public Builder multiplier(double multiplier) {
            this.multiplier = multiplier;
            return this;
        }

        public Builder jitterRatio(double jitterRatio) {
            this.jitterRatio = jitterRatio;
            return this;
        }

        /**
         * Missing delays are filled in on this builder itself, so later build calls on the same
         * builder keep those defaults.
         */
        public RelayBackoff build() {
            if (initialDelay == null) {
                initialDelay = Duration.ofSeconds(1);
            }
            if (maxDelay == null) {
                maxDelay = Duration.ofSeconds(30);
            }
            return new RelayBackoff(this);
        }
    }
}
