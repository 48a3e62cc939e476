/*
 * Looks a field up through the schema first, so an unknown name returns null instead of the error
 * that Struct.get raises for it.
 */
package io.confluent.salesforce.util;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;

/**
 * Reads fields of Connect values.
 */
public class SchemaUtil {

  /**
   * The field's value as text; null when the value is null or the schema has no such field.
   */
  public static String readStructField(Struct struct, String fieldName) {
    Field field = struct.schema().field(fieldName);
    if (field == null) {
      return null;
    }
    Object value = struct.get(field);
    return value == null ? null : value.toString();
  }
}
