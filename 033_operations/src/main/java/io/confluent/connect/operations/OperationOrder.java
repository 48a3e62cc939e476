package io.confluent.connect.operations;

import java.time.Duration;
import java.util.Comparator;
import java.util.Objects;

/**
 * Factory methods for {@link Comparator} implementations that can be used to order
 * {@link Operation}s.
 */
public class OperationOrder {

  /**
   * Create a comparator that indicates that the operation that started first should be executed
   * first.
   *
   * @return the comparator; never null
   */
  public static Comparator<Operation<?>> earliestOperation() {
    // Positive when o1 started later, so the earlier start sorts first. The start times are
    // compared as longs.
    return (o1, o2) -> Long.compare(o1.startMillis(), o2.startMillis());
  }

  /**
   * Create a comparator that indicates that the operation with the highest priority should be
   * executed first.
   *
   * @return the comparator; never null
   */
  public static Comparator<Operation<?>> highestPriority() {
    // Priority alone decides the order; start times are ignored.
    return OperationOrder::highestPriorityFirst;
  }

  /**
   * Create a comparator that indicates that the operation with the highest priority should be
   * executed first, but only if the two operations' {@link Operation#startMillis() start times} are
   * within the supplied variance.
   *
   * @param maxStartTimeVariance the maximum variance between two operations' start times
   * @return the comparator; never null
   */
  public static Comparator<Operation<?>> highestPriority(Duration maxStartTimeVariance) {
    // Requires a non-null duration. A zero duration falls back to pure priority order, and a
    // negative one is rejected.
    long maxTimeVarianceMillis = Objects.requireNonNull(maxStartTimeVariance).toMillis();
    if (maxTimeVarianceMillis < 0) {
      throw new IllegalArgumentException("The maximum start time variance may not be negative");
    }
    if (maxTimeVarianceMillis == 0) {
      return highestPriority();
    }
    // With a variance of 1000 ms, operations started at 0 and 500 are ordered by priority.
    // Operations started at 0 and 2000 are ordered by start time, earliest first.
    return (o1, o2) -> {
      long timeDelta = o1.startMillis() - o2.startMillis();
      if (Math.abs(timeDelta) > maxTimeVarianceMillis) {
        // They are far enough apart that the time should be used first ...
        return Long.compare(o1.startMillis(), o2.startMillis());
      }
      return highestPriorityFirst(o1, o2);
    };
  }

  /**
   * Higher value sorts first: priorities 10 and 5 give 5 - 10 = -5, so o1 comes before o2.
   */
  protected static int highestPriorityFirst(Operation<?> o1, Operation<?> o2) {
    // Values lie in 0..10, so the subtraction cannot overflow.
    return o2.priority().value() - o1.priority().value();
  }
}
