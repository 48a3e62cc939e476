/*
 * Works out, for one schema pair, which columns are keys and which are values, each with its
 * schema. Keys depend on pk.mode: three Kafka coordinate columns, fields of the key or value
 * struct, one named column for a primitive, or none. Value fields that are not keys and pass the
 * whitelist follow. allFields holds keys first, then values, in that order.
 */
package io.confluent.connect.jdbc.sink.metadata;

import io.confluent.connect.jdbc.sink.JdbcSinkConfig;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;

/**
 * The columns the sink writes for records of one key/value schema pair: the key columns (by
 * {@code pk.mode}), then the value fields (less the key ones, by {@code fields.whitelist}).
 */
public class FieldsMetadata {
  public static final List<String> KAFKA_PK_NAMES =
      List.of("__connect_topic", "__connect_partition", "__connect_offset");

  public final Set<String> keyFieldNames;
  public final Set<String> nonKeyFieldNames;
  public final Map<String, SinkRecordField> allFields;

  private FieldsMetadata(Set<String> keyFieldNames, Set<String> nonKeyFieldNames,
                         Map<String, SinkRecordField> allFields) {
    this.keyFieldNames = keyFieldNames;
    this.nonKeyFieldNames = nonKeyFieldNames;
    this.allFields = allFields;
  }

  public static FieldsMetadata extract(String tableName, JdbcSinkConfig.PrimaryKeyMode pkMode,
                                       List<String> pkFields, Set<String> fieldsWhitelist,
                                       SchemaPair schemaPair) {
    Schema valueSchema = schemaPair.valueSchema;
    // A null value schema is allowed, giving key columns only.
    if (valueSchema != null && valueSchema.type() != Schema.Type.STRUCT) {
      throw new ConnectException("Value schema of table " + tableName + " must be a struct, not "
          + valueSchema.type());
    }
    Map<String, SinkRecordField> all = new LinkedHashMap<>();
    switch (pkMode) {
      case KAFKA:
        // pk.fields [t, p, o] makes t STRING, p INT32 and o INT64 key columns; any count other
        // than three is refused.
        List<String> names = pkFields.isEmpty() ? KAFKA_PK_NAMES : pkFields;
        if (names.size() != 3) {
          throw new ConfigException("pk.fields", pkFields, "pk.mode kafka takes three names");
        }
        all.put(names.get(0), new SinkRecordField(Schema.STRING_SCHEMA, names.get(0), true));
        all.put(names.get(1), new SinkRecordField(Schema.INT32_SCHEMA, names.get(1), true));
        all.put(names.get(2), new SinkRecordField(Schema.INT64_SCHEMA, names.get(2), true));
        break;
      case RECORD_KEY:
        keyFields(tableName, schemaPair.keySchema, pkFields, "key", all);
        break;
      case RECORD_VALUE:
        keyFields(tableName, valueSchema, pkFields, "value", all);
        break;
      // NONE adds no key columns.
      default:
    }
    // Key names are copied before the value fields are added to the map.
    Set<String> keyNames = new LinkedHashSet<>(all.keySet());
    Set<String> nonKeyNames = new LinkedHashSet<>();
    if (valueSchema != null) {
      for (Field field : valueSchema.fields()) {
        // Under record_value, key fields are skipped here so each appears once, as a key.
        if (!keyNames.contains(field.name())
            && (fieldsWhitelist.isEmpty() || fieldsWhitelist.contains(field.name()))) {
          nonKeyNames.add(field.name());
          all.put(field.name(), new SinkRecordField(field.schema(), field.name(), false));
        }
      }
    }
    return new FieldsMetadata(keyNames, nonKeyNames, all);
  }

  private static void keyFields(String tableName, Schema schema, List<String> pkFields,
                                String where, Map<String, SinkRecordField> all) {
    if (schema == null) {
      throw new ConnectException("Records of table " + tableName + " have no " + where
          + " schema for the primary key");
    }
    if (schema.type() != Schema.Type.STRUCT) {
      // A primitive key, such as an INT64 with pk.fields [id], becomes the single key column id.
      if (pkFields.size() != 1) {
        throw new ConfigException("pk.fields", pkFields,
            "A primitive record " + where + " needs exactly one pk.fields name");
      }
      all.put(pkFields.get(0), new SinkRecordField(schema, pkFields.get(0), true));
      return;
    }
    List<String> names = new ArrayList<>(pkFields);
    // Without pk.fields, every struct field is a key, in schema order.
    if (names.isEmpty()) {
      schema.fields().forEach(f -> names.add(f.name()));
    }
    for (String name : names) {
      Field field = schema.field(name);
      // A pk.fields name absent from the struct is an error, not skipped.
      if (field == null) {
        throw new ConnectException("Record " + where + " of table " + tableName
            + " has no field " + name);
      }
      all.put(name, new SinkRecordField(field.schema(), name, true));
    }
  }
}
