package io.confluent.connect.aws.dynamodb.data;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Builds a DynamoDB item from a record: the key attributes first, then the value's fields or the
 * value itself.
 */
public class ItemConverter {

  /**
   * This is a shared instance. AttributeValue is mutable, so it must not be modified.
   */
  public static final AttributeValue NULL_VALUE = new AttributeValue().withNULL(true);
  public static final String VALUE_FIELD_NAME = "value";

  private final TablePartitioner tablePartitioner;

  public ItemConverter(TablePartitioner tablePartitioner) {
    this.tablePartitioner = tablePartitioner;
  }

  /**
   * Values with these schema names are converted by their Java type rather than their schema type.
   * A Decimal becomes N through BigDecimal.toString, and a Date, Time or Timestamp becomes an
   * ISO-8601 S.
   */
  private static final Set<String> LOGICAL_TYPES_NAMES = new HashSet<>(Arrays.asList(
          "org.apache.kafka.connect.data.Decimal",
          "org.apache.kafka.connect.data.Date",
          "org.apache.kafka.connect.data.Time",
          "org.apache.kafka.connect.data.Timestamp"
  ));

  public Map<String, AttributeValue> convert(final SinkRecord record) {
    final Map<String, AttributeValue> attributeMap = new HashMap<>();
    // Key attributes go in first, so a value field with the same name overwrites them. Example:
    // with hash key "id" taken from the record key, a value struct field "id" wins.
    attributeMap.putAll(tablePartitioner.partitionKeys(record));

    if (!Objects.isNull(record.valueSchema())) {
      if (record.valueSchema().type() == Schema.Type.STRUCT) {
        final Struct value = (Struct) record.value();
        record.valueSchema()
          .fields()
          .forEach(field -> {
            AttributeValue previous = attributeMap.put(field.name(), toAttributeValue(field.schema(), value.get(field.name())));
          });
      } else if (record.valueSchema().type() == Schema.Type.MAP) {
        final Map<String, Object> map = (Map<String, Object>) record.value();
        map.entrySet()
           .forEach(e -> {
             AttributeValue previous = attributeMap.put(e.getKey(), toAttributeValue(record.valueSchema().valueSchema(), e.getValue()));
        });
      } else {
        // Any other schema type is stored under the single attribute "value".
        attributeMap.put(VALUE_FIELD_NAME, toAttributeValue(record.valueSchema(), record.value()));
      }
    } else {
      // Undetermined value type, need to default
      if (record.value() instanceof Map) {
        Map<?, ?> map = (Map<?, ?>) record.value();
        map.forEach((item, value) -> {
          AttributeValue previous = attributeMap.put((String) item, toAttributeValue(value));
        });
      } else {
        // in the absence of any other information, write the value as a primitive
        attributeMap.put(VALUE_FIELD_NAME, toAttributeValue(record.value()));
      }
    }

    return attributeMap;
  }

  /**
   * Retrieves an {@link AttributeValue} with the {@code object} set within it with the correct type
   * to match the object type. Supports basic Java types, i.e. strings, numbers, booleans, byte
   * arrays, dates, etc. as well as collection types: {@code Map<?, ?>} and {@code List<?>}. Keys
   * in a map must be numbers, booleans, strings or bytes and are converted to strings.
   *
   * @param object the object to convert
   * @return the AttributeValue containing the converted value
   */
  protected static AttributeValue toAttributeValue(Object object) {
    if (object == null) {
      return NULL_VALUE;
    }
    if (object instanceof String) {
      // Empty strings are stored as NULL rather than as an empty S.
      if(((String) object).isEmpty()){
        return NULL_VALUE;
      }
      return new AttributeValue().withS((String) object);
    }

    if (object instanceof Number) {
      // Number.toString is used as is. Example: Double 1.5e10 becomes "1.5E10".
      return new AttributeValue().withN(object.toString());
    }

    if (object instanceof Boolean) {
      return new AttributeValue().withBOOL((Boolean) object);
    }

    if (object instanceof byte[] || object instanceof ByteBuffer) {
      // A byte[] is wrapped, not copied.
      return new AttributeValue().withB(toByteBuffer(object));
    }

    if (object instanceof List) {
      return new AttributeValue().withL(((List<?>) object).stream()
                                                          .map(ItemConverter::toAttributeValue)
                                                          .collect(Collectors.toList()));
    }

    if (object instanceof Map) {
      final Map<?, ?> sourceMap = (Map<?, ?>) object;
      final Map<String, AttributeValue> attributesMap = new HashMap<>(sourceMap.size());
      for (final Map.Entry<?, ?> e : sourceMap.entrySet()) {
        attributesMap.put(keyObjectToString(e.getKey()), toAttributeValue(e.getValue()));
      }
      return new AttributeValue().withM(attributesMap);
    }
    if (object instanceof Date) {
      // Written as a UTC instant string in ISO-8601 form, as produced by Instant.toString.
      return new AttributeValue().withS(((Date) object).toInstant().toString());
    }

    throw new DataException("Unsupported value type: " + object.getClass());
  }

