/*
 * Translates a Salesforce field type into a Kafka Connect schema with one static switch: each
 * supported type picks a builder, every result except id is made optional, and unlisted types
 * throw.
 */
package io.confluent.connect.salesforce;

import com.sforce.soap.partner.FieldType;

import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Timestamp;

/**
 * Generates Connect Schemas for Salesforce field types.
 */
public class SchemaGenerator {

  /**
   * Maps a Salesforce field type to a Connect Schema.
   */
  public static Schema schema(FieldType fieldType) {
    // Every case either assigns a builder or throws, so builder is never null when optional() or
    // build() runs below.
    SchemaBuilder builder = null;
    boolean optional = true;
    switch (fieldType) {
      case _boolean:
        builder = SchemaBuilder.bool();
        break;
      case date:
        builder = Date.builder();
        break;
      case id:
        // Id fields are required strings; falls through to the string case
        optional = false;
      // Text-like types, and also currency, time, reference and anyType, map to a plain string
      // schema rather than a numeric or logical type.
      case string:
      case multipicklist:
      case picklist:
      case textarea:
      case url:
      case reference:
      case phone:
      case currency:
      case time:
      case email:
      case anyType:
      case combobox:
        builder = SchemaBuilder.string();
        break;
      case _double:
      case percent:
        builder = SchemaBuilder.float64();
        break;
      case _int:
        builder = SchemaBuilder.int32();
        break;
      case datetime:
        builder = Timestamp.builder();
        break;
      case _long:
        builder = SchemaBuilder.int64();
        break;
      default:
        throw new UnsupportedOperationException(
            String.format(
                "Field type '%s' for field is not supported",
                fieldType.name()
            )
        );
    }
    // For example, id builds a required string, while string builds an optional one.
    if (optional) {
      builder = builder.optional();
    }
    return builder.build();
  }
}
