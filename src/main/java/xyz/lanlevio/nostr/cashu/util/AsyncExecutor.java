package xyz.lanlevio.nostr.cashu.util;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Centralised mechanism for executing asynchronous tasks with optional retry behaviour.
 * <p>
 * The executor provides a default {@link RetryPolicy} that can be overridden for individual
 * calls. Implementations are free to plug in their own scheduling, thread pools or telemetry.
 * </p>
 */
public interface AsyncExecutor {

    /**
     * Execute the supplied task using the executor's default {@link RetryPolicy}.
     *
     * @param task async work to execute
     * @param <T>  result type
     * @return future completing with the task result or a failure after exhausting retries
     */
    default <T> CompletableFuture<T> execute(Supplier<T> task) {
        // Delegates with defaultRetryPolicy(), so an implementation that overrides that method
        // also changes what this overload does.
        return execute(task, defaultRetryPolicy());
    }

    /**
     * Execute the supplied task with an explicit retry policy override.
     *
     * @param task        async work to execute
     * @param retryPolicy retry behaviour to apply for this invocation; may be {@code null}
     *                    to fall back to the executor default
     * @param <T>         result type
     * @return future completing with the task result or a failure after exhausting retries
     */
    <T> CompletableFuture<T> execute(Supplier<T> task, RetryPolicy retryPolicy);

    /**
     * Retry policy applied when callers do not supply an explicit policy.
     *
     * @return default retry policy
     */
    default RetryPolicy defaultRetryPolicy() {
        // A single attempt: maxAttempts is 1, so shouldRetry is false after the first failure, and
        // that failure reaches the caller.
        return RetryPolicy.noRetries();
    }
}