  /**
   * Returns an AttributeValue that contains the data from value as type specified by schema. If the
   * value is null then attempts to return the value defaultValue of the schema. If this fails then
   * a DataException will be throw. Additionally, if the value is optional then NULL will be
   * returned otherwise a DataException is thrown. If the schema has a name then it will be compared
   * the LOGICAL_TYPES_NAMES list. If the name matches then we will attempt to convert using the
   * toAttributeValue(value) method.
   *
   * @param schema the schema that represents the data
   * @param value the value that is to be converted to an AttributeValue
   * @return an AttributeValue that contains an object with type specified by the schema, could also
   * return NULL if schema allows
   */
  protected static AttributeValue toAttributeValue(Schema schema, Object value) {
    // A schema default replaces a null value. Without a default, an optional schema gives NULL and
    // a required one throws.
    if (value == null) {
      if (schema.defaultValue() == null) {
        if (schema.isOptional()) {
          return NULL_VALUE;
        } else {
          throw new DataException("null value for non-optional schema with no default value");
        }
      } else {
        value = schema.defaultValue();
      }
    }

    // Logical types are checked before the switch, because their base type would misconvert.
    // Example: Decimal has type BYTES, and toByteBuffer would reject a BigDecimal.
    if (!Objects.isNull(schema.name()) && LOGICAL_TYPES_NAMES.contains(schema.name())) {
      return toAttributeValue(value);
    }

    switch (schema.type()) {
      case INT8:
      case INT16:
      case INT32:
      case INT64:
      case FLOAT32:
      case FLOAT64:
        return new AttributeValue().withN(value.toString());
      case BOOLEAN:
        return new AttributeValue().withBOOL((Boolean) value);
      case STRING:
        // Follows the same empty-string rule as schemaless conversion.
        if(((String) value).isEmpty()){
          return NULL_VALUE;
        }
        return new AttributeValue().withS((String) value);
      case BYTES:
        return new AttributeValue().withB(toByteBuffer(value));
      case ARRAY:
        return new AttributeValue().withL(((List<?>) value).stream()
                                          .map(item -> toAttributeValue(schema.valueSchema(), item))
                                          .collect(Collectors.toList()));
      case MAP:
        // Collectors.toMap throws IllegalStateException if two keys give the same string, e.g.
        // Integer 1 and String "1".
        final Map<String, AttributeValue> sourceMap = ((Map<?, ?>) value).entrySet()
          .stream()
          .collect(
            Collectors.toMap(
                entry -> keyObjectToString(entry.getKey()),
                entry -> toAttributeValue(schema.valueSchema(), entry.getValue())
            )
          );
        return new AttributeValue().withM(sourceMap);
      case STRUCT:
        final Struct struct = (Struct) value;
        // Each field is converted with its own schema, so nested nulls follow the same default and
        // optional rules.
        final Map<String, AttributeValue> attributesMap = schema.fields()
          .stream()
          .collect(
            Collectors.toMap(
                Field::name,
                field -> toAttributeValue(field.schema(), struct.get(field))
            )
          );
        return new AttributeValue().withM(attributesMap);
      default:
        throw new DataException("Unknown Schema type: " + schema.type());
    }
  }

  /**
   * Map keys must be strings. Numbers, booleans and strings use toString, and bytes are
   * Base64-encoded.
   */
  private static String keyObjectToString(Object value) {
    if (value instanceof Number || value instanceof Boolean || value instanceof String) {
      return value.toString();
    }
    if (value instanceof byte[]) {
      return Base64.getEncoder().encodeToString((byte[]) value);
    }
    // Encoding consumes the source buffer, leaving its position at its limit.
    if (value instanceof ByteBuffer) {
      // Base64 output is ASCII, so decode its bytes as ASCII characters
      return StandardCharsets.US_ASCII.decode(Base64.getEncoder().encode((ByteBuffer) value)).toString();
    }
    throw new DataException("The key object should be a primitive: " + value.getClass());
  }

  private static ByteBuffer toByteBuffer(Object bytesValue) {
    if (bytesValue instanceof byte[]) {
      return ByteBuffer.wrap((byte[]) bytesValue);
    }
    if (bytesValue instanceof ByteBuffer) {
      // The same buffer is returned, with its position and limit unchanged.
      return (ByteBuffer) bytesValue;
    }
    throw new DataException("Invalid bytes value of type: " + bytesValue.getClass());
  }

}
