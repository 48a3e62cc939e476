/*
 * Holds four settings copied from a Builder and runs a synchronous loop on the calling thread.
 * Each pass calls the operation, tests any failure, checks the attempt limit and then the time
 * budget, and sleeps. The attempt number, counted from 1, feeds the backoff policy. Elapsed time
 * is measured from the start of the first attempt. callWith runs the same loop, opening and
 * closing a resource on every attempt. The fields are final and no state is kept between calls, so
 * one policy can serve concurrent calls.
 */
package io.confluent.connect.utils.retry;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls an operation and retries it while it fails with an exception the {@link RetryCondition}
 * accepts, waiting per the {@link BackoffPolicy} between attempts, until the attempt limit or the
 * total retry time is used up.
 *
 * <p>What {@link #call} throws:
 * <ul>
 *   <li>an exception the condition rejects: wrapped in a {@link ConnectException} whose cause is
 *   that exception;</li>
 *   <li>retries used up: {@link RetryPolicyException} whose cause is the last failure;</li>
 *   <li>interrupted while backing off: {@link RetryBackoffInterrupted}.</li>
 * </ul>
 * Errors are never retried.
 */
public class RetryPolicy {

  private static final Logger log = LoggerFactory.getLogger(RetryPolicy.class);

  private static final Duration DEFAULT_INITIAL_BACKOFF = Duration.ofMillis(100);

  private final int maxAttempts;
  /**
   * Null means no time limit, and only then is the time check skipped.
   */
  private final Duration maxRetryTimeout;
  private final BackoffPolicy backoffPolicy;
  private final RetryCondition condition;

  private RetryPolicy(Builder builder) {
    this.maxAttempts = builder.maxAttempts;
    this.maxRetryTimeout = builder.maxRetryTimeout;
    this.backoffPolicy = builder.backoffPolicy;
    this.condition = builder.condition;
  }

  public static Builder builder() {
    return new Builder();
  }

  public <T> T call(String description, Callable<T> function) {
    return call(() -> description, function);
  }

  /**
   * Same as {@link #call(String, Callable)}, with the description built only when it is used.
   */
  public <T> T call(Supplier<String> describer, Callable<T> function) {
    Objects.requireNonNull(function);
    final long start = System.nanoTime();
    // The loop leaves only through the return or one of the throws below. attempt is the number of
    // the call just made.
    for (int attempt = 1; ; attempt++) {
      try {
        // Only Exception is caught, so an Error from the operation escapes at once, without
        // wrapping.
        return function.call();
      } catch (Exception e) {
        // The describer runs only on failure, and then once for every failed attempt.
        final String description = describer.get();
        if (!condition.isRetriable(e)) {
          throw new ConnectException(
              String.format("Failed to %s: %s", description, e.getMessage()), e);
        }
        // Example with maxAttempts 3: failures of attempts 1 and 2 back off. A failure of attempt
        // 3 throws with "after 3 attempt(s)".
        if (attempt >= maxAttempts) {
          throw new RetryPolicyException(
              String.format("Failed to %s after %d attempt(s): %s",
                  description, attempt, e.getMessage()), e);
        }
        // Asked with the failed attempt's number, so the first wait is backoff(1).
        long waitMs = backoffPolicy.backoff(attempt).toMillis();
        if (maxRetryTimeout != null) {
          // The elapsed time includes time spent inside the operation. With a 5000 ms limit and
          // 4200 ms gone, 800 ms remain, so a 1000 ms backoff is cut to 800.
          long remainingMs = maxRetryTimeout.toMillis()
              - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
          if (remainingMs <= 0) {
            throw new RetryPolicyException(
                String.format("Failed to %s within %d ms (%d attempt(s)): %s",
                    description, maxRetryTimeout.toMillis(), attempt, e.getMessage()), e);
          }
          waitMs = Math.min(waitMs, remainingMs);
        }
        log.debug("Attempt {} to {} failed, retrying in {} ms", attempt, description, waitMs, e);
        try {
          Thread.sleep(waitMs);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          RetryBackoffInterrupted interrupted = new RetryBackoffInterrupted(
              String.format("Interrupted while waiting to retry %s", description), ie);
          // The failure that led to the wait is kept as a suppressed exception, while the
          // interruption becomes the cause.
          interrupted.addSuppressed(e);
          throw interrupted;
        }
      }
    }
  }

  /**
   * Like {@link #call}, but each attempt first obtains a resource, applies the function to it,
   * and closes it; failures to obtain or close the resource count as failed attempts.
   */
  public <R extends AutoCloseable, T> T callWith(
      Supplier<String> describer,
      Callable<R> resourceSupplier,
      ResourceFunction<R, T> function
  ) {
    Objects.requireNonNull(resourceSupplier);
    Objects.requireNonNull(function);
    return call(describer, () -> {
      // try-with-resources closes the resource before the result returns or an exception leaves. A
      // close failure after a successful apply fails the attempt. A close failure after a failed
      // apply is suppressed into the apply exception.
      try (R resource = resourceSupplier.call()) {
        return function.apply(resource);
      }
    });
  }

  @FunctionalInterface
  public interface ResourceFunction<R, T> {
    /**
     * Unlike java.util.function.Function, it may throw checked exceptions, and the retry loop then
     * tests them.
     */
    T apply(R resource) throws Exception;
  }

  /**
   * Unless set: one attempt, no time limit, retry on Connect's RetriableException, exponential
   * jitter backoff from 100 ms.
   */
  public static class Builder {
    private int maxAttempts = 1;
    private Duration maxRetryTimeout;
    /**
     * No upper bound on a wait apart from the attempt and time limits.
     */
    private BackoffPolicy backoffPolicy = BackoffPolicies.exponentialJitter(DEFAULT_INITIAL_BACKOFF);
    private RetryCondition condition = RetryCondition.retryOnConnectRetriable();

    private Builder() {
    }

    /** Total number of attempts, the first included; values below 1 mean 1. */
    public Builder maxAttempts(int maxAttempts) {
      this.maxAttempts = Math.max(1, maxAttempts);
      return this;
    }

    /** Number of attempts after the first; values below 0 mean 0. */
    public Builder maxRetries(int maxRetries) {
      // The bound check keeps maxRetries + 1 from wrapping negative at Integer.MAX_VALUE. Example:
      // maxRetries of -5 gives -4, which maxAttempts raises to 1.
      return maxAttempts(maxRetries >= Integer.MAX_VALUE - 1 ? Integer.MAX_VALUE : maxRetries + 1);
    }

    /**
     * Time, counted from the first attempt, after which a failure is no longer retried; a wait is
     * cut short so as not to pass it. Null means no limit.
     */
    public Builder maxRetryTimeout(Duration maxRetryTimeout) {
      this.maxRetryTimeout = maxRetryTimeout;
      return this;
    }

    public Builder backoffPolicy(BackoffPolicy backoffPolicy) {
      this.backoffPolicy = Objects.requireNonNull(backoffPolicy);
      return this;
    }

    public Builder exponentialJitterBackoff(Duration initialBackoff) {
      return backoffPolicy(BackoffPolicies.exponentialJitter(initialBackoff));
    }

    public Builder withNoRetries() {
      // Keeps the condition and backoff, which have no effect with a single attempt.
      return maxAttempts(1);
    }

    /**
     * Replaces the default condition rather than adding to it; chain orConnectRetriable to keep
     * the default's behavior.
     */
    public Builder when(RetryCondition condition) {
      this.condition = Objects.requireNonNull(condition);
      return this;
    }

    public RetryPolicy build() {
      // The constructor copies the builder's values into final fields, so changing the builder
      // after build does not affect the policy.
      return new RetryPolicy(this);
    }
  }
}
