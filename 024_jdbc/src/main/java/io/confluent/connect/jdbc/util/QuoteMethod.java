/*
 * Names the two identifier-quoting choices and reads them from text.
 */
package io.confluent.connect.jdbc.util;

/**
 * Whether identifiers in generated SQL are quoted ({@code quote.sql.identifiers}).
 */
public enum QuoteMethod {
  ALWAYS,
  NEVER;

  public static QuoteMethod get(String name) {
    // Trims and upper-cases first, so " Always " gives ALWAYS; any other name makes valueOf throw
    // IllegalArgumentException.
    return valueOf(name.trim().toUpperCase());
  }

  @Override
  public String toString() {
    // Lower-case, so get(m.toString()) returns m.
    return name().toLowerCase();
  }
}
