/*
 * Wraps a non-negative long SCN with comparison helpers and parsers. Parsing accepts strings,
 * existing Scn objects or any object's toString, and the Optional variants map null or blank input
 * to empty. Every comparison helper returns true when the other SCN is null.
 */
package io.confluent.connect.oracle.cdc.util;

import java.util.Objects;
import java.util.Optional;

/**
 * A representation of an Oracle System Change Number (SCN).
 */
public final class Scn implements Comparable<Scn> {

  /**
   * A package-visible, non-final shared instance that zeroScn returns.
   */
  static Scn ZERO_SCN = new Scn(0L);

  /**
   * Other objects are parsed through toString; for example, Long 42 becomes SCN 42.
   */
  public static Optional<Scn> parseOptionalScn(Object scn) throws IllegalArgumentException {
    if (scn == null) {
      return Optional.empty();
    }
    if (scn instanceof Scn) {
      return Optional.of((Scn)scn);
    }
    return Optional.of(parseScn(scn.toString()));
  }

  /**
   * Only the blank check trims, so " 5 " fails in Long.parseLong.
   */
  public static Optional<Scn> parseOptionalScn(String text) throws IllegalArgumentException {
    if (text == null || text.trim().isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(parseScn(text));
  }

  public static Scn parseScn(String text) throws IllegalArgumentException {
    try {
      // A null input throws NullPointerException, which is not wrapped because only
      // NumberFormatException is caught.
      return new Scn(Long.parseLong(Objects.requireNonNull(text)));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(
          String.format("Invalid SCN '%s': %s", text, e.getMessage()), e);
    }
  }

  private final long value;

  /**
   * Create an SCN with the supplied value.
   *
   * @param value the value
   */
  public Scn(long value) {
    // Zero is accepted; only negative values are rejected.
    if (value < 0) {
      throw new IllegalArgumentException("SCN numbers must be positive");
    }
    this.value = value;
  }

  /**
   * @return the value
   */
  public long value() {
    return value;
  }

  public boolean isAfter(Scn other) {
    // Both isAfter(null) and isBefore(null) return true.
    return other == null ? true : this.value > other.value;
  }

  public boolean isSameOrAfter(Scn other) {
    return other == null ? true : this.value >= other.value;
  }

  public boolean isBefore(Scn other) {
    return other == null ? true : this.value < other.value;
  }

  public boolean isSameOrBefore(Scn other) {
    return other == null ? true : this.value <= other.value;
  }

  public Scn next() {
    return new Scn(this.value + 1);
  }

  public Scn previous() {
    // Calling previous on zero throws, because -1 is rejected by the constructor.
    return new Scn(this.value - 1);
  }

  public static Scn min(Scn first, Scn second) {
    // For equal values this returns the second argument; a null second argument returns the first.
    return first.isBefore(second) ? first : second;
  }

  public static Scn zeroScn() {
    return ZERO_SCN;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(value);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Scn) {
      Scn that = (Scn) obj;
      return this.value == that.value;
    }
    return false;
  }

  @Override
  public int compareTo(Scn other) {
    // A null argument throws NullPointerException when other.value is read.
    if (other == this) {
      return 0;
    }
    return Long.compare(this.value, other.value);
  }

  @Override
  public String toString() {
    return Long.toString(value);
  }

}
