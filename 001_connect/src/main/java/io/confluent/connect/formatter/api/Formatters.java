/*
 * Every lookup rescans the service providers with this class's loader and builds a name-sorted map
 * keyed by lower-cased name. The validator and recommender answer from that map, and
 * createFormatter picks the provider named by a config key and hands it the properties under that
 * key's prefix. ConfigKeyBuilder wires the same validator and recommender into a STRING key
 * definition.
 */
package io.confluent.connect.formatter.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

/**
 * Finds the {@link FormatterProvider}s on the class path by name and defines the keys that name
 * a format.
 */
public final class Formatters {

  /**
   * Rejects null as well as names with no provider, and lists the known names in the message.
   */
  private static final ConfigDef.Validator VALIDATOR = (name, value) -> {
    if (value == null || find(value.toString()) == null) {
      throw new ConfigException(name, value, "Unknown format; known formats: " + names());
    }
  };

  /**
   * Offers every known format name and always shows the key.
   */
  private static final ConfigDef.Recommender RECOMMENDER = new ConfigDef.Recommender() {
    @Override
    public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
      return new ArrayList<>(names());
    }

    @Override
    public boolean visible(String name, Map<String, Object> parsedConfig) {
      return true;
    }
  };

  private Formatters() {
  }

  /**
   * Creates the formatter named by the format key. The formatter gets the config's originals
   * whose names start with the format key and a dot, without that prefix: with
   * {@code jms.message.format=avro}, {@code jms.message.format.schema.registry.url} sets the avro
   * formatter's {@code schema.registry.url}.
   */
  public static Formatter createFormatter(AbstractConfig config, String formatKey) {
    // Name matching ignores case, so JSON finds the json provider.
    String name = config.getString(formatKey);
    FormatterProvider provider = find(name);
    if (provider == null) {
      throw new ConfigException(formatKey, name, "Unknown format; known formats: " + names());
    }
    // Only originals under the prefix reach the formatter; other connector settings are not passed
    // to it.
    return provider.create(config.originalsWithPrefix(formatKey + "."));
  }

  /**
   * Checks that a value names a known format.
   */
  public static ConfigDef.Validator validator() {
    return VALIDATOR;
  }

  /**
   * Recommends the names of the known formats.
   */
  public static ConfigDef.Recommender recommender() {
    return RECOMMENDER;
  }

  private static FormatterProvider find(String name) {
    // Lower-cases the name to match the keys built by providers(); a null name finds nothing.
    return name == null ? null : providers().get(name.toLowerCase());
  }

  private static List<String> names() {
    return new ArrayList<>(providers().keySet());
  }

  /**
   * Runs ServiceLoader anew on every call, so nothing is cached between lookups. When two
   * providers share a name regardless of case, putIfAbsent keeps the first one the loader yields,
   * and the TreeMap keeps the names in alphabetical order, e.g. [json, string].
   */
  private static Map<String, FormatterProvider> providers() {
    Map<String, FormatterProvider> providers = new TreeMap<>();
    ServiceLoader.load(FormatterProvider.class, Formatters.class.getClassLoader())
        .forEach(provider -> providers.putIfAbsent(provider.name().toLowerCase(), provider));
    return providers;
  }

  /**
   * Defines a STRING key whose value is a format name, checked against the known formats.
   */
  public static class ConfigKeyBuilder {
    /**
     * These fields hold ConfigDef.define's arguments; displayName starts as the key name and
     * orderInGroup as -1 until they are set.
     */
    private final String name;
    private String defaultFormat;
    private String displayName;
    private String documentation = "";
    private ConfigDef.Importance importance = ConfigDef.Importance.MEDIUM;
    private ConfigDef.Width width = ConfigDef.Width.NONE;
    private String group;
    private int orderInGroup = -1;

    private ConfigKeyBuilder(String name) {
      this.name = name;
      this.displayName = name;
    }

    public static ConfigKeyBuilder withName(String name) {
      return new ConfigKeyBuilder(name);
    }

    public ConfigKeyBuilder defaultFormat(String defaultFormat) {
      this.defaultFormat = defaultFormat;
      return this;
    }

    public ConfigKeyBuilder displayName(String displayName) {
      this.displayName = displayName;
      return this;
    }

    public ConfigKeyBuilder documentation(String documentation) {
      this.documentation = documentation;
      return this;
    }

    public ConfigKeyBuilder importance(ConfigDef.Importance importance) {
      this.importance = importance;
      return this;
    }

    public ConfigKeyBuilder width(ConfigDef.Width width) {
      this.width = width;
      return this;
    }

    public ConfigKeyBuilder group(String group) {
      this.group = group;
      return this;
    }

    public ConfigKeyBuilder orderInGroup(int orderInGroup) {
      this.orderInGroup = orderInGroup;
      return this;
    }

    public ConfigDef build(ConfigDef configDef) {
      // Without a default format the key is required: NO_DEFAULT_VALUE makes ConfigDef fail when
      // the key is missing.
      Object defaultValue = defaultFormat == null ? ConfigDef.NO_DEFAULT_VALUE : defaultFormat;
      return configDef.define(name, ConfigDef.Type.STRING, defaultValue, VALIDATOR, importance,
          documentation, group, orderInGroup, width, displayName, RECOMMENDER);
    }
  }
}
