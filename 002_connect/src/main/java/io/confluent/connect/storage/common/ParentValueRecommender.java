/*
 * Makes the recommendations of a key depend on another key's parsed value; when the parent does
 * not match, the key is hidden and recommends nothing.
 */
package io.confluent.connect.storage.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Recommends its values, and shows its key, only while the parent key has the given value.
 */
public class ParentValueRecommender extends GenericRecommender {

  private final String parentKey;
  private final Object parentValue;

  public ParentValueRecommender(String parentKey, Object parentValue, Object[] validValues) {
    this.parentKey = parentKey;
    this.parentValue = parentValue;
    addValidValues(Arrays.asList(validValues));
  }

  @Override
  public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
    return visible(name, parsedConfig) ? super.validValues(name, parsedConfig)
        : Collections.emptyList();
  }

  @Override
  public boolean visible(String name, Map<String, Object> parsedConfig) {
    // The comparison is with the parsed value, so parentValue must be of the parent key's parsed
    // type, such as a Class for a CLASS key; Objects.equals makes a null parentValue match an
    // unset or null parent.
    return Objects.equals(parentValue, parsedConfig.get(parentKey));
  }
}
