/*
 * Turns a Kafka record key into a Bigtable row key as bytes. A Struct key is read field by field,
 * following dot-separated paths through nested Structs, and the field values are joined with the
 * delimiter. Any other key is converted whole, but only when no field list is configured. Values
 * become bytes as given (byte arrays) or as the UTF-8 text of toString().
 */
package io.confluent.connect.bigtable.client;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to build row keys from {@link SinkRecord}s according to the given
 * {@code row.key.definition}.
 */
public class RowKeyExtractor {
  private static final Logger logger = LoggerFactory.getLogger(RowKeyExtractor.class);
  private final List<String> rowKeyDefinition;
  private final byte[] rowKeyDelimiter;

  public RowKeyExtractor(List<String> rowKeyDefinition, String rowKeyDelimiter) {
    this.rowKeyDefinition = rowKeyDefinition;
    // The delimiter is encoded once as UTF-8 here and reused for every key.
    this.rowKeyDelimiter = Bytes.toBytes(rowKeyDelimiter);
  }

  /**
   * Creates a row key for a given {@link SinkRecord} using the configured row key definition. If
   * no definition is given, everything is used.
   */
  public byte[] getRowKey(SinkRecord record) {
    Object key = record.key();
    if (key instanceof Struct) {
      List<String> rowKeyDefinition = this.rowKeyDefinition;
      // With no definition, every top-level field of the key schema is used in schema order; a
      // nested Struct field then ends up as its toString() text.
      if (this.rowKeyDefinition.isEmpty()) {
        rowKeyDefinition = record.keySchema().fields().stream()
            .map(Field::name)
            .collect(Collectors.toList());
      }
      return getRowKeyFromStruct((Struct) key, rowKeyDefinition);
    } else {
      if (this.rowKeyDefinition.isEmpty()) {
        return getRowKeyFromField(key);
      }
    }

    // Reached only for a non-Struct key while a definition is configured.
    throw new ConnectException("Error with RowKey definition: Row key definition was defined, "
        + "but received, deserialized kafka key is not a struct. Unable to construct a row key.");
  }

  private byte[] getRowKeyFromStruct(Struct recordKey, List<String> rowKeyDefinition) {
    ByteArrayOutputStream rowKey = new ByteArrayOutputStream();
    // Example: definition [id, user.name], delimiter "#", key {id: 7, user: {name: "bo"}} gives
    // the bytes of "7#bo".
    for (String kafkaKeyField : rowKeyDefinition) {
      try {
        Object requiredField = getRequiredKeyFieldFromStruct(kafkaKeyField, recordKey);
        byte[] kafkaKeyValue = getRowKeyFromField(requiredField);

        // only use delimiter between elements. Do not use a delimiter if there is
        //  only one field defined.
        if (rowKey.size() != 0) {
          rowKey.write(rowKeyDelimiter, 0, rowKeyDelimiter.length);
        }
        rowKey.write(kafkaKeyValue, 0, kafkaKeyValue.length);
      } catch (DataException e) {
        throw new ConnectException("Error with row key definition: "
            + "Some fields defined in the row key are invalid.", e);
      }
    }
    return rowKey.toByteArray();
  }

  private Object getRequiredKeyFieldFromStruct(String field, Struct key) throws DataException {
    // "a.b.c" means a and b must hold Structs and the value of c is returned; each segment is
    // looked up in the current Struct.
    Iterator<String> nestedKafkaKeyField = Arrays.asList(field.split("\\.")).iterator();
    Struct nestedStruct = key;
    Object baseFieldValue = new Object();
    while (nestedKafkaKeyField.hasNext()) {
      String subField = nestedKafkaKeyField.next();
      Object subFieldStruct = nestedStruct.get(subField);

      if (nestedKafkaKeyField.hasNext()) {
        if (subFieldStruct instanceof Struct) {
          nestedStruct = (Struct) subFieldStruct;
        } else {
          throw new DataException(
              field + " is not a valid field name. There is no '" + subField
                  + "' nested in the Kafka record key.");
        }
      } else {
        baseFieldValue = subFieldStruct;
      }
    }
    return baseFieldValue;
  }

  private byte[] getRowKeyFromField(Object value) {
    if (value == null) {
      throw new ConnectException("Error with row key definition: "
          + "row key fields cannot be null");
    }
    if (value instanceof byte[]) {
      // Byte arrays are used as-is, not copied.
      return (byte[]) value;
    }
    if (value instanceof Boolean || value instanceof Number || value instanceof String) {
      return Bytes.toBytes(value.toString());
    }

    // Any other type gets the same string conversion as above; the only difference is this log
    // entry.
    logger.info("Object converted to string for use as Row Key {}", value.toString());
    return Bytes.toBytes(value.toString());
  }
}
