/*
 * Runs Kafka's per-setting validation over a copy of the given settings, then stores the resulting
 * ConfigValues in the inherited configValues map in the order the ConfigDef defines them. The
 * parsed value of every entry goes into parsedConfig, which the ConfigValidators and
 * performValidation read. Those checks report problems through the inherited record methods onto
 * the same map. validate builds its Config from that map, so errors added by later checks are
 * included.
 */
package io.confluent.connect.utils.validators.all;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigValue;

/**
 * Validates a connector configuration, as for {@code Connector.validate(Map)}.
 *
 * <p>{@link #validate()} first validates each setting with the {@link ConfigDef} (types,
 * required settings, validators, recommenders). Only if no setting failed that do the checks across
 * settings run: each {@link ConfigValidator} with the parsed values, and then
 * {@link #performValidation()}, which subclasses override (e.g. to try a connection). These record
 * their errors on the config values by name.
 */
public class ConfigValidation extends ConfigValidationResult {

  /**
   * A check of the parsed configuration that records errors on the result.
   */
  @FunctionalInterface
  public interface ConfigValidator {
    /**
     * @param parsedConfig the parsed value of each config in the {@link ConfigDef}
     * @param result where errors are recorded
     */
    void ensureValid(Map<String, Object> parsedConfig, ConfigValidationResult result);
  }

  protected final ConfigDef configDef;
  protected final Map<String, String> originals;
  /**
   * The parsed value of each config in the {@link ConfigDef}; filled by {@link #validate()}.
   */
  protected final Map<String, Object> parsedConfig = new HashMap<>();
  private final List<ConfigValidator> validators;

  public ConfigValidation(
      ConfigDef configDef,
      Map<String, String> originals,
      ConfigValidator... validators
  ) {
    this.configDef = configDef;
    // Copied so that later changes to the caller's map do not change what is validated.
    this.originals = new HashMap<>(originals);
    this.validators = Arrays.asList(validators);
  }

  /**
   * @return the settings as given
   */
  public Map<String, String> originals() {
    return originals;
  }

  /**
   * Validate the settings.
   *
   * @return a config value for each config of the {@link ConfigDef} and for each other config on
   *     which an error was recorded
   */
  public Config validate() {
    Map<String, ConfigValue> validated = configDef.validateAll(originals);
    // Clearing both maps lets validate run again on the same object without stale values or
    // errors.
    configValues.clear();
    parsedConfig.clear();
    // Keep the order in which the configs were defined
    for (String name : configDef.configKeys().keySet()) {
      // remove leaves in validated only the entries whose names are not defined keys; putAll then
      // appends those after the defined ones.
      ConfigValue value = validated.remove(name);
      if (value != null) {
        configValues.put(name, value);
      }
    }
    configValues.putAll(validated);
    configValues.values().forEach(v -> parsedConfig.put(v.name(), v.value()));

    // Checks across settings are skipped if any single setting has an error, since its parsed
    // value may be missing or wrong.
    boolean settingsValid = configValues.values().stream()
        .allMatch(v -> v.errorMessages().isEmpty());
    if (settingsValid) {
      for (ConfigValidator validator : validators) {
        // Validators run in the order given, and all of them run even after one has recorded an
        // error.
        validator.ensureValid(parsedConfig, this);
      }
      performValidation();
    }
    return new Config(new ArrayList<>(configValues.values()));
  }

  /**
   * Set up what {@link #performValidation()} needs, such as a connector config. Does nothing by
   * default; subclasses that override it call it from {@link #performValidation()}.
   */
  protected void setUpConfig() {
  }

  /**
   * Checks run by {@link #validate()} once every setting is valid on its own. Does nothing by
   * default.
   */
  protected void performValidation() {
  }
}
