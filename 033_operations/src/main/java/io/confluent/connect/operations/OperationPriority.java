package io.confluent.connect.operations;

/**
 * A priority value, where 0 is minimum and 10 is maximum.
 *
 * <p>This can be used to prioritize one operation relative to another, where such ordering may be
 * used by an {@link Operation} implementation.
 */
public final class OperationPriority implements Comparable<OperationPriority> {

  public static final int MINIMUM_PRIORITY_VALUE = 0;
  public static final int MAXIMUM_PRIORITY_VALUE = 10;

  public static final OperationPriority MINIMUM = new OperationPriority(MINIMUM_PRIORITY_VALUE);
  /**
   * Midpoint of the range: (10 + 0) / 2 = 5.
   */
  public static final OperationPriority NORMAL = new OperationPriority((MAXIMUM_PRIORITY_VALUE + MINIMUM_PRIORITY_VALUE) / 2);
  public static final OperationPriority MAXIMUM = new OperationPriority(MAXIMUM_PRIORITY_VALUE);

  /**
   * Get the instance representing the supplied priority between {@link #MINIMUM_PRIORITY_VALUE} and
   * {@link #MAXIMUM_PRIORITY_VALUE}.
   *
   * @param priority the priority
   * @return the priority object; never null
   * @throws IllegalArgumentException if the priority is outside this range
   */
  public static OperationPriority of(short priority) {
    // The three shared instances are returned before the range checks. Other values in range get a
    // new instance, which still equals any other with the same value.
    if (priority == MINIMUM.value()) {
      return MINIMUM;
    }
    if (priority == NORMAL.value()) {
      return NORMAL;
    }
    if (priority == MAXIMUM.value()) {
      return MAXIMUM;
    }
    // The literal 0 is the same bound as MINIMUM_PRIORITY_VALUE.
    if ( priority < 0) {
      throw new IllegalArgumentException("The priority may not be less than " + MINIMUM_PRIORITY_VALUE);
    }
    if (priority > MAXIMUM_PRIORITY_VALUE) {
      throw new IllegalArgumentException("The priority may not be greater than " + MAXIMUM_PRIORITY_VALUE);
    }
    return new OperationPriority(priority);
  }

  private final int priority;

  private OperationPriority(int priority) {
    this.priority = priority;
  }

  /**
   * Get the priority's value
   * @return the value, between {@link #MINIMUM_PRIORITY_VALUE} and {@link #MAXIMUM_PRIORITY_VALUE}
   */
  public int value() {
    return priority;
  }

  /**
   * Get whether this priority is higher than the supplied.
   * @param other the other priority
   * @return {@code true} if this priority is higher, or {@code false} otherwise
   */
  public boolean isHigherThan(OperationPriority other) {
    return this.value() > other.value();
  }

  /**
   * Get whether this priority is lower than the supplied.
   * @param other the other priority
   * @return {@code true} if this priority is less, or {@code false} otherwise
   */
  public boolean isLowerThan(OperationPriority other) {
    return this.value() < other.value();
  }

  @Override
  public int hashCode() {
    // The value itself, so equal priorities hash alike, consistent with equals.
    return priority;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof OperationPriority) {
      OperationPriority that = (OperationPriority) obj;
      return this.priority == that.priority;
    }
    return false;
  }

  @Override
  public String toString() {
    return "OperationPriority(" + priority + ")";
  }

  @Override
  public int compareTo(OperationPriority other) {
    // Plain subtraction cannot overflow because values stay within 0..10.
    return this.priority - other.priority;
  }
}
