/*
 * Copies the given elements into an unmodifiable list.
 */
package io.confluent.connect.utils.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Unmodifiable lists, in the given order. Null elements are kept.
 */
public final class ImmutableList {

  private ImmutableList() {
  }

  @SafeVarargs
  public static <E> List<E> of(E... elements) {
    // Arrays.asList is backed by the array, so copying into an ArrayList keeps later writes to a
    // passed array out of the list.
    return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(elements)));
  }
}
