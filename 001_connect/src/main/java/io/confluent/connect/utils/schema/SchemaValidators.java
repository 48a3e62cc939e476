/*
 * Provides shared stateless validators that the detector applies both to each local widening and
 * to each published schema. The numeric helpers here are also used by SchemaDetector to recognise
 * Decimal schemas, read their scale and rank plain numeric types. expands recurses through struct
 * fields, array elements and map keys and values.
 */
package io.confluent.connect.utils.schema;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;

/**
 * Rules that decide whether a new schema may replace the previous one.
 */
public final class SchemaValidators {

  @FunctionalInterface
  public interface SchemaValidator {
    /**
     * @param previous the schema in use; never null
     * @param proposed the schema that would replace it; never null
     * @return true if {@code proposed} may replace {@code previous}
     */
    boolean isValid(Schema previous, Schema proposed);
  }

  /**
   * Plain numeric types, narrowest first.
   */
  static final List<Schema.Type> NUMERIC_TYPES = Arrays.asList(
      Schema.Type.INT8, Schema.Type.INT16, Schema.Type.INT32, Schema.Type.INT64,
      Schema.Type.FLOAT32, Schema.Type.FLOAT64);

  private static final SchemaValidator NO_VALIDATION = (previous, proposed) -> true;

  /**
   * Looks at the top level only, so nested fields may change optionality freely.
   */
  private static final SchemaValidator SAME_OPTIONALITY =
      (previous, proposed) -> previous.isOptional() == proposed.isOptional();

  private static final SchemaValidator NUMERIC_EXPANSION_WITH_DECIMAL =
      SchemaValidators::expands;

  private SchemaValidators() {
  }

  /**
   * Every change is allowed.
   */
  public static SchemaValidator noValidation() {
    return NO_VALIDATION;
  }

  /**
   * A change is allowed only if the schema stays optional, or stays required.
   */
  public static SchemaValidator requireSameOptionality() {
    return SAME_OPTIONALITY;
  }

  /**
   * A change is allowed if, at every level, the type stays the same (optionality may change and
   * struct fields may be added) or a number widens: to a wider integer or floating point type, or
   * to a Decimal (of at least the same scale). Struct fields may not be removed.
   */
  public static SchemaValidator allowNumericExpansionWithDecimal() {
    return NUMERIC_EXPANSION_WITH_DECIMAL;
  }

  static boolean isDecimal(Schema schema) {
    return Decimal.LOGICAL_NAME.equals(schema.name());
  }

  static boolean isNumeric(Schema schema) {
    return schema.name() == null ? NUMERIC_TYPES.contains(schema.type()) : isDecimal(schema);
  }

  static int scale(Schema schema) {
    // Decimal stores its scale as a string parameter, which is parsed back here.
    return Integer.parseInt(schema.parameters().get(Decimal.SCALE_FIELD));
  }

  private static boolean expands(Schema previous, Schema proposed) {
    if (previous.equals(proposed)) {
      return true;
    }
    // Number to number: a Decimal target needs a plain previous or one of no greater scale, so
    // INT64 to Decimal(2) and Decimal(2) to Decimal(4) pass and Decimal(4) to Decimal(2) fails; a
    // plain target must not come from a Decimal or sit earlier in NUMERIC_TYPES, so INT64 to
    // FLOAT32 passes and INT64 to INT32 fails.
    if (isNumeric(previous) && isNumeric(proposed)) {
      if (isDecimal(proposed)) {
        return !isDecimal(previous) || scale(proposed) >= scale(previous);
      }
      return !isDecimal(previous)
          && NUMERIC_TYPES.indexOf(proposed.type()) >= NUMERIC_TYPES.indexOf(previous.type());
    }
    // Optionality is not compared, so string to optional string passes, and a non-numeric logical
    // type such as Timestamp stays apart from plain INT64.
    if (previous.type() != proposed.type() || !Objects.equals(previous.name(), proposed.name())) {
      return false;
    }
    switch (previous.type()) {
      case STRUCT:
        // Every previous field must still exist and expand; extra proposed fields are accepted.
        for (Field field : previous.fields()) {
          Field replacement = proposed.field(field.name());
          if (replacement == null || !expands(field.schema(), replacement.schema())) {
            return false;
          }
        }
        return true;
      case ARRAY:
        return expands(previous.valueSchema(), proposed.valueSchema());
      case MAP:
        return expands(previous.keySchema(), proposed.keySchema())
            && expands(previous.valueSchema(), proposed.valueSchema());
      default:
        // Same primitive type and name, so the change passes.
        return true;
    }
  }
}
