/*
 * Immutable chain of names linked from leaf to root; names() climbs the parent links and prepends
 * each name, so the result runs top-down, and toString joins that with dots.
 */
package io.confluent.connect.utils.schema;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The path of a field (or array element) within a nested value: a name and the path of its parent,
 * which is null at the top level.
 */
public final class FieldPath {

  private final String name;
  private final FieldPath parent;

  public FieldPath(String name, FieldPath parent) {
    this.name = name;
    this.parent = parent;
  }

  public String name() {
    return name;
  }

  public FieldPath parent() {
    return parent;
  }

  /**
   * The names from the top-level field down to this one.
   */
  public Deque<String> names() {
    Deque<String> names = new ArrayDeque<>();
    // Prepending while climbing turns leaf-first traversal into root-first order: c under b under
    // a gives the deque [a, b, c] and the string "a.b.c".
    for (FieldPath p = this; p != null; p = p.parent) {
      names.addFirst(p.name);
    }
    return names;
  }

  @Override
  public String toString() {
    return String.join(".", names());
  }
}
