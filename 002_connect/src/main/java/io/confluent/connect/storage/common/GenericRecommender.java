/*
 * Returns the same accumulated list of values for any key and always shows the key; values can be
 * added at any time, and duplicates are kept.
 */
package io.confluent.connect.storage.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

/**
 * Recommends a fixed list of values, added with {@link #addValidValues(Collection)}.
 */
public class GenericRecommender implements ConfigDef.Recommender {

  private final List<Object> validValues = new ArrayList<>();

  public void addValidValues(Collection<Object> values) {
    validValues.addAll(values);
  }

  @Override
  public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
    // A copy, so callers cannot change the stored list.
    return new ArrayList<>(validValues);
  }

  @Override
  public boolean visible(String name, Map<String, Object> parsedConfig) {
    return true;
  }
}
