/*
 * Holds an immutable pair of executor settings, a timeout in seconds and a RetryPolicy, built
 * through a mutable Builder whose defaults apply to any setting left unset; defaults() is just an
 * untouched builder.
 */
package xyz.lanlevio.nostr.cashu.config;

import lombok.Getter;
import lombok.NonNull;

import xyz.lanlevio.nostr.cashu.util.RetryPolicy;

/**
 * Configuration for the asynchronous executor: timeout and retry policy.
 */
@Getter
public final class ExecutorOptions {

    private final long timeoutSeconds;
    private final RetryPolicy retryPolicy;

    private ExecutorOptions(Builder builder) {
        this.timeoutSeconds = builder.timeoutSeconds;
        this.retryPolicy = builder.retryPolicy;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static ExecutorOptions defaults() {
        return builder().build();
    }

    public static final class Builder {
        /**
         * Unset builders give a 15-second timeout and no retries.
         */
        private long timeoutSeconds = 15;
        private RetryPolicy retryPolicy = RetryPolicy.noRetries();

        public Builder timeoutSeconds(long timeoutSeconds) {
            // Zero passes this check, so a timeout of 0 is accepted; only negatives are rejected.
            if (timeoutSeconds < 0) {
                throw new IllegalArgumentException("timeoutSeconds must be non-negative");
            }
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        public Builder retryPolicy(@NonNull RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
            return this;
        }

        public ExecutorOptions build() {
            return new ExecutorOptions(this);
        }
    }
}
