package xyz.lanlevio.nostr.cashu.util;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

/**
 * Describes retry behaviour for executor invocations. Callers can supply a policy to tweak exponential backoff,
 * maximum attempts, or which exceptions should trigger another attempt.
 */
@Getter
public final class RetryPolicy {

    /**
     * Under noRetries this predicate is never consulted, because attempt 1 already reaches
     * maxAttempts.
     */
    private static final Predicate<Throwable> ALWAYS_RETRY = throwable -> true;

    /**
     * Maximum number of attempts (including the first) before giving up. Must be at least 1.
     */
    private final int maxAttempts;

    /**
     * Initial backoff delay. Must not be negative.
     */
    @NonNull
    private final Duration initialBackoff;

    /**
     * Exponential multiplier applied to the backoff duration between attempts. Must be at least 1.
     */
    private final double multiplier;

    /**
     * Maximum delay between attempts. Defaults to 5 seconds.
     */
    private final Duration maxBackoff;

    /**
     * Predicate used to determine whether a given failure should trigger a retry.
     */
    @NonNull
    private final Predicate<Throwable> retryOn;

    /**
     * Builder fields left unset arrive as 0 or null. So maxAttempts, initialBackoff and multiplier
     * must be set, or construction throws.
     */
    @Builder(toBuilder = true)
    public RetryPolicy(int maxAttempts, @NonNull Duration initialBackoff, double multiplier, Duration maxBackoff,
            @NonNull Predicate<Throwable> retryOn) {
        if (maxAttempts < 1) {
            throw new IllegalArgumentException("maxAttempts must be at least 1");
        }
        if (initialBackoff.isNegative()) {
            throw new IllegalArgumentException("initialBackoff must be >= 0");
        }
        if (multiplier < 1.0d) {
            throw new IllegalArgumentException("multiplier must be >= 1");
        }
        this.maxAttempts = maxAttempts;
        this.initialBackoff = initialBackoff;
        this.multiplier = multiplier;
        // A null maxBackoff means 5 seconds. A zero cap forces every computed delay to 0.
        this.maxBackoff = maxBackoff == null ? Duration.ofSeconds(5) : maxBackoff;
        this.retryOn = Objects.requireNonNull(retryOn, "retryOn");
    }

    public static RetryPolicy noRetries() {
        return RetryPolicy.builder()
                .maxAttempts(1)
                .initialBackoff(Duration.ZERO)
                .multiplier(1.0d)
                .maxBackoff(Duration.ZERO)
                .retryOn(ALWAYS_RETRY)
                .build();
    }

    /**
     * attempt counts attempts already made. For example, maxAttempts 3 allows retries after
     * attempts 1 and 2 only.
     */
    public boolean shouldRetry(int attempt, Throwable throwable) {
        if (attempt >= maxAttempts) {
            return false;
        }
        Throwable cause = unwrap(throwable);
        return retryOn.test(cause);
    }

    public long nextDelayMillis(int attempt) {
        // Attempts of zero or less return initialBackoff without applying the cap.
        if (attempt <= 0) {
            return initialBackoff.toMillis();
        }
        // Example with initialBackoff 200 ms and multiplier 2: attempt 1 gives 200, 2 gives 400, 3
        // gives 800, then the cap applies. Very large results cast to Long.MAX_VALUE before
        // capping.
        double delay = initialBackoff.toMillis() * Math.pow(multiplier, Math.max(0, attempt - 1));
        long capped = Math.min((long) delay, maxBackoff.toMillis());
        // A negative maxBackoff would give a negative cap, so the delay is clamped to 0.
        return Math.max(0L, capped);
    }

    /**
     * Unwraps both wrapper types so retryOn sees the underlying exception.
     */
    private Throwable unwrap(Throwable throwable) {
        if (throwable instanceof CompletionException completion && completion.getCause() != null) {
            return unwrap(completion.getCause());
        }
        if (throwable instanceof ExecutionException execution && execution.getCause() != null) {
            return unwrap(execution.getCause());
        }
        return throwable;
    }
}
