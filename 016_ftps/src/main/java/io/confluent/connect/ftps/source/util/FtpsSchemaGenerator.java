package io.confluent.connect.ftps.source.util;

import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.connect.ftps.FtpsSourceConnectorConfig;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that contains logic to auto-generate schemas.
 */
public class FtpsSchemaGenerator {
  private static final Logger log = LoggerFactory.getLogger(FtpsSchemaGenerator.class);

  /**
   * Generate a set of schemas for a CSV line using the row contents.
   *
   * @param row Data associated with schema
   * @param config FtpsSourceConnectorConfig
   * @return A map containing the key and value schema
   */
  public static Map.Entry<Schema, Schema> generateSchemaForCsv(String[] row, FtpsSourceConnectorConfig config) {
    Map<String, Schema.Type> fieldNameToSchemaTypeMap = getFieldsForUpdation(row, config);
    return generateKeyAndValueSchema(fieldNameToSchemaTypeMap,config);
  }

  /**
   * Generate a set of schemas using a JSON object.
   * @param jsonNode The JSON object associated with the variables
   * @return The key and value schemas.
   */
  public static Map.Entry<Schema, Schema> generateSchemaForJson(JsonNode jsonNode,FtpsSourceConnectorConfig config) {
    Map<String, Schema.Type> fieldNameToSchemaTypeMap = getFieldsForUpdation(jsonNode);
    return generateKeyAndValueSchema(fieldNameToSchemaTypeMap, config);
  }

  /**
   * Adds a {@link SchemaBuilder#field(String, Schema)} to a schema builder based on the {@link Schema.Type}
   * @param builder Schema builder
   * @param name Name of field to add
   * @param schemaType Type of schema to build
   */
  private static void addFieldToSchema(SchemaBuilder builder, String name, Schema.Type schemaType) {
    log.trace("addField() - name = {} schemaType = {}", name, schemaType);
    // Every generated field is optional, so null or missing values are accepted in records.
    builder.field(name,
            SchemaBuilder.type(schemaType).optional().build());
  }

  /**
   * Maps the column names and types for a CSV file.
   * @param row First row of CSV
   * @param config FtpsSourceConnectorConfig
   * @return Map containing column names and types
   */
  private static Map<String, Schema.Type> getFieldsForUpdation(String[] row, FtpsSourceConnectorConfig config) {
    // LinkedHashMap keeps fields in row or document order. A repeated name keeps its first
    // position and holds a single field.
    Map<String, Schema.Type> typeMap = new LinkedHashMap<>();
    try {
      String[] headers = new String[row.length];
      // Generated column names are one-based and zero-padded to two digits. Example: the 3rd
      // column is "column03" and the 100th is "column100".
      for (int i = 1; i <= row.length; i++) {

        if (config.getBoolean("ftps.csv.first.row.as.header")) {
          headers[i - 1] = row[i - 1];
        } else {
          headers[i - 1] = String.format("column%02d", i);
        }
      }

      for (String header : headers) {
        // CSV columns are always typed STRING, whatever their contents.
        typeMap.put(header, Schema.Type.STRING);
      }
      return typeMap;
    } catch (Exception e) {
      throw new ConnectException("Exception occurred during Csv schema generation", e);
    }
  }

  /**
   * Maps the fields names and types for a JSON file.
   * @param jsonNode JSON object to read the fields from
   * @return Map of field names and types.
   */
  private static Map<String, Schema.Type> getFieldsForUpdation(JsonNode jsonNode) {
    log.trace("Getting fields from JsonParser.");
    Map<String, Schema.Type> typeMap = new LinkedHashMap<>();
    // A non-object node, such as a top-level array or scalar, yields no fields, so the key and
    // value schemas have no fields.
    if (jsonNode.isObject()) {
      Iterator<String> fieldNames = jsonNode.fieldNames();
      while (fieldNames.hasNext()) {
        String fieldName = fieldNames.next();
        JsonNode value = jsonNode.findValue(fieldName);
        if (value.isNull()) {
          //Cannot infer null type, hence assuming it is a string.
          typeMap.put(fieldName, Schema.Type.STRING);
        } else {
          typeMap.put(fieldName, getType(value));
        }
      }
    }
    return typeMap;
  }

