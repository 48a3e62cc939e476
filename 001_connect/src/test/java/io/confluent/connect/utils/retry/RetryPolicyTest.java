/*
 * Exercises the retry policy builder and its calls: which exceptions are retried and how failures
 * are wrapped. It covers how attempt counts, retry counts and a time budget end retrying, how an
 * interrupt stops a backoff, and how a resource opened for each attempt is closed. RetryCondition
 * combinators are checked on their own against exceptions and their causes.
 */
package io.confluent.connect.utils.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.junit.Test;

public class RetryPolicyTest {

  /**
   * A 1 ms backoff keeps the retry tests fast.
   */
  private static final BackoffPolicy TINY = BackoffPolicies.exponentialJitter(Duration.ofMillis(1));

  @Test
  public void retriesOnlyWhatTheConditionAccepts() {
    // With up to three retries, two IOExceptions followed by success take three calls and return
    // the last result.
    RetryPolicy policy = RetryPolicy.builder()
        .maxRetries(3)
        .backoffPolicy(TINY)
        .when(RetryCondition.retryOn(IOException.class))
        .build();
    AtomicInteger calls = new AtomicInteger();
    assertEquals("ok", policy.call("read", () -> {
      if (calls.incrementAndGet() < 3) {
        throw new IOException("transient");
      }
      return "ok";
    }));
    assertEquals(3, calls.get());

    // an unchecked exception the condition rejects is wrapped too, after one attempt
    IllegalStateException ise = new IllegalStateException("bad");
    calls.set(0);
    assertSame(ise, assertThrows(ConnectException.class, () -> policy.call("read", () -> {
      calls.incrementAndGet();
      throw ise;
    })).getCause());
    assertEquals(1, calls.get());

    // a checked one is wrapped in a plain ConnectException carrying it as the cause
    SQLException sql = new SQLException("bad");
    ConnectException wrapped = assertThrows(ConnectException.class,
        () -> policy.call("read", () -> {
          throw sql;
        }));
    // A failure that is not retried gives a plain ConnectException, unlike the
    // RetryPolicyException thrown once attempts run out.
    assertFalse(wrapped instanceof RetryPolicyException);
    assertSame(sql, wrapped.getCause());
  }

  @Test
  public void attemptsAndTimeoutCapRetries() {
    AtomicInteger calls = new AtomicInteger();
    IOException failure = new IOException("down");
    // maxAttempts counts the first call, so three attempts mean three calls, after which the last
    // failure becomes the cause.
    RetryPolicy threeAttempts = RetryPolicy.builder()
        .maxAttempts(3)
        .backoffPolicy(TINY)
        .when(RetryCondition.retryOn(IOException.class))
        .build();
    RetryPolicyException e = assertThrows(RetryPolicyException.class,
        () -> threeAttempts.call("connect", () -> {
          calls.incrementAndGet();
          throw failure;
        }));
    assertSame(failure, e.getCause());
    assertEquals(3, calls.get());

    calls.set(0);
    // No retries means a single call, even for an exception that would otherwise be retried.
    RetryPolicy noRetries = RetryPolicy.builder().withNoRetries().build();
    assertThrows(RetryPolicyException.class, () -> noRetries.call("connect", () -> {
      calls.incrementAndGet();
      throw new RetriableException("down");
    }));
    assertEquals(1, calls.get());

    calls.set(0);
    // An attempt count of Integer.MAX_VALUE leaves the 60 ms timeout as the only limit, and fixed
    // 5 ms backoffs fit more than two calls before it.
    RetryPolicy timed = RetryPolicy.builder()
        .maxAttempts(Integer.MAX_VALUE)
        .maxRetryTimeout(Duration.ofMillis(60))
        .backoffPolicy(BackoffPolicies.exponentialJitter(Duration.ofMillis(5), Duration.ofMillis(5)))
        .when(RetryCondition.retryOnConnectRetriable())
        .build();
    long start = System.nanoTime();
    assertThrows(RetryPolicyException.class, () -> timed.call("connect", () -> {
      calls.incrementAndGet();
      throw new RetriableException("down");
    }));
    long elapsedMs = (System.nanoTime() - start) / 1_000_000;
    // The call must take at least the timeout, with a generous upper bound for slow machines.
    assertTrue("elapsed " + elapsedMs, elapsedMs >= 60 && elapsedMs < 2000);
    assertTrue(calls.get() > 2);
  }

  @Test
  public void interruptedBackoffStopsRetrying() {
    // No condition is set here, and the expected backoff interruption shows the default condition
    // retries a RetriableException.
    RetryPolicy policy = RetryPolicy.builder().maxRetries(5).backoffPolicy(TINY).build();
    // The interrupt flag is set before the call so the first backoff is interrupted at once.
    Thread.currentThread().interrupt();
    try {
      assertThrows(RetryBackoffInterrupted.class, () -> policy.call("connect", () -> {
        throw new RetriableException("down");
      }));
      // The policy must leave the interrupt flag set for callers to see.
      assertTrue(Thread.currentThread().isInterrupted());
    } finally {
      // Clears the flag so it does not leak into later tests on this thread.
      Thread.interrupted();
    }
  }

  @Test
  public void callWithClosesTheResourceOfEveryAttempt() {
    AtomicInteger opened = new AtomicInteger();
    AtomicInteger closed = new AtomicInteger();
    RetryPolicy policy = RetryPolicy.builder().maxRetries(2).backoffPolicy(TINY).build();
    // Each attempt opens a fresh resource. The first attempt fails with a retriable error and the
    // second returns 42, so two resources are opened and both are closed.
    int result = policy.callWith(() -> "query", () -> {
      opened.incrementAndGet();
      // The cast gives the method reference an AutoCloseable target type.
      return (AutoCloseable) closed::incrementAndGet;
    }, resource -> {
      if (opened.get() < 2) {
        throw new RetriableException("retry");
      }
      return 42;
    });
    assertEquals(42, result);
    assertEquals(2, opened.get());
    assertEquals(2, closed.get());
  }

  @Test
  public void conditionsCombine() {
    // Conditions combine with OR, and the SQL predicate is applied to an SQLException found as the
    // cause of a ConnectException.
    RetryCondition condition = RetryCondition.retryOnConnectRetriable()
        .orKafkaRetriable()
        .orSqlExceptionMatching(e -> e instanceof SQLTransientException);
    assertTrue(condition.isRetriable(new RetriableException("x")));
    // Kafka's TimeoutException is a Kafka retriable exception, so orKafkaRetriable accepts it.
    assertTrue(condition.isRetriable(new TimeoutException("x")));
    assertTrue(condition.isRetriable(new ConnectException(new SQLTransientException("x"))));
    assertFalse(condition.isRetriable(new ConnectException(new SQLException("x"))));
    // A ConnectException with no retriable type and no matching cause is not retried.
    assertFalse(condition.isRetriable(new ConnectException("x")));
  }
}
