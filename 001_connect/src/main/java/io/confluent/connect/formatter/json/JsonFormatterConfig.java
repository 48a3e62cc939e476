/*
 * Defines two keys, schemas-enable and the schema cache size, through ConfigKeys and turns them
 * once into the ConfigDef that every JsonFormatterConfig parses against. Keys outside that
 * definition stay in the originals, which JsonFormatter forwards to the converter.
 */
package io.confluent.connect.formatter.json;

import io.confluent.connect.formatter.api.FormatterConfig;
import io.confluent.connect.utils.ConfigKeys;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.json.JsonConverterConfig;

/**
 * JSON formatter settings. The keys are those of Kafka's JsonConverter, which does the work, and
 * any other JsonConverter key (e.g. decimal.format) is passed on to it as well; unlike the
 * converter, schemas are off by default, so the output is the plain JSON of the data.
 */
public class JsonFormatterConfig extends FormatterConfig {

  private static final String GROUP_NAME = "JSON Formatter";

  public static final String SCHEMAS_ENABLE_CONFIG = JsonConverterConfig.SCHEMAS_ENABLE_CONFIG;
  public static final String SCHEMAS_ENABLE_DISPLAY = "Schemas Enabled";
  public static final String SCHEMAS_ENABLE_DOC = "Whether to wrap the JSON of the data in an "
      + "envelope that also holds its schema ({\"schema\": ..., \"payload\": ...}).";
  public static final boolean SCHEMAS_ENABLE_DEFAULT = false;

  public static final String SCHEMAS_CACHE_SIZE_CONFIG =
      JsonConverterConfig.SCHEMAS_CACHE_SIZE_CONFIG;
  public static final String SCHEMAS_CACHE_SIZE_DISPLAY = "Schema Cache Size";
  public static final String SCHEMAS_CACHE_SIZE_DOC = "Size of the converted schemas cache.";
  /**
   * Same default as the converter, so leaving this key unset changes nothing.
   */
  public static final int SCHEMAS_CACHE_SIZE_DEFAULT =
      JsonConverterConfig.SCHEMAS_CACHE_SIZE_DEFAULT;

  /**
   * Built once when the class loads, after the key constants above are set; every config instance
   * shares this definition.
   */
  private static final ConfigDef CONFIG_DEF = configKeys().toConfigDef();

  public static ConfigDef config() {
    return CONFIG_DEF;
  }

  /**
   * Builds a new ConfigKeys on each call; the provider returns it from configs().
   */
  public static ConfigKeys configKeys() {
    ConfigKeys keys = new ConfigKeys();
    keys.define(SCHEMAS_ENABLE_CONFIG, ConfigDef.Type.BOOLEAN)
        .displayName(SCHEMAS_ENABLE_DISPLAY)
        .defaultValue(SCHEMAS_ENABLE_DEFAULT)
        .documentation(SCHEMAS_ENABLE_DOC)
        .group(GROUP_NAME)
        .importance(ConfigDef.Importance.MEDIUM)
        .width(ConfigDef.Width.SHORT);
    // The cache size is an INT, so a value that is not an integer fails parsing with a
    // ConfigException.
    keys.define(SCHEMAS_CACHE_SIZE_CONFIG, ConfigDef.Type.INT)
        .displayName(SCHEMAS_CACHE_SIZE_DISPLAY)
        .defaultValue(SCHEMAS_CACHE_SIZE_DEFAULT)
        .documentation(SCHEMAS_CACHE_SIZE_DOC)
        .group(GROUP_NAME)
        .importance(ConfigDef.Importance.LOW)
        .width(ConfigDef.Width.SHORT);
    return keys;
  }

  /**
   * Parses the originals against the shared definition; a bad value throws ConfigException here.
   */
  public JsonFormatterConfig(Map<?, ?> originals) {
    super(config(), originals);
  }
}
