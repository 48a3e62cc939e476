/*
 * Helpers for building and rebuilding Kafka Connect schemas and structs. toBuilder copies a struct
 * schema, optionally without some fields. This copy is the basis for both adding extra fields from
 * a NestedSchemaTreeNode tree and comparing schemas regardless of field order. fromMap turns a
 * loosely typed map, where numbers may have any width and bytes and decimals may come as Base64
 * text, into a struct that passes the schema's type checks. The remaining methods read, copy or
 * look up fields.
 */
package io.confluent.connect.oracle.cdc.util;

import io.confluent.connect.oracle.cdc.schemas.LobRecordSchema;
import io.confluent.connect.utils.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.data.Values;
import org.apache.kafka.connect.errors.DataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructUtils {
  private static final Logger log = LoggerFactory.getLogger(StructUtils.class);

  public static final SchemaBuilder toBuilder(Schema schema) {
    return toBuilder(schema, ImmutableSet.of(new String[0]));
  }

  /**
   * Copies the name, version, doc, optional flag, default and the fields not named in
   * fieldsToRemove. Schema parameters are not copied.
   */
  public static final SchemaBuilder toBuilder(Schema schema, Set<String> fieldsToRemove) {
    SchemaBuilder builder = new SchemaBuilder(schema.type())
      .name(schema.name())
      .version(schema.version())
      .doc(schema.doc());
    if (schema.isOptional()) {
      builder.optional();
    }
    if (schema.defaultValue() != null) {
      builder.defaultValue(schema.defaultValue());
    }
    schema.fields().stream()
      .filter(f -> !fieldsToRemove.contains(f.name()))
      .forEach(f -> builder.field(f.name(), f.schema()));
    return builder;
  }

  /**
   * Copies the name, version, doc and parameters, but not the fields, the optional flag or the
   * default. The result is a starting point for a field schema, not a full copy.
   */
  public static SchemaBuilder toFieldBuilder(Schema schema) {
    SchemaBuilder schemaBuilder = new SchemaBuilder(schema.type())
            .name(schema.name())
            .version(schema.version())
            .doc(schema.doc());

    if (schema.parameters() != null) {
      schemaBuilder.parameters(schema.parameters());
    }
    return schemaBuilder;
  }

  /**
   * The new schema is the base fields followed by the tree root's children. The base values are
   * copied first, then the extra fields are filled from the map. Both steps must use the same tree
   * so that the field names match.
   */
  public static final Struct addAdditionalFieldConfigs(
          Struct base,
          Map<String, String> fieldNameToValue,
          NestedSchemaTreeNode root
  ) {
    SchemaBuilder builder = toBuilder(base.schema());
    addAdditionalFieldsToSchema(builder, root);
    Struct struct = new Struct(builder.build());
    base.schema().fields().forEach(f -> struct.put(f.name(), base.get(f)));
    populateAdditionalFields(struct, root, fieldNameToValue);
    return struct;
  }

  /**
   * Because top-level parameters are not carried into the builders, only the name, version, doc,
   * optional flag, default and the sorted fields are compared.
   */
  public static boolean equalsIgnoreOrder(Schema s1, Schema s2) {
    // Drop all fields from the builders so they can be re-added in sorted order
    SchemaBuilder b1 = toBuilder(s1, s1.fields().stream()
      .map(Field::name)
      .collect(Collectors.toSet()));
    SchemaBuilder b2 = toBuilder(s2, s2.fields().stream()
      .map(Field::name)
      .collect(Collectors.toSet()));

    // Fields are re-added sorted by name, so field order no longer affects the equality check.
    s1.fields().stream().sorted(Comparator.comparing(Field::name))
      .forEach(f -> b1.field(f.name(), f.schema()));
    s2.fields().stream().sorted(Comparator.comparing(Field::name))
      .forEach(f -> b2.field(f.name(), f.schema()));

    return b1.build().equals(b2.build());
  }

  /**
   * Creates a {@link Struct} with the specified schema using the passed in value map.
   *
   * @param schema the schema of the struct
   * @param map the map of values for the schema
   * @return compiled struct
   */
  public static Struct fromMap(Schema schema, Map<String, Object> map) {
    Struct ret = new Struct(schema);

    // Only keys present in the map are set. Fields without a key keep a null value, and any key
    // not in the schema raises DataException.
    map.entrySet().forEach(e -> {
      Field f = schema.field(e.getKey());
      if (f == null) {
        throw new DataException("Unexpected field: " + e.getKey());
      }

      Object value = e.getValue();
      if (value != null) {
        if (Timestamp.LOGICAL_NAME.equals(f.schema().name())) {
          // Timestamp values are expected as epoch milliseconds in a Long; any other type fails
          // this cast.
          value = Timestamp.toLogical(f.schema(), (Long) value);
        } else if (Decimal.LOGICAL_NAME.equals(f.schema().name())) {
          String scale = f.schema().parameters().getOrDefault(Decimal.SCALE_FIELD, "0");
          if (value instanceof String) {
            // A string decimal is Base64 of the unscaled big-endian bytes, which are read with the
            // schema's scale.
            byte[] decoded = Base64.getDecoder().decode((String) value);
            value = Decimal.toLogical(f.schema(), decoded);
          } else if (value instanceof Double) {
            // Doubles are rounded half-up to the schema scale. For example, 2.5 at scale 0 becomes
            // 3. new BigDecimal(double) keeps the exact binary value, so the rounding starts from
            // that value.
            value = new BigDecimal((double) value).setScale(Integer.parseInt(scale), RoundingMode.HALF_UP);
          } else if (value instanceof Number) {
            // This will be an integer type
            value = new BigDecimal(((Number) value).longValue()).setScale(Integer.parseInt(scale), RoundingMode.HALF_UP);
          }
        } else if (f.schema().type() == Schema.Type.INT8) {
          // Numbers are narrowed or widened to the exact Java type the field needs, because
          // Struct.put checks the value's class against the schema.
          value = Values.convertToByte(f.schema(), value);
        } else if (f.schema().type() == Schema.Type.INT16) {
          value = Values.convertToShort(f.schema(), value);
        } else if (f.schema().type() == Schema.Type.INT32) {
          value = Values.convertToInteger(f.schema(), value);
        } else if (f.schema().type() == Schema.Type.INT64) {
          value = Values.convertToLong(f.schema(), value);
        } else if (f.schema().type() == Schema.Type.FLOAT32) {
          value = Values.convertToFloat(f.schema(), value);
        } else if (f.schema().type() == Schema.Type.FLOAT64) {
          value = Values.convertToDouble(f.schema(), value);
        } else if (f.schema().type() == Schema.Type.BYTES) {
          // Bytes are expected as Base64-encoded strings
          value = Base64.getDecoder().decode((String) value);
        }
      }

      // Struct.put validates the value against the field schema, so a value of the wrong type
      // still fails here.
      ret.put(e.getKey(), value);
    });

    return ret;
  }

  public static byte getByte(Struct struct, String fieldName) {
    // The narrowing keeps only the low 8 bits, so a stored 300 returns 44.
    return ((Number) struct.get(fieldName)).byteValue();
  }

  /**
   * The copy is shallow: nested structs, lists and byte arrays are shared with the source.
   */
  public static Struct clone(Struct source) {
    Struct cloned = new Struct(source.schema());
    for (Field f : source.schema().fields()) {
      cloned.put(f, source.get(f));
    }
    return cloned;
  }

  /**
   * True only when a field is of type BYTES and LobRecordSchema classifies it as a LOB or XMLType
   * column.
   */
  public static boolean hasLobField(Schema schema) {
    return schema.fields().stream()
      .anyMatch(f ->
        f.schema().type() == Schema.Type.BYTES &&
          LobRecordSchema.isLobOrXmlTypeField(f)
      );
  }

  /**
   * Each child of the root becomes one top-level field, with the schema that the child builds.
   */
  public static void addAdditionalFieldsToSchema(SchemaBuilder builder, NestedSchemaTreeNode root) {
    root.children().forEach(child -> builder.field(child.name(), child.makeSchema()));
  }

  public static void populateAdditionalFields(Struct struct, NestedSchemaTreeNode root, Map<String, String> fieldNameToValue) {
    root.children().forEach(child -> {
      if (child.isLeaf()) {
        // Leaf fields take the map's string under their own name, or null when the key is absent.
        struct.put(child.name(), fieldNameToValue.get(child.name()));
      } else {
        // Non-leaf children build a nested struct from the same map, keyed by the child's name.
        struct.put(child.name(), child.makeStruct(fieldNameToValue, child.name()));
      }
    });
  }

  /**
   * Unlike Schema.field, this never returns null. A missing column is logged and raises
   * IllegalArgumentException.
   */
  public static Field getField(Schema tableSchema, String columnName) {
    Field field = tableSchema.field(columnName);
    if (field == null) {
      String errorMessage = "Column " + columnName + " could not be found in the connector's internal table schema."
          + " Please check if the connector supports the data type for this column, and verify"
          + " that the necessary permissions to query the table schema are granted to the connector user.";
      log.error(errorMessage);
      throw new IllegalArgumentException(errorMessage);
    } else {
      return field;
    }
  }
}
