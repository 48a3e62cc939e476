/*
 * Builds unmodifiable insertion-ordered maps: the fixed-arity of methods go through Builder, and
 * both Builder.build and copyOf end in one LinkedHashMap copy wrapped as unmodifiable.
 */
package io.confluent.connect.utils.collect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unmodifiable maps that keep the order in which keys are first put. Null keys and values are
 * kept; a key put again takes the later value.
 */
public final class ImmutableMap {

  private ImmutableMap() {
  }

  public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
    // Example: of(a, 1, a, 2) gives the one-entry map {a=2}.
    return ImmutableMap.<K, V>builder().put(k1, v1).put(k2, v2).build();
  }

  public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
    return ImmutableMap.<K, V>builder().put(k1, v1).put(k2, v2).put(k3, v3).build();
  }

  public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
    return ImmutableMap.<K, V>builder().put(k1, v1).put(k2, v2).put(k3, v3).put(k4, v4).build();
  }

  public static <K, V> Map<K, V> copyOf(Map<? extends K, ? extends V> map) {
    // Because of the copy, later changes to the source map do not show.
    return Collections.unmodifiableMap(new LinkedHashMap<>(map));
  }

  public static <K, V> Builder<K, V> builder() {
    return new Builder<>();
  }

  public static final class Builder<K, V> {
    private final Map<K, V> entries = new LinkedHashMap<>();

    private Builder() {
    }

    public Builder<K, V> put(K key, V value) {
      entries.put(key, value);
      return this;
    }

    public Map<K, V> build() {
      // The builder's map is copied, so puts after build leave maps already built unchanged.
      return copyOf(entries);
    }
  }
}
