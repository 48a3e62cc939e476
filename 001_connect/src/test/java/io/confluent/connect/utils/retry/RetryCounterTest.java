/*
 * Exercises three ways the retry counter stops. A cap on the number of backoffs ends it, and
 * reset() clears that count. A total time budget ends it too, and close() cuts short a wait
 * already in progress.
 */
package io.confluent.connect.utils.retry;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RetryCounterTest {

  @Test
  public void countIsCappedAndReset() throws Exception {
    RetryCounter counter =
        RetryCounter.using(1, 2, BackoffPolicies.exponentialJitter(Duration.ofMillis(1)));
    // Two backoffs pass, the third exceeds the count and throws, and reset() starts the count
    // again.
    counter.backoffAfterFailedAttempt();
    counter.backoffAfterFailedAttempt();
    assertThrows(RetryCounter.RetryCountExceeded.class, counter::backoffAfterFailedAttempt);
    counter.reset();
    counter.backoffAfterFailedAttempt();
    counter.backoffAfterFailedAttempt();
    assertThrows(RetryCounter.RetryCountExceeded.class, counter::backoffAfterFailedAttempt);
  }

  @Test
  public void timeIsCapped() {
    // the top-level class is the same counter under the other package name
    io.confluent.connect.utils.RetryCounter counter =
        io.confluent.connect.utils.RetryCounter.usingExponentialJitter(150, TimeUnit.MILLISECONDS);
    // Loops until the time budget runs out; the elapsed time must reach the 150 ms budget but stay
    // under the 2 s bound.
    long start = System.nanoTime();
    int backoffs = 0;
    try {
      while (true) {
        counter.backoffAfterFailedAttempt();
        backoffs++;
      }
    } catch (RetryCounter.RetryTimeoutExceeded expected) {
      long elapsedMs = (System.nanoTime() - start) / 1_000_000;
      assertTrue("elapsed " + elapsedMs, elapsedMs >= 150 && elapsedMs < 2000);
      assertTrue(backoffs > 0);
    } catch (RetryCounter.RetryCounterException other) {
      // Any other counter failure fails the test.
      throw new AssertionError(other);
    }
  }

  @Test
  public void closeEndsAWaitInProgress() throws Exception {
    // Backoffs of 30 seconds make the wait long enough that only close() can end it within the 10
    // second bound.
    RetryCounter counter = RetryCounter.using(
        1, 5, BackoffPolicies.exponentialJitter(Duration.ofSeconds(30), Duration.ofSeconds(30)));
    Thread closer = new Thread(() -> {
      try {
        Thread.sleep(50);
      } catch (InterruptedException ignored) {
        // closes at once
      }
      // Runs on a second thread because the main thread is blocked inside the backoff.
      counter.close();
    });
    long start = System.nanoTime();
    closer.start();
    assertThrows(RetryCounter.BackoffInterruptedException.class,
        counter::backoffAfterFailedAttempt);
    assertTrue((System.nanoTime() - start) / 1_000_000 < 10_000);
    // Joining makes sure close() has finished before checking that later backoffs fail at once.
    closer.join();
    assertThrows(RetryCounter.BackoffInterruptedException.class,
        counter::backoffAfterFailedAttempt);
  }
}
