/*
 * Runs a supplier on an executor and completes one caller-facing future, resubmitting the supplier
 * after failures as a RetryPolicy allows. execute picks the policy, creates the result future and
 * starts schedule at attempt 1. schedule re-invokes itself from each attempt's completion
 * callback, passing the same target future so whichever attempt finishes last settles it. A
 * positive timeout fails the target after that many seconds, and schedule launches nothing once
 * the target is done.
 */
package xyz.lanlevio.nostr.cashu.util;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.nostr.cashu.config.ExecutorOptions;

/**
 * Default {@link AsyncExecutor} backed by a {@link java.util.concurrent.Executor} and a
 * {@link RetryPolicy}. Uses a cached thread pool unless an explicit executor is supplied.
 */
@Slf4j
public class DefaultAsyncExecutor implements AsyncExecutor {

    private final Executor executor;
    private final long timeoutSeconds;
    private final RetryPolicy retryPolicy;

    public DefaultAsyncExecutor() {
        this(Executors.newCachedThreadPool(), ExecutorOptions.defaults());
    }

    public DefaultAsyncExecutor(Executor executor, long timeoutSeconds) {
        this(executor, ExecutorOptions.builder()
                .timeoutSeconds(timeoutSeconds)
                .build());
    }

    public DefaultAsyncExecutor(Executor executor, ExecutorOptions options) {
        log.debug("DefaultAsyncExecutor initialised");
        Objects.requireNonNull(executor, "executor");
        Objects.requireNonNull(options, "options");
        this.executor = executor;
        this.timeoutSeconds = options.getTimeoutSeconds();
        this.retryPolicy = options.getRetryPolicy();
    }

    public DefaultAsyncExecutor(ExecutorOptions options) {
        this(Executors.newCachedThreadPool(), options);
    }

    @Override
    public RetryPolicy defaultRetryPolicy() {
        return retryPolicy;
    }

    @Override
    public <T> CompletableFuture<T> execute(Supplier<T> task, RetryPolicy retryPolicy) {
        log.debug("execute called");
        Objects.requireNonNull(task, "task");
        // A null argument falls back to the instance policy, which may itself be null, hence the
        // second check that falls back to a single attempt.
        RetryPolicy effectivePolicy = retryPolicy != null ? retryPolicy : this.retryPolicy;
        if (effectivePolicy == null) {
            effectivePolicy = RetryPolicy.noRetries();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        schedule(task, effectivePolicy, 1, result);
        // Zero or negative timeoutSeconds means the future has no deadline.
        if (timeoutSeconds > 0) {
            result.orTimeout(timeoutSeconds, TimeUnit.SECONDS);
        }
        return result;
    }

    private <T> void schedule(Supplier<T> task, RetryPolicy policy,
            int attempt, CompletableFuture<T> target) {
        // Stops the retry chain after a timeout, cancellation or external completion; an attempt
        // already running is not interrupted.
        if (target.isDone()) {
            return;
        }
        CompletableFuture.supplyAsync(task, executor).whenComplete((value, throwable) -> {
            if (throwable == null) {
                target.complete(value);
                return;
            }

            // supplyAsync reports the supplier's exception wrapped in CompletionException, so it
            // is unwrapped before the policy tests it and the caller receives it.
            Throwable cause = unwrap(throwable);
            if (!policy.shouldRetry(attempt, cause)) {
                target.completeExceptionally(cause);
                return;
            }

            // With a 100 ms initial backoff and multiplier 2, the delay after attempt 3 is 100 ×
            // 2² = 400 ms, capped at maxBackoff.
            long delay = policy.nextDelayMillis(attempt);
            Runnable retry = () -> schedule(task, policy, attempt + 1, target);

            // Zero delay resubmits at once; otherwise delayedExecutor waits, then hands the retry
            // to the same executor.
            if (delay <= 0) {
                CompletableFuture.runAsync(retry, executor);
            } else {
                CompletableFuture.runAsync(retry,
                        CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS, executor));
            }
        });
    }

    private Throwable unwrap(Throwable throwable) {
        if (throwable instanceof CompletionException completion && completion.getCause() != null) {
            return unwrap(completion.getCause());
        }
        return throwable;
    }
}
