/*
 * Tells a variable that resolved to null apart from one the resolver does not know, which a plain
 * nullable value could not do. Instances are immutable: with wraps a value, unresolved returns one
 * shared instance, and get or orElse read the value back.
 */
package io.confluent.connect.utils.validators.template;

import java.util.NoSuchElementException;

/**
 * The outcome of resolving one template variable: either a value (which may be null) or
 * unresolved, when the resolver does not know the variable.
 *
 * @param <T> the type of the value
 */
public final class Resolution<T> {

  /**
   * One instance serves every type because it holds no value, so the unchecked cast in
   * unresolved() can never yield a value of the wrong type.
   */
  private static final Resolution<?> UNRESOLVED = new Resolution<>(false, null);

  private final boolean resolved;
  private final T value;

  private Resolution(boolean resolved, T value) {
    this.resolved = resolved;
    this.value = value;
  }

  /**
   * @param value the resolved value; may be null
   */
  public static <T> Resolution<T> with(T value) {
    return new Resolution<>(true, value);
  }

  @SuppressWarnings("unchecked")
  public static <T> Resolution<T> unresolved() {
    return (Resolution<T>) UNRESOLVED;
  }

  public boolean isResolved() {
    return resolved;
  }

  /**
   * @return the resolved value, which may be null
   * @throws NoSuchElementException if the variable was not resolved
   */
  public T get() {
    if (!resolved) {
      throw new NoSuchElementException("The variable was not resolved");
    }
    return value;
  }

  /**
   * @return the resolved value (which may be null), or {@code other} if unresolved
   */
  public T orElse(T other) {
    // A variable that resolved to null returns null here, not other.
    return resolved ? value : other;
  }

  @Override
  public String toString() {
    return resolved ? "Resolution[" + value + "]" : "Resolution[unresolved]";
  }
}
