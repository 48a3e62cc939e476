/*
 * Functional test that selects field paths, with a factory that accepts every path.
 */
package io.confluent.connect.utils.schema;

/**
 * A predicate on {@link FieldPath field paths}.
 */
@FunctionalInterface
public interface PathMatcher {

  boolean matches(FieldPath path);

  static PathMatcher matchAll() {
    return path -> true;
  }
}
