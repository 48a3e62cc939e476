/*
 * Recursively coerces loosely typed values parsed from JSON into the exact Java classes Connect
 * requires for a schema. It descends into array elements, map keys and values, and struct fields,
 * each with its child schema. The decimal logical type is handled before the plain types.
 */
package io.confluent.connect.utils.jackson;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;

/**
 * Converts a value read from JSON (maps, lists, strings and any Number class) to the Java class
 * that Connect expects for a schema.
 */
public class ValueHelper {

  /**
   * Numbers are narrowed or widened to the schema's type, a decimal takes the schema's scale (it
   * must not lose digits), bytes may be given as base64 text, and a map becomes a Struct whose
   * fields absent from the map are null. A null schema or value is returned unchanged.
   */
  public static Object value(Schema schema, Object input) {
    if (schema == null || input == null) {
      return input;
    }
    // Checked before the type switch because a Decimal's type is BYTES, where a value would
    // otherwise be treated as base64 text or raw bytes.
    if (Decimal.LOGICAL_NAME.equals(schema.name())) {
      BigDecimal decimal = input instanceof BigDecimal
          ? (BigDecimal) input : new BigDecimal(input.toString());
      // setScale without a rounding mode throws ArithmeticException when digits would be dropped:
      // 1 at scale 2 becomes 1.00, while 1.25 at scale 1 fails.
      return decimal.setScale(Integer.parseInt(schema.parameters().get(Decimal.SCALE_FIELD)));
    }
    switch (schema.type()) {
      case INT8:
        // Narrowing keeps the low bits without a range check, so 300 as INT8 becomes 44.
        return ((Number) input).byteValue();
      case INT16:
        return ((Number) input).shortValue();
      case INT32:
        return ((Number) input).intValue();
      case INT64:
        return ((Number) input).longValue();
      case FLOAT32:
        return ((Number) input).floatValue();
      case FLOAT64:
        return ((Number) input).doubleValue();
      case BOOLEAN:
        // Any non-Boolean goes through its text: "TRUE" gives true, and every other string or any
        // number gives false.
        return input instanceof Boolean ? input : Boolean.valueOf(input.toString());
      case STRING:
        return input.toString();
      case BYTES:
        if (input instanceof String) {
          // Text is taken as base64 and decoded into a byte array.
          return Base64.getDecoder().decode((String) input);
        }
        return input instanceof ByteBuffer ? ((ByteBuffer) input).array() : input;
      case ARRAY:
        List<Object> list = new ArrayList<>();
        for (Object element : (List<?>) input) {
          list.add(value(schema.valueSchema(), element));
        }
        return list;
      case MAP:
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) input).entrySet()) {
          map.put(value(schema.keySchema(), entry.getKey()),
              value(schema.valueSchema(), entry.getValue()));
        }
        return map;
      case STRUCT:
        // A value already built as a Struct is returned as is, without checking it against this
        // schema.
        if (input instanceof Struct) {
          return input;
        }
        Map<?, ?> fields = (Map<?, ?>) input;
        Struct struct = new Struct(schema);
        for (Field field : schema.fields()) {
          // Each schema field is looked up by name in the map, so missing keys give null and extra
          // keys are ignored.
          struct.put(field, value(field.schema(), fields.get(field.name())));
        }
        return struct;
      default:
        return input;
    }
  }
}
