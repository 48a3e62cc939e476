/*
 * Every factory ends in copyOf(Iterable), which collects into a LinkedHashSet and wraps it as
 * unmodifiable.
 */
package io.confluent.connect.utils.collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Unmodifiable sets that keep the order in which elements first appear. Null elements are kept.
 */
public final class ImmutableSet {

  private ImmutableSet() {
  }

  @SafeVarargs
  public static <E> Set<E> of(E... elements) {
    return copyOf(elements);
  }

  public static <E> Set<E> copyOf(E[] elements) {
    return copyOf(Arrays.asList(elements));
  }

  public static <E> Set<E> copyOf(Iterable<? extends E> elements) {
    Set<E> copy = new LinkedHashSet<>();
    // Duplicates keep their first position: of(b, a, b) gives [b, a].
    elements.forEach(copy::add);
    return Collections.unmodifiableSet(copy);
  }
}
