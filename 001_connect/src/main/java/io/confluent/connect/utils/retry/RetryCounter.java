/*
 * The counter's state is an attempt number and a start time, which reset sets together, plus a
 * one-shot latch that close() releases. backoffAfterFailedAttempt checks closure, then the count,
 * then the elapsed time, and advances the attempt only after a completed wait. A call that throws
 * therefore leaves the attempt unchanged. The backoff and reset methods synchronize on the
 * counter, so a thread calling either one blocks while another thread waits. close takes no lock,
 * which is what lets it end a wait held under that lock.
 */
package io.confluent.connect.utils.retry;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Counts failed attempts of a loop the caller runs itself. After each failure the caller calls
 * {@link #backoffAfterFailedAttempt()}, which waits per the backoff policy, or throws once the
 * retry count or the retry time (counted from creation or {@link #reset()}) is used up.
 * {@link #close()} ends the counter: a wait in progress, in any thread, stops at once and later
 * backoffs throw {@link BackoffInterruptedException}.
 */
public class RetryCounter implements AutoCloseable {

  /**
   * Holds no state, so one instance serves every counter made by usingExponentialJitter.
   */
  private static final BackoffPolicy DEFAULT_JITTER =
      BackoffPolicies.exponentialJitter(Duration.ofMillis(100), Duration.ofSeconds(10));

  private final int initialAttempt;
  private final int maxRetries;
  private final long maxRetryTimeMs;
  private final BackoffPolicy backoffPolicy;
  /**
   * Its count is 1 until close(). A count of 0 marks the counter closed for good, because a
   * CountDownLatch cannot be reset.
   */
  private final CountDownLatch closed = new CountDownLatch(1);
  private int attempt;
  private long startNanos;

  /**
   * Retries for at most {@code maxRetryTime}, waiting 100 ms, then up to twice as long each time
   * with jitter, at most 10 s per wait.
   */
  public static RetryCounter usingExponentialJitter(long maxRetryTime, TimeUnit unit) {
    return new RetryCounter(maxRetryTime, unit);
  }

  /**
   * @param initialAttempt the number of the first attempt; 1 when nothing has been tried yet
   * @param maxRetries     the retries allowed after attempt 1: once attempt
   *                       {@code maxRetries + 1} has failed, the backoff throws
   *                       {@link RetryCountExceeded}
   */
  public static RetryCounter using(int initialAttempt, int maxRetries, BackoffPolicy backoffPolicy) {
    // A limit of Long.MAX_VALUE ms is never reached, so only the retry count ends the loop.
    return new RetryCounter(initialAttempt, maxRetries, Long.MAX_VALUE, backoffPolicy);
  }

  protected RetryCounter(long maxRetryTime, TimeUnit unit) {
    // An int attempt can never exceed Integer.MAX_VALUE, so here the count check never fires and
    // only time ends the loop.
    this(1, Integer.MAX_VALUE, unit.toMillis(maxRetryTime), DEFAULT_JITTER);
  }

  protected RetryCounter(
      int initialAttempt, int maxRetries, long maxRetryTimeMs, BackoffPolicy backoffPolicy) {
    this.initialAttempt = initialAttempt;
    this.maxRetries = maxRetries;
    this.maxRetryTimeMs = maxRetryTimeMs;
    this.backoffPolicy = Objects.requireNonNull(backoffPolicy);
    // Sets the attempt and the start time, so the retry time runs from construction.
    reset();
  }

  /**
   * Called after a failed attempt: waits before the next one.
   *
   * @throws RetryCountExceeded          if the failed attempt was the last one allowed
   * @throws RetryTimeoutExceeded        if the retry time has passed
   * @throws BackoffInterruptedException if the thread is interrupted or the counter closed
   */
  public synchronized void backoffAfterFailedAttempt()
      throws RetryCountExceeded, RetryTimeoutExceeded, BackoffInterruptedException {
    if (closed.getCount() == 0) {
      throw new BackoffInterruptedException("Retry counter is closed");
    }
    // Example with initialAttempt 1 and maxRetries 2: failures of attempts 1 and 2 wait and
    // advance. The failure of attempt 3 finds 3 > 2 and throws.
    if (attempt > maxRetries) {
      throw new RetryCountExceeded(
          String.format("Attempt %d failed and the maximum of %d retries is reached",
              attempt, maxRetries));
    }
    long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    if (elapsedMs >= maxRetryTimeMs) {
      throw new RetryTimeoutExceeded(
          String.format("Attempt %d failed after %d ms and the maximum retry time of %d ms is "
              + "reached", attempt, elapsedMs, maxRetryTimeMs));
    }
    // The wait is cut to the remaining time, so it never runs past the retry limit. The remaining
    // time is positive here because the check above passed.
    long waitMs = Math.min(backoffPolicy.backoff(attempt).toMillis(), maxRetryTimeMs - elapsedMs);
    try {
      // await returns true only when close() released the latch during the wait; false means the
      // full wait elapsed.
      if (closed.await(waitMs, TimeUnit.MILLISECONDS)) {
        throw new BackoffInterruptedException("Retry counter closed during backoff");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag, which catching InterruptedException cleared, so code further
      // up the stack still sees it.
      Thread.currentThread().interrupt();
      BackoffInterruptedException interrupted =
          new BackoffInterruptedException("Interrupted during backoff");
      interrupted.initCause(e);
      throw interrupted;
    }
    attempt++;
  }

  /** Starts counting again from the initial attempt, and the retry time anew. */
  public synchronized void reset() {
    attempt = initialAttempt;
    startNanos = System.nanoTime();
  }

  @Override
  public void close() {
    // Later calls have no effect, because countDown on a zero count does nothing.
    closed.countDown();
  }

  /**
   * A checked exception, so callers of backoffAfterFailedAttempt must handle or declare all three
   * subtypes.
   */
  public static class RetryCounterException extends Exception {
    public RetryCounterException(String message) {
      super(message);
    }
  }

  public static class RetryCountExceeded extends RetryCounterException {
    public RetryCountExceeded(String message) {
      super(message);
    }
  }

  public static class RetryTimeoutExceeded extends RetryCounterException {
    public RetryTimeoutExceeded(String message) {
      super(message);
    }
  }

  public static class BackoffInterruptedException extends RetryCounterException {
    public BackoffInterruptedException(String message) {
      super(message);
    }
  }
}
