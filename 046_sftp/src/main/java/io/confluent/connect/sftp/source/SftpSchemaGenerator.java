/*
 * Derives a pair of Connect struct schemas, key first and value second, from a CSV row or a JSON
 * object. Both public generate methods first collect field names and types into an
 * insertion-ordered map. They then share one builder, which makes every field optional and builds
 * the key from those configured key fields that occur in the data.
 */
package io.confluent.connect.sftp.source;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a key and a value schema from the fields of a file: every field optional, the key made of
 * the configured key fields, both named as `schema.generation.key.name` and
 * `schema.generation.value.name` say.
 */
public abstract class SftpSchemaGenerator<T extends SftpSourceConnectorConfig> {
  private static final Logger log = LoggerFactory.getLogger(SftpSchemaGenerator.class);
  protected T config;

  public SftpSchemaGenerator(Map<String, ?> settings) {
    this.config = config(settings);
  }

  protected abstract T config(Map<String, ?> settings);

  protected abstract Map<String, Schema.Type> getFields(InputStream inputStream) throws IOException;

  /**
   * Schemas for a CSV row: the row's own names when it is the header, else column01, column02, ...
   * Every column is a string.
   */
  public Map.Entry<Schema, Schema> generate(String[] row, List<String> keyFields, SftpCsvSourceConnectorConfig csvConfig) {
    Map<String, Schema.Type> fields = new LinkedHashMap<>();
    for (int i = 1; i <= row.length; i++) {
      // With a header, duplicate names collapse: "id,id,name" gives two fields, and the second id
      // overwrites the first at its original position. Without a header, columns are numbered from
      // 1 with at least two digits, so the 100th column is column100.
      String name = csvConfig.firstRowAsHeader() ? row[i - 1] : String.format("column%02d", i);
      fields.put(name, Schema.Type.STRING);
    }
    return generate(fields, keyFields);
  }

  /**
   * Schemas for a JSON object, typed from its values; a null value gives a string.
   */
  public Map.Entry<Schema, Schema> generate(JsonNode node, List<String> keyFields) {
    Map<String, Schema.Type> fields = new LinkedHashMap<>();
    Iterator<Map.Entry<String, JsonNode>> it = node.fields();
    while (it.hasNext()) {
      Map.Entry<String, JsonNode> field = it.next();
      // Non-null values are typed by SftpHelper.getType. A JSON null carries no type, so it
      // becomes STRING.
      fields.put(field.getKey(), field.getValue().isNull() ? Schema.Type.STRING : SftpHelper.getType(field.getValue()));
    }
    return generate(fields, keyFields);
  }

  private Map.Entry<Schema, Schema> generate(Map<String, Schema.Type> fields, List<String> keyFields) {
    SchemaBuilder keyBuilder = SchemaBuilder.struct().name(config.getString(SftpSourceConnectorConfig.SCHEMA_GENERATION_KEY_NAME_CONF));
    // Key fields keep the order of keyFields, not the order of the data. A missing key field is
    // logged and dropped, so the key schema can end up with no fields at all.
    for (String keyField : keyFields) {
      if (fields.containsKey(keyField)) {
        keyBuilder.field(keyField, SchemaBuilder.type(fields.get(keyField)).optional().build());
      } else {
        log.warn("Key field '{}' is not in the data.", keyField);
      }
    }
    SchemaBuilder valueBuilder = SchemaBuilder.struct().name(config.getString(SftpSourceConnectorConfig.SCHEMA_GENERATION_VALUE_NAME_CONF));
    for (Map.Entry<String, Schema.Type> field : fields.entrySet()) {
      valueBuilder.field(field.getKey(), SchemaBuilder.type(field.getValue()).optional().build());
    }
    return new AbstractMap.SimpleEntry<>(keyBuilder.build(), valueBuilder.build());
  }
}
