/*
 * Builds one Jackson mapper whose module of custom readers lets test data describe Connect
 * schemas, source records and clocks in JSON. The schema reader is recursive and is reused by the
 * record reader. That reader first builds the key and value schemas, then turns the key and value
 * trees into plain Java values and hands them to ValueHelper to coerce. The record reader gets the
 * mapper back through the parser's codec, so nested plain values are read with the same settings.
 */
package io.confluent.connect.utils.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * The ObjectMapper shared by the tests, for test data kept as JSON. Floating-point numbers are read
 * as BigDecimal. Besides plain Jackson types it reads:
 * <ul>
 *   <li>a Connect {@link Schema}: {@code {"type": "STRUCT", "name": ..., "optional": ...,
 *   "version": ..., "doc": ..., "parameters": {...}, "fields": {"a": schema, ...},
 *   "keySchema": schema, "valueSchema": schema}}, every member but "type" optional, fields in
 *   the order written;</li>
 *   <li>a {@link SourceRecord}: {@code {"sourcePartition": {...}, "sourceOffset": {...},
 *   "topic": ..., "kafkaPartition": ..., "keySchema": schema, "key": ..., "valueSchema": schema,
 *   "value": ..., "timestamp": ...}}, where key and value are plain JSON converted to their
 *   schema by {@link ValueHelper} (a JSON object becomes a Struct, a missing field null);</li>
 *   <li>a Kafka {@link Time}, written and read as {@code {"milliseconds": ..., "nanoseconds": ...}};
 *   it is read back as a clock standing still at that instant.</li>
 * </ul>
 */
public class ObjectMapperFactory {

  /**
   * Built once when the class loads; every caller shares this instance, so a configuration change
   * here affects all tests.
   */
  public static final ObjectMapper INSTANCE = create();

  private static ObjectMapper create() {
    SimpleModule module = new SimpleModule("connect-test-data");
    module.addDeserializer(Schema.class, new JsonDeserializer<Schema>() {
      @Override
      public Schema deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
        // Reads the whole object as a tree because its members may come in any order and nested
        // schemas need random access.
        return schema(p.readValueAsTree());
      }
    });
    module.addDeserializer(SourceRecord.class, new JsonDeserializer<SourceRecord>() {
      @Override
      public SourceRecord deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
        // The codec is the mapper running this read, so the key and value trees are converted with
        // the same float handling.
        return sourceRecord((ObjectMapper) p.getCodec(), p.readValueAsTree());
      }
    });
    module.addSerializer(Time.class, new JsonSerializer<Time>() {
      @Override
      public void serialize(Time time, JsonGenerator gen, SerializerProvider provider)
          throws IOException {
        gen.writeStartObject();
        gen.writeNumberField("milliseconds", time.milliseconds());
        gen.writeNumberField("nanoseconds", time.nanoseconds());
        gen.writeEndObject();
      }
    });
    module.addDeserializer(Time.class, new JsonDeserializer<Time>() {
      @Override
      public Time deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
        JsonNode node = p.readValueAsTree();
        // Missing members read as 0 through path(); the leading zero keeps the clock from
        // advancing by itself.
        return new MockTime(0L, node.path("milliseconds").asLong(),
            node.path("nanoseconds").asLong());
      }
    });
    ObjectMapper mapper = new ObjectMapper();
    // Keeps every digit of a JSON float, so 1.25 arrives as BigDecimal 1.25 and can take a decimal
    // schema's scale exactly instead of passing through a double.
    mapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    mapper.registerModule(module);
    return mapper;
  }

  static Schema schema(JsonNode node) {
    // An absent member and a JSON null both give a null schema, so callers can pass node.get()
    // results for optional members directly.
    if (node == null || node.isNull()) {
      return null;
    }
    // The type is upper-cased, so "struct" also works; a missing or unknown type makes valueOf
    // throw IllegalArgumentException.
    Schema.Type type = Schema.Type.valueOf(node.path("type").asText().toUpperCase());
    final SchemaBuilder builder;
    switch (type) {
      case ARRAY:
        builder = SchemaBuilder.array(schema(node.get("valueSchema")));
        break;
      case MAP:
        builder = SchemaBuilder.map(schema(node.get("keySchema")), schema(node.get("valueSchema")));
        break;
      case STRUCT:
        builder = SchemaBuilder.struct();
        // Fields are added in the order the JSON object lists them, and that becomes the struct's
        // field order.
        Iterator<Map.Entry<String, JsonNode>> fields = node.path("fields").fields();
        while (fields.hasNext()) {
          Map.Entry<String, JsonNode> field = fields.next();
          builder.field(field.getKey(), schema(field.getValue()));
        }
        break;
      default:
        builder = SchemaBuilder.type(type);
    }
    if (node.hasNonNull("name")) {
      builder.name(node.get("name").asText());
    }
    // An absent member reads as false, leaving the schema required.
    if (node.path("optional").asBoolean(false)) {
      builder.optional();
    }
    if (node.hasNonNull("version")) {
      builder.version(node.get("version").asInt());
    }
    if (node.hasNonNull("doc")) {
      builder.doc(node.get("doc").asText());
    }
    // An absent parameters member yields no entries; values are stored as text, so a number 2
    // becomes "2".
    node.path("parameters").fields()
        .forEachRemaining(e -> builder.parameter(e.getKey(), e.getValue().asText()));
    return builder.build();
  }

  @SuppressWarnings("unchecked")
  private static SourceRecord sourceRecord(ObjectMapper mapper, JsonNode node) throws IOException {
    // The schemas are built first because ValueHelper needs them to convert the key and value.
    Schema keySchema = schema(node.get("keySchema"));
    Schema valueSchema = schema(node.get("valueSchema"));
    // The partition and offset are cast unchecked to maps. An absent or JSON null member gives
    // null for them and for the key and value, and kafkaPartition and timestamp also become null
    // in that case.
    return new SourceRecord(
        (Map<String, ?>) plain(mapper, node.get("sourcePartition")),
        (Map<String, ?>) plain(mapper, node.get("sourceOffset")),
        node.path("topic").textValue(),
        node.hasNonNull("kafkaPartition") ? node.get("kafkaPartition").asInt() : null,
        keySchema,
        ValueHelper.value(keySchema, plain(mapper, node.get("key"))),
        valueSchema,
        ValueHelper.value(valueSchema, plain(mapper, node.get("value"))),
        node.hasNonNull("timestamp") ? node.get("timestamp").asLong() : null
    );
  }

  private static Object plain(ObjectMapper mapper, JsonNode node) throws IOException {
    // treeToValue with Object.class yields plain maps, lists, strings, booleans and numbers, with
    // floats as BigDecimal because of the mapper's setting.
    return node == null || node.isNull() ? null : mapper.treeToValue(node, Object.class);
  }
}
