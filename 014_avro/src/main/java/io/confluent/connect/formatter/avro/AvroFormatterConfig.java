/*
 * Declares and parses the Avro formatter's settings: schema cache size, a Connect metadata toggle,
 * an enhanced schema support toggle and the schema registry URL. configKeys builds the definitions
 * with display names, defaults, groups and validators. CONFIG_DEF turns them into one ConfigDef
 * when the class loads. The constructor hands that ConfigDef and the raw properties to
 * FormatterConfig, then reads each typed value into a final field, which the accessors only
 * return.
 */
package io.confluent.connect.formatter.avro;

import io.confluent.connect.formatter.api.FormatterConfig;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.validators.Validators;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class AvroFormatterConfig extends FormatterConfig {

  private static final String GROUP_NAME = "Avro Formatter";

  public static final String SCHEMA_CACHE_SIZE_CONFIG = "schemas.cache.config";
  public static final String SCHEMA_CACHE_SIZE_DISPLAY = "Avro Schema Cache Size";
  public static final String SCHEMA_CACHE_SIZE_DOC = "Size of the converted schemas cache.";
  public static final int SCHEMA_CACHE_SIZE_DEFAULT = 128;

  public static final String CONNECT_METADATA_CONFIG = "connect.meta.data";
  public static final String CONNECT_METADATA_DISPLAY = "Connect Metadata";
  public static final String CONNECT_METADATA_DOC =
      "Toggle for enabling or disabling the connect converter so it either adds "
          + "or does not add its metadata to the output schema.";
  public static final boolean CONNECT_METADATA_DEFAULT = false;

  public static final String ENHANCED_AVRO_SCHEMA_SUPPORT_CONFIG
      = "enhanced.avro.schema.support";
  public static final String ENHANCED_AVRO_SCHEMA_SUPPORT_DISPLAY
      = "Enhanced Avro Schema Support";
  public static final String ENHANCED_AVRO_SCHEMA_SUPPORT_DOC =
      "Toggle for enabling or disabling enhanced avro schema support. Enhanced support includes "
          + "enum symbol preservation and package name awareness.";
  public static final boolean ENHANCED_AVRO_SCHEMA_SUPPORT_DEFAULT = false;

  public static final String SCHEMA_REGISTRY_URL_CONFIG = "schema.registry.url";
  public static final String SCHEMA_REGISTRY_URL_DISPLAY = "Schema Registry URL";
  public static final String SCHEMA_REGISTRY_URL_DOC =
      "Comma-separated list of URLs for schema registry instances that can be used to register "
          + "or look up schemas. If you wish to get a connection to a mocked schema registry for "
          + "testing, you can specify a scope using the 'mock://' pseudo-protocol. For example, "
          + "'mock://my-scope-name' corresponds to 'MockSchemaRegistry.getClientForScope"
          + "(\"my-scope-name\")'.";
  /**
   * An empty URL tells AvroFormatter to skip the registry, because its isNullOrBlank check treats
   * this default as absent.
   */
  public static final String SCHEMA_REGISTRY_URL_DEFAULT = "";

  /**
   * Built once, so every AvroFormatterConfig parses against this shared ConfigDef rather than
   * calling configKeys again.
   */
  private static final ConfigDef CONFIG_DEF = configKeys().toConfigDef();

  private final int schemaCacheSize;
  private final boolean connectMetadata;
  private final boolean enhancedAvroSupport;
  private final String schemaRegistryUrl;

  public static ConfigDef config() {
    return CONFIG_DEF;
  }

  /**
   * Returns a new ConfigKeys on each call; only CONFIG_DEF holds a converted copy.
   */
  public static ConfigKeys configKeys() {
    ConfigKeys keys = new ConfigKeys();

    keys.define(
        SCHEMA_CACHE_SIZE_CONFIG,
        ConfigDef.Type.INT
    ).displayName(SCHEMA_CACHE_SIZE_DISPLAY)
        .defaultValue(SCHEMA_CACHE_SIZE_DEFAULT)
        .documentation(SCHEMA_CACHE_SIZE_DOC)
        .group(GROUP_NAME)
        .validator(Validators.between(0, 2048))
        .importance(ConfigDef.Importance.MEDIUM)
        .width(ConfigDef.Width.MEDIUM);

    keys.define(
        CONNECT_METADATA_CONFIG,
        ConfigDef.Type.BOOLEAN
    ).displayName(CONNECT_METADATA_DISPLAY)
        .defaultValue(CONNECT_METADATA_DEFAULT)
        .documentation(CONNECT_METADATA_DOC)
        .group(GROUP_NAME)
        .importance(ConfigDef.Importance.MEDIUM)
        .width(ConfigDef.Width.MEDIUM);

    keys.define(
        ENHANCED_AVRO_SCHEMA_SUPPORT_CONFIG,
        ConfigDef.Type.BOOLEAN
    ).displayName(ENHANCED_AVRO_SCHEMA_SUPPORT_DISPLAY)
        .defaultValue(ENHANCED_AVRO_SCHEMA_SUPPORT_DEFAULT)
        .documentation(ENHANCED_AVRO_SCHEMA_SUPPORT_DOC)
        .group(GROUP_NAME)
        .importance(ConfigDef.Importance.MEDIUM)
        .width(ConfigDef.Width.MEDIUM);

    keys.define(
        SCHEMA_REGISTRY_URL_CONFIG,
        ConfigDef.Type.STRING
    ).displayName(SCHEMA_REGISTRY_URL_DISPLAY)
        .defaultValue(SCHEMA_REGISTRY_URL_DEFAULT)
        .documentation(SCHEMA_REGISTRY_URL_DOC)
        .group(GROUP_NAME)
        .importance(ConfigDef.Importance.MEDIUM)
        .validator(
            Validators.oneOf(SCHEMA_REGISTRY_URL_DEFAULT).or(Validators.validUri("http", "https"))
        ).width(ConfigDef.Width.LONG);

    return keys;
  }

  public AvroFormatterConfig(Map<?, ?> originals) {
    // Must run before the getters below, which read values resolved from originals against
    // CONFIG_DEF.
    super(config(), originals);

    // Values are read once and cached, so later accessor calls do no parsing.
    schemaCacheSize = getInt(SCHEMA_CACHE_SIZE_CONFIG);
    connectMetadata = getBoolean(CONNECT_METADATA_CONFIG);
    enhancedAvroSupport = getBoolean(ENHANCED_AVRO_SCHEMA_SUPPORT_CONFIG);
    schemaRegistryUrl = getString(SCHEMA_REGISTRY_URL_CONFIG);
  }

  public int schemaCacheSize() {
    return schemaCacheSize;
  }

  public boolean connectMetadata() {
    return connectMetadata;
  }

  public boolean enhancedAvroSupport() {
    return enhancedAvroSupport;
  }

  /**
   * Gives the empty string rather than null when the property is unset, since that is its default.
   */
  public String schemaRegistryUrl() {
    return schemaRegistryUrl;
  }
}
