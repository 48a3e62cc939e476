/*
 * Exception test that RetryPolicy runs after each failed attempt. The static factories build base
 * conditions from exception types or from Connect's RetriableException. The default methods chain
 * more conditions with a short-circuit OR, so once an earlier condition accepts, the later ones
 * are not evaluated.
 */
package io.confluent.connect.utils.retry;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Decides whether a failed attempt of a {@link RetryPolicy} may be retried. Conditions combine
 * with the {@code or...} methods: the result retries when either side does.
 */
@FunctionalInterface
public interface RetryCondition {

  boolean isRetriable(Exception e);

  /** Retries exceptions that are instances of any of the given types. */
  @SafeVarargs
  static RetryCondition retryOn(Class<? extends Throwable>... types) {
    // The array is cloned so later changes to the caller's array do not alter the condition. An
    // empty array gives a condition that never retries.
    final Class<? extends Throwable>[] retriable = types.clone();
    return e -> Arrays.stream(retriable).anyMatch(type -> type.isInstance(e));
  }

  /** Retries Connect's {@link org.apache.kafka.connect.errors.RetriableException}. */
  static RetryCondition retryOnConnectRetriable() {
    return e -> e instanceof org.apache.kafka.connect.errors.RetriableException;
  }

  default RetryCondition or(RetryCondition other) {
    Objects.requireNonNull(other);
    return e -> isRetriable(e) || other.isRetriable(e);
  }

  default RetryCondition orConnectRetriable() {
    return or(retryOnConnectRetriable());
  }

  /** Also retries Kafka client's {@link org.apache.kafka.common.errors.RetriableException}. */
  default RetryCondition orKafkaRetriable() {
    // This is the Kafka client's RetriableException, a different class from Connect's; neither
    // extends the other.
    return or(e -> e instanceof org.apache.kafka.common.errors.RetriableException);
  }

  /**
   * Also retries when the exception, or the nearest cause that is one, is a {@link SQLException}
   * accepted by {@code matcher}.
   */
  default RetryCondition orSqlExceptionMatching(Predicate<SQLException> matcher) {
    Objects.requireNonNull(matcher);
    return or(e -> {
      Set<Throwable> seen = new HashSet<>();
      // The seen set stops the walk if the cause chain loops back on itself. Only the first
      // SQLException found is tested, so a deeper one is ignored even when the matcher rejects the
      // first.
      for (Throwable t = e; t != null && seen.add(t); t = t.getCause()) {
        if (t instanceof SQLException) {
          return matcher.test((SQLException) t);
        }
      }
      return false;
    });
  }
}
