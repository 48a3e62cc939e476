/*
 * Holds the ConfigValue of each config name in insertion order and lets checks add error messages
 * to them. Every record method ends in the collection form of recordErrors, which creates a
 * ConfigValue for a name not seen yet. Because of that, errors on names outside the ConfigDef are
 * still kept. isValid and areAnyNotValid read the same map.
 */
package io.confluent.connect.utils.validators.all;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigValue;

/**
 * The {@link ConfigValue}s of a connector configuration, to which validations record errors by
 * config name. A name that has no value yet gets one.
 */
public class ConfigValidationResult {

  protected final Map<String, ConfigValue> configValues = new LinkedHashMap<>();

  /**
   * Record the error message on each of the named configs.
   */
  public void recordError(String message, String... configNames) {
    recordErrors(message, Arrays.asList(configNames));
  }

  /**
   * Record the error message on each of the named configs.
   */
  public void recordErrors(String message, String... configNames) {
    recordErrors(message, Arrays.asList(configNames));
  }

  /**
   * Record the error message on each of the named configs.
   */
  public void recordErrors(String message, Collection<String> configNames) {
    for (String configName : configNames) {
      // computeIfAbsent with ConfigValue::new builds a value that holds only the name, and the
      // message is then added to it.
      configValues.computeIfAbsent(configName, ConfigValue::new).addErrorMessage(message);
    }
  }

  /**
   * @return true if no error is recorded on the named config
   */
  public boolean isValid(String configName) {
    ConfigValue value = configValues.get(configName);
    // A name with no ConfigValue counts as valid, so isValid returns true for an unknown name.
    return value == null || value.errorMessages().isEmpty();
  }

  /**
   * @return true if an error is recorded on at least one of the named configs
   */
  public boolean areAnyNotValid(String... configNames) {
    return areAnyNotValid(Arrays.asList(configNames));
  }

  /**
   * @return true if an error is recorded on at least one of the named configs
   */
  public boolean areAnyNotValid(Collection<String> configNames) {
    // An empty collection gives false, since anyMatch over no names is false.
    return configNames.stream().anyMatch(name -> !isValid(name));
  }
}
