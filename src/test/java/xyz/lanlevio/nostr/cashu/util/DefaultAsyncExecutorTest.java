/*
 * Tests the retry and timeout behaviour of DefaultAsyncExecutor and the delay arithmetic of
 * RetryPolicy. One helper builds a policy that retries only IllegalStateException with a flat 1 ms
 * wait. Another builds a task that throws that exception for a set number of calls before
 * returning "done", counting calls in a shared AtomicInteger. Each test runs execute, joins, and
 * checks the result or the cause of the CompletionException, together with how many calls were
 * made.
 */
package xyz.lanlevio.nostr.cashu.util;

import java.time.Duration;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import xyz.lanlevio.nostr.cashu.config.ExecutorOptions;

class DefaultAsyncExecutorTest {

    /**
     * A multiplier of 1.0 keeps every wait at the 1 ms initial backoff, so retries add almost no
     * time; only IllegalStateException counts as retryable.
     */
    private static RetryPolicy attempts(int maxAttempts) {
        return RetryPolicy.builder().maxAttempts(maxAttempts).initialBackoff(Duration.ofMillis(1)).multiplier(1.0d)
                .retryOn(t -> t instanceof IllegalStateException).build();
    }

    /**
     * Call n fails while n <= failures, so with failures = 2 the third call is the first to
     * succeed. The message carries the call number, which lets a test tell which failure surfaced.
     */
    private static java.util.function.Supplier<String> failingTimes(int failures, AtomicInteger calls) {
        return () -> {
            if (calls.incrementAndGet() <= failures) {
                throw new IllegalStateException("attempt " + calls.get());
            }
            return "done";
        };
    }

    @Test
    void retriesUntilTheTaskSucceeds() {
        AtomicInteger calls = new AtomicInteger();

        // Two failures plus one success fit within 3 attempts, giving "done" after exactly 3
        // calls.
        String result = new DefaultAsyncExecutor().execute(failingTimes(2, calls), attempts(3)).join();

        assertEquals("done", result);
        assertEquals(3, calls.get());
    }

    @Test
    void givesUpAfterMaxAttemptsWithTheTasksOwnException() {
        AtomicInteger calls = new AtomicInteger();

        // With 2 attempts against 5 failures, the second failure is the last one. The task's own
        // exception, with message "attempt 2", must be the direct cause.
        CompletionException ex = assertThrows(CompletionException.class,
                () -> new DefaultAsyncExecutor().execute(failingTimes(5, calls), attempts(2)).join());

        assertInstanceOf(IllegalStateException.class, ex.getCause());
        assertEquals("attempt 2", ex.getCause().getMessage());
        assertEquals(2, calls.get());
    }

    @Test
    void doesNotRetryAFailureThePolicyExcludes() {
        AtomicInteger calls = new AtomicInteger();

        // IllegalArgumentException is outside the policy's retryOn, so the first failure ends the
        // run even though 5 attempts are allowed.
        assertThrows(CompletionException.class, () -> new DefaultAsyncExecutor().execute(() -> {
            calls.incrementAndGet();
            throw new IllegalArgumentException("bad input");
        }, attempts(5)).join());

        assertEquals(1, calls.get());
    }

    @Test
    void overallTimeoutCoversAllAttempts() {
        // The second argument bounds the whole run. Ten attempts 400 ms apart would need about 3.6
        // s of waiting, and the test expects the bound to end the run first with a
        // TimeoutException cause.
        DefaultAsyncExecutor executor = new DefaultAsyncExecutor(Executors.newCachedThreadPool(), 1);
        RetryPolicy slowRetries = RetryPolicy.builder().maxAttempts(10).initialBackoff(Duration.ofMillis(400))
                .multiplier(1.0d).retryOn(t -> true).build();

        CompletionException ex = assertThrows(CompletionException.class, () -> executor.execute(() -> {
            throw new IllegalStateException("always");
        }, slowRetries).join());

        assertInstanceOf(TimeoutException.class, ex.getCause());
    }

    @Test
    void retryPolicyBacksOffExponentiallyUpToTheCap() {
        // Delays trace as 200, then 200 × 2 = 400, then 800 capped at 500. shouldRetry holds after
        // attempt 2 of 3 even for an error wrapped in CompletionException, and fails at attempt 3
        // because no attempts are left. noRetries declines the first failure, and building with
        // maxAttempts 0 or a multiplier below 1 is rejected.
        RetryPolicy policy = RetryPolicy.builder().maxAttempts(3).initialBackoff(Duration.ofMillis(200)).multiplier(2.0d)
                .maxBackoff(Duration.ofMillis(500)).retryOn(t -> true).build();

        assertEquals(200, policy.nextDelayMillis(1));
        assertEquals(400, policy.nextDelayMillis(2));
        assertEquals(500, policy.nextDelayMillis(3));
        assertTrue(policy.shouldRetry(2, new CompletionException(new RuntimeException())));
        assertFalse(policy.shouldRetry(3, new RuntimeException()));
        assertFalse(RetryPolicy.noRetries().shouldRetry(1, new RuntimeException()));
        assertThrows(IllegalArgumentException.class, () -> policy.toBuilder().maxAttempts(0).build());
        assertThrows(IllegalArgumentException.class, () -> policy.toBuilder().multiplier(0.5d).build());
    }

    @Test
    void executorOptionsGiveTheDefaultPolicy() {
        RetryPolicy policy = attempts(2);
        // execute without a policy falls back to the one in ExecutorOptions: one failure followed
        // by success takes 2 calls, within its 2 attempts.
        DefaultAsyncExecutor executor = new DefaultAsyncExecutor(ExecutorOptions.builder().retryPolicy(policy).build());
        AtomicInteger calls = new AtomicInteger();

        assertEquals("done", executor.execute(failingTimes(1, calls)).join());
        assertEquals(2, calls.get());
    }
}
