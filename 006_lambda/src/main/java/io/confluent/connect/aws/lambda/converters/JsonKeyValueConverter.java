/*
 * Turns sink records into a JSON array string with one element per record. Each record becomes a
 * struct holding its key, value, timestamp, topic, partition, offset and, when present, its
 * headers. That struct is wrapped in an outer struct under the name payload and rendered by the
 * JSON formatter. Keys and values with no schema get one deduced from their Java type. Types the
 * deduction does not know are turned into text by convertKeyToString and convertValueToString,
 * which subclasses override.
 */
package io.confluent.connect.aws.lambda.converters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.util.RawValue;
import com.google.common.collect.Maps;

import io.confluent.connect.formatter.json.JsonFormatter;
import io.confluent.connect.formatter.json.JsonFormatterProvider;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Values;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;

public class JsonKeyValueConverter implements RecordConverter {
  static final Charset UTF8 = StandardCharsets.UTF_8;

  /**
   * Subclasses also use this mapper to write keys and values as JSON.
   */
  final ObjectMapper objectMapper;
  private final JsonFormatter formatter;

  /**
   * Each header becomes a key and value pair, with its value held as an optional string.
   */
  Schema singleHeaderSchema = SchemaBuilder.struct()
      .field("key", Schema.STRING_SCHEMA)
      .field("value", Schema.OPTIONAL_STRING_SCHEMA)
      .build();
  Schema headerSchema = SchemaBuilder.array(singleHeaderSchema);

  public JsonKeyValueConverter() {
    this.objectMapper = new ObjectMapper();
    // The formatter is created with an empty settings map.
    formatter = (JsonFormatter) new JsonFormatterProvider().create(Maps.newHashMap());
  }

  @Override
  public String convertRecordsToPayloadString(List<SinkRecord> records) {
    ArrayNode arrayNode = objectMapper.createArrayNode();
    for (SinkRecord record : records) {
      // This flag decides whether both the schema and the struct get a headers field, so both
      // calls below must see the same value.
      boolean headersExist = record.headers().size() > 0;
      Schema recordSchema = getRecordSchema(record, headersExist);
      Struct recordStruct = getRecordStruct(record, recordSchema, headersExist);

      // Each record gets its own schemas, since key and value schemas can differ from one record
      // to the next.
      Schema payloadSchema =
          SchemaBuilder.struct().name("payload").field("payload", recordSchema).build();

      Struct payloadStruct = new Struct(payloadSchema).put("payload", recordStruct);

      // The formatter's bytes are inserted as raw JSON, so they are not quoted or escaped again
      // when the array is written.
      arrayNode.addRawValue(
          new RawValue(
              new String(
                  formatter.formatValue(record.topic(), payloadSchema, payloadStruct),
                  UTF8)));
    }

    try {
      return objectMapper.writeValueAsString(arrayNode);
    } catch (JsonProcessingException e) {
      throw new ConnectException("Error converting record to payload string", e);
    }
  }

  /**
   * Reached only when the key's schema is the required string schema constant; this base version
   * uses toString.
   */
  protected String convertKeyToString(SinkRecord record) {
    return record.key().toString();
  }

  protected String convertValueToString(SinkRecord record) {
    return record.value().toString();
  }

  /**
   * A schema carried by the record wins; deduction runs only when the record has none.
   */
  private Schema deducedKeySchema(SinkRecord record) {
    Schema deducedKeySchema = record.keySchema();
    if (deducedKeySchema == null) {
      deducedKeySchema = deduceSchema(record.key());
    }
    return deducedKeySchema;
  }

  private Schema deducedValueSchema(SinkRecord record) {
    Schema deducedValueSchema = record.valueSchema();
    if (deducedValueSchema == null) {
      deducedValueSchema = deduceSchema(record.value());
    }
    return deducedValueSchema;
  }

  private Schema getRecordSchema(SinkRecord record, boolean headersExist) {
    SchemaBuilder recordSchemaBuilder = SchemaBuilder.struct()
        .name("sinkrecord")
        .field("key", deducedKeySchema(record))
        .field("value", deducedValueSchema(record))
        .field("timestamp", Schema.OPTIONAL_INT64_SCHEMA)
        .field("topic", Schema.OPTIONAL_STRING_SCHEMA)
        .field("partition", Schema.OPTIONAL_INT32_SCHEMA)
        .field("offset", Schema.OPTIONAL_INT64_SCHEMA);
    if (headersExist) {
      recordSchemaBuilder.field("headers", headerSchema);
    }

    return recordSchemaBuilder.build();
  }

  private Struct getRecordStruct(SinkRecord record, Schema recordSchema, boolean headersExist) {
    // The check compares by identity with the string schema constant, which deduceSchema returns
    // for unknown types. For example, a schemaless Map value gets that schema and is put as its
    // converted string, while a schemaless String gets the optional string schema and is put as
    // is.
    Struct recordStruct = new Struct(recordSchema)
        .put("key", deducedKeySchema(record) == Schema.STRING_SCHEMA ? convertKeyToString(record) : record.key())
        .put("value", deducedValueSchema(record) == Schema.STRING_SCHEMA ? convertValueToString(record) : record.value())
        .put("timestamp", record.timestamp())
        .put("topic", record.topic())
        .put("partition", record.kafkaPartition())
        .put("offset", record.kafkaOffset());

    if (headersExist) {
      // Header values of any schema are converted to strings with Values.convertToString, so they
      // fit the header struct's optional string field.
      Object headersList = StreamSupport.stream(record.headers().spliterator(), false)
          .map(header -> new Struct(singleHeaderSchema)
              .put("key", header.key())
              .put("value", Values.convertToString(header.schema(), header.value())))
          .collect(Collectors.toList());

      recordStruct.put("headers", headersList);
    }

    return recordStruct;
  }

  private Schema deduceSchema(Object value) {
    // A null key or value gets an optional string schema so that the struct field can hold null.
    if (value == null) {
      return Schema.OPTIONAL_STRING_SCHEMA;
    }
    if (value instanceof Boolean) {
      return Schema.OPTIONAL_BOOLEAN_SCHEMA;
    }
    if (value instanceof Integer) {
      return Schema.OPTIONAL_INT32_SCHEMA;
    }
    if (value instanceof Long) {
      return Schema.OPTIONAL_INT64_SCHEMA;
    }
    if (value instanceof Float) {
      return Schema.OPTIONAL_FLOAT32_SCHEMA;
    }
    if (value instanceof Double) {
      return Schema.OPTIONAL_FLOAT64_SCHEMA;
    }
    if (value instanceof byte[]) {
      return Schema.OPTIONAL_BYTES_SCHEMA;
    }
    if (value instanceof String) {
      return Schema.OPTIONAL_STRING_SCHEMA;
    }
    // Any other type is rendered as a string via convertKeyToString / convertValueToString
    return Schema.STRING_SCHEMA;
  }

}
