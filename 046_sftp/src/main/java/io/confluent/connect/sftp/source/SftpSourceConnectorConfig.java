/*
 * Defines the schema settings on top of the base source settings and holds the key and value
 * schemas that a task uses. A task with generation disabled parses key.schema and value.schema
 * from JSON when it is built. Otherwise the schemas start as null and are filled later through the
 * setters, which is why they are mutable fields rather than values read from the settings.
 * Subclasses append their own keys to config() and pass the result to the protected constructor.
 */
package io.confluent.connect.sftp.source;

import com.github.jcustenborder.kafka.connect.utils.config.ConfigKeyBuilder;
import com.github.jcustenborder.kafka.connect.utils.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Schema;

/**
 * Configuration of the source connectors that turn file entries into typed records: the key and
 * value schemas, given as JSON or generated from the files, and the timestamp field.
 */
public class SftpSourceConnectorConfig extends AbstractSftpSourceConnectorConfig {
  /**
   * The schemas are given as JSON text in Connect's schema layout (name, type, isOptional,
   * fieldSchemas), as the test settings show.
   */
  public static final String KEY_SCHEMA_CONF = "key.schema";
  private static final String KEY_SCHEMA_DOC = "The schema for the key written to Kafka.";
  public static final String VALUE_SCHEMA_CONF = "value.schema";
  private static final String VALUE_SCHEMA_DOC = "The schema for the value written to Kafka.";
  public static final String SCHEMA_GENERATION_ENABLED_CONF = "schema.generation.enabled";
  private static final String SCHEMA_GENERATION_ENABLED_DOC = "Flag to determine if schemas should "
      + "be dynamically generated. If set to true, `key.schema` and `value.schema` can be omitted, "
      + "but `schema.generation.key.name` and `schema.generation.value.name` must be set.";
  public static final String SCHEMA_GENERATION_KEY_NAME_CONF = "schema.generation.key.name";
  private static final String SCHEMA_GENERATION_KEY_NAME_DOC = "The name of the generated key schema.";
  public static final String SCHEMA_GENERATION_VALUE_NAME_CONF = "schema.generation.value.name";
  private static final String SCHEMA_GENERATION_VALUE_NAME_DOC = "The name of the generated value schema.";
  public static final String SCHEMA_GENERATION_KEY_FIELDS_CONF = "schema.generation.key.fields";
  private static final String SCHEMA_GENERATION_KEY_FIELDS_DOC = "The field(s) to use to build a "
      + "key schema. This is only used during schema generation.";
  public static final String TIMESTAMP_FIELD_CONF = "timestamp.field";
  public static final String GROUP_SCHEMA = "Schema";

  /**
   * Null until parsed or set. An instance built with isTask false never fills them here.
   */
  private Schema keySchema;
  private Schema valueSchema;

  public SftpSourceConnectorConfig(boolean isTask, ConfigDef definition, Map<String, ?> settings) {
    super(definition, settings);
    // With generation enabled, configured schemas are ignored even when they are present.
    if (isTask && !isSchemaGenerationEnabled()) {
      this.keySchema = readSchema(KEY_SCHEMA_CONF);
      this.valueSchema = readSchema(VALUE_SCHEMA_CONF);
    }
  }

  /**
   * An empty or absent setting yields null rather than an error. Text that does not parse raises a
   * ConfigException naming both the key and the text.
   */
  private Schema readSchema(String key) {
    String text = getString(key);
    if (text == null || text.isEmpty()) {
      return null;
    }
    try {
      return ObjectMapperFactory.INSTANCE.readValue(text, Schema.class);
    } catch (IOException e) {
      throw new ConfigException(key, text, "Could not read the schema: " + e.getMessage());
    }
  }

  public static ConfigDef config() {
    return addSourceSchemaConfig(AbstractSftpSourceConnectorConfig.config());
  }

  static ConfigDef addSourceSchemaConfig(ConfigDef configDef) {
    // Each chained define returns the same ConfigDef, so the keys are added, in this order, to the
    // definition passed in.
    return configDef
        .define(
            ConfigKeyBuilder.of(KEY_SCHEMA_CONF, Type.STRING)
                .documentation(KEY_SCHEMA_DOC)
                .importance(Importance.HIGH)
                .defaultValue("")
                .group(GROUP_SCHEMA)
                .build()
        ).define(
            ConfigKeyBuilder.of(VALUE_SCHEMA_CONF, Type.STRING)
                .documentation(VALUE_SCHEMA_DOC)
                .importance(Importance.HIGH)
                .defaultValue("")
                .group(GROUP_SCHEMA)
                .build()
        ).define(
            ConfigKeyBuilder.of(SCHEMA_GENERATION_ENABLED_CONF, Type.BOOLEAN)
                .documentation(SCHEMA_GENERATION_ENABLED_DOC)
                .importance(Importance.MEDIUM)
                .defaultValue(false)
                .group(GROUP_SCHEMA)
                .build()
        ).define(
            ConfigKeyBuilder.of(SCHEMA_GENERATION_KEY_NAME_CONF, Type.STRING)
                .documentation(SCHEMA_GENERATION_KEY_NAME_DOC)
                .importance(Importance.MEDIUM)
                .defaultValue("defaultkeyname")
                .group(GROUP_SCHEMA)
                .build()
        ).define(
            ConfigKeyBuilder.of(SCHEMA_GENERATION_VALUE_NAME_CONF, Type.STRING)
                .documentation(SCHEMA_GENERATION_VALUE_NAME_DOC)
                .importance(Importance.MEDIUM)
                .defaultValue("defaultvaluename")
                .group(GROUP_SCHEMA)
                .build()
        ).define(
            ConfigKeyBuilder.of(SCHEMA_GENERATION_KEY_FIELDS_CONF, Type.LIST)
                .documentation(SCHEMA_GENERATION_KEY_FIELDS_DOC)
                .importance(Importance.MEDIUM)
                .defaultValue(Collections.emptyList())
                .group(GROUP_SCHEMA)
                .build()
        ).define(
            ConfigKeyBuilder.of(TIMESTAMP_FIELD_CONF, Type.STRING)
                .documentation(TIMESTAMP_FIELD_DOC)
                .importance(Importance.MEDIUM)
                .defaultValue("")
                .group(GROUP_TIMESTAMP)
                .build()
        );
  }

  public Schema keySchema() {
    return keySchema;
  }

  /**
   * Lets a task replace the schema after construction, for example with a generated one; keySchema
   * then returns the new value.
   */
  public void setKeySchema(Schema keySchema) {
    this.keySchema = keySchema;
  }

  public Schema valueSchema() {
    return valueSchema;
  }

  public void setValueSchema(Schema valueSchema) {
    this.valueSchema = valueSchema;
  }

  /**
   * Empty by default, which gives a generated key schema with no fields.
   */
  public List<String> keyFields() {
    return getList(SCHEMA_GENERATION_KEY_FIELDS_CONF);
  }

  public boolean isSchemaGenerationEnabled() {
    return getBoolean(SCHEMA_GENERATION_ENABLED_CONF);
  }

  /**
   * Defaults to the empty string. The FIELD timestamp mode reads it to find the value field that
   * holds the record time.
   */
  public String timestampField() {
    return getString(TIMESTAMP_FIELD_CONF);
  }
}
