/*
 * Static helpers that derive key and value schemas from a sample CSV row or JSON node and install
 * them on a connector config. They also map JSON node kinds to Connect types. The generate*Common
 * methods wrap the generator's key/value pair in a single-entry map keyed by the value schema's
 * JSON text. The update* methods read that single entry, round-trip each schema through JSON, and
 * set the results on the config.
 */
package io.confluent.connect.sftp.source;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.jcustenborder.kafka.connect.utils.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpHelper {
  private static final Logger log = LoggerFactory.getLogger(SftpHelper.class);

  /**
   * The config is cast to the CSV config type, so passing any other config subclass throws a
   * ClassCastException.
   */
  public static Map<String, Map.Entry<Schema, Schema>> generateCSVschemaCommon(String[] row, SftpSchemaGenerator generator, SftpSourceConnectorConfig config) throws JsonProcessingException {
      Map<String, Map.Entry<Schema, Schema>> schemas = new HashMap<>();
      Map.Entry<Schema, Schema> schemaEntry = generator.generate(row, config.keyFields(), (SftpCsvSourceConnectorConfig) config);
      String schema = ObjectMapperFactory.INSTANCE.writeValueAsString(schemaEntry.getValue());
      // The map always holds exactly one entry, which is why the update methods can read it with
      // iterator().next().
      schemas.put(schema, schemaEntry);
      return schemas;
  }

  public static Map<String, Map.Entry<Schema, Schema>> generateJsonSchemaCommon(JsonNode jsonNode, SftpSchemaGenerator generator, SftpSourceConnectorConfig config) throws JsonProcessingException {
      Map<String, Map.Entry<Schema, Schema>> schemas = new HashMap<>();
      Map.Entry<Schema, Schema> schemaEntry = generator.generate(jsonNode, config.keyFields());
      String schema = ObjectMapperFactory.INSTANCE.writeValueAsString(schemaEntry.getValue());
      schemas.put(schema, schemaEntry);
      return schemas;
  }

    public static void updateCSVschema(String[] row, SftpSchemaGenerator generator, SftpSourceConnectorConfig config) throws IOException {
        Map<String, Map.Entry<Schema, Schema>> map = SftpHelper.generateCSVschemaCommon(row, generator, config);
        // Both schemas are serialized to JSON and read back, so the config receives schemas
        // deserialized from that text rather than the generator's instances.
        String valueSchema = ObjectMapperFactory.INSTANCE.writeValueAsString(map.entrySet().iterator().next().getValue().getValue());
        String keySchema = ObjectMapperFactory.INSTANCE.writeValueAsString(map.entrySet().iterator().next().getValue().getKey());
        config.setKeySchema (
            ObjectMapperFactory.INSTANCE.readValue(keySchema, Schema.class)
        );
        config.setValueSchema(
            ObjectMapperFactory.INSTANCE.readValue(valueSchema, Schema.class)
        );
    }

    public static void updateJsonSchema(JsonNode jsonNode, SftpSchemaGenerator generator, SftpSourceConnectorConfig config) throws IOException {
        Map<String, Map.Entry<Schema, Schema>> map = SftpHelper.generateJsonSchemaCommon(jsonNode, generator, config);
        String valueSchema = ObjectMapperFactory.INSTANCE.writeValueAsString(map.entrySet().iterator().next().getValue().getValue());
        String keySchema = ObjectMapperFactory.INSTANCE.writeValueAsString(map.entrySet().iterator().next().getValue().getKey());
        config.setKeySchema(
            ObjectMapperFactory.INSTANCE.readValue(keySchema, Schema.class)
        );
        config.setValueSchema(
            ObjectMapperFactory.INSTANCE.readValue(valueSchema, Schema.class)
        );
    }

    /**
     * Integral kinds are tested first, so 5 maps to INT64 and 5.0 to FLOAT64. Arrays map to ARRAY
     * and booleans to BOOLEAN. Everything else, including text, objects and null nodes, falls
     * through to STRING.
     */
    public static Schema.Type getType(JsonNode value) {
        if (value.isInt() || value.isBigInteger() || value.isIntegralNumber() || value.isLong()) {
            return Schema.Type.INT64;
        } else if (value.isFloat() || value.isFloatingPointNumber() || value.isBigDecimal() || value.isDouble()) {
            return Schema.Type.FLOAT64;
        } else if (value.isArray()) {
            return Schema.Type.ARRAY;
        } else if (value.isBoolean()) {
            return Schema.Type.BOOLEAN;
        } else{
            return Schema.Type.STRING;
        }
    }
}