  /**
   * Generate the key and value schema.
   * @param fieldNameToSchemaTypeMap Fields and their field types
   * @return Key and value schema
   */
  private static Map.Entry<Schema, Schema> generateKeyAndValueSchema(Map<String, Schema.Type> fieldNameToSchemaTypeMap, FtpsSourceConnectorConfig config) {
    // Both schemas are built from the same field map, so every key field has the same type as the
    // value field of the same name.
    SchemaBuilder keySchemaBuilder = generateKeySchema(fieldNameToSchemaTypeMap, config);
    SchemaBuilder valueSchemaBuilder = generateValueSchema(fieldNameToSchemaTypeMap, config);
    return new AbstractMap.SimpleEntry<>(
            keySchemaBuilder.build(),
            valueSchemaBuilder.build()
    );
  }

  /**
   * Generate the value schema based on the data.
   * @param fieldNameToSchemaTypeMap Map of field names and types
   * @param config FtpsSourceConnectorConfig
   * @return SchemaBuilder containing value schema
   */
  private static SchemaBuilder generateValueSchema(Map<String, Schema.Type> fieldNameToSchemaTypeMap, FtpsSourceConnectorConfig config) {
    log.trace("generate() - Building value schema.");
    SchemaBuilder valueSchemaBuilder = SchemaBuilder
            .struct()
            .name(config.getString("schema.generation.value.name"));

    for (Map.Entry<String, Schema.Type> entry : fieldNameToSchemaTypeMap.entrySet()) {
      addFieldToSchema(valueSchemaBuilder, entry.getKey(), entry.getValue());
    }
    return valueSchemaBuilder;
  }

  /**
   * Generate the key schema based on the data.
   * @param fieldNameToSchemaTypeMap Map of field names and types
   * @param config FtpsSourceConnectorConfig
   * @return SchemaBuilder containing key schema
   */
  private static SchemaBuilder generateKeySchema(Map<String, Schema.Type> fieldNameToSchemaTypeMap, FtpsSourceConnectorConfig config) {
    log.trace("generate() - Building key schema.");
    SchemaBuilder keySchemaBuilder = SchemaBuilder
            .struct()
            .name(config.getString("schema.generation.key.name"));
    List<String> keyFields = config.getList("schema.generation.key.fields");
    // Key fields follow the order of the configured list, not the order in the data. Names missing
    // from the data are left out, with only a warning.
    for (String keyFieldName : keyFields) {
      log.trace("generate() - Adding keyField '{}'", keyFieldName);
      if (fieldNameToSchemaTypeMap.containsKey(keyFieldName)) {
        Schema.Type schemaType = fieldNameToSchemaTypeMap.get(keyFieldName);
        addFieldToSchema(keySchemaBuilder, keyFieldName, schemaType);
      } else {
        log.warn("Key field '{}' is not in the data.", keyFieldName);
      }
    }
    return keySchemaBuilder;
  }


  /**
   * Function to handle non-integral JsonNode types.
   *
   * @return Schema.Type
   */
  private static Schema.Type getNonIntegralType(JsonNode value) {
    // This branch runs only for values that are not integral numbers. Objects, text and any other
    // type fall through to STRING.
    if (
            value.isFloat()
                    || value.isFloatingPointNumber()
                    || value.isBigDecimal()
                    || value.isDouble()

    ) {
      return Schema.Type.FLOAT64;
    } else if (value.isArray()) {
      return Schema.Type.ARRAY;
    } else if (value.isBoolean()) {
      return Schema.Type.BOOLEAN;
    } else {
      return Schema.Type.STRING;
    }
  }

  /**
   * Function to handle (Big)Integer JsonNodes.
   *
   * @return Schema.Type
   */
  private static Schema.Type getType(JsonNode value) {
    // All integral JSON numbers, whatever their width, map to INT64.
    if (value.isInt() || value.isBigInteger()) {
      return Schema.Type.INT64;
    } else if (value.isIntegralNumber() || value.isLong()) {
      return Schema.Type.INT64;
    } else {
      return getNonIntegralType(value);
    }
  }
}
