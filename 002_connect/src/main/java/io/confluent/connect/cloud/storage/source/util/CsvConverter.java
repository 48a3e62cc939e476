package io.confluent.connect.cloud.storage.source.util;

import io.confluent.connect.cloud.storage.errorhandler.MalformedDataException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.data.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CsvConverter - used to map the csvRecord with corresponding fields to transform it
 * into connect-data object on which transformations can be applied.
 */
public class CsvConverter {

  private final String[] fieldNames;
  private final Schema valueSchema;

  private static final Logger log = LoggerFactory.getLogger(CsvConverter.class);

  /**
   * Keyed by Connect schema type and filled once in the static block below; nothing writes to it
   * afterwards.
   */
  private static final Map<Schema.Type, BiFunction<Schema, String, Object>> converterFunctions
      = new HashMap<>();

  private static final String UNDEFINED_FIELD_ERROR = "Field %s is not defined in the schema";

  /**
   * A cell holding exactly the text NULL becomes a Java null, so a real string value "NULL" cannot
   * be read from a file.
   */
  private static final String NULL_STRING = "NULL";

  static {
    converterFunctions.put(Schema.Type.INT8, (Values::convertToByte));
    converterFunctions.put(Schema.Type.INT16, (Values::convertToShort));
    converterFunctions.put(Schema.Type.INT32, (CsvConverter::convertToInt));
    converterFunctions.put(Schema.Type.INT64, (CsvConverter::convertToLong));
    converterFunctions.put(Schema.Type.STRING, (Values::convertToString));
    converterFunctions.put(Schema.Type.BOOLEAN, (Values::convertToBoolean));
    converterFunctions.put(Schema.Type.FLOAT32, (Values::convertToFloat));
    converterFunctions.put(Schema.Type.FLOAT64, (Values::convertToDouble));
  }

  /**
   * setup the converter with the required schema and fields
   *
   * @param fieldNames the field names in order in which records appear in the line.
   * @param valueSchema the connect-data schema that describes the format of the record.
   */
  public CsvConverter(String[] fieldNames, Schema valueSchema) {
    this.fieldNames = fieldNames;
    this.valueSchema = valueSchema;
  }

  /**
   * Convert the csv record that is parsed from the raw data in the InputStream.
   *
   * @param row the csvRecord read from the File in the form of String[].
   * @return SchemaAndValue of the Connect Data schema received from the schema-Provider.
   */
  public SchemaAndValue toConnectData(String[] row) {
    // A null row gives a SchemaAndValue with neither schema nor value, not an error.
    if (row == null) {
      return new SchemaAndValue(null, null);
    }

    validateRow(row);
    Struct valueStruct = new Struct(valueSchema);
    // Cells map to fields by position: cell i goes to fieldNames[i], whatever order the schema
    // declares its fields in.
    for (int i = 0; i < fieldNames.length; i++) {
      String fieldName = fieldNames[i];

      String input = row[i];
      if (NULL_STRING.equals(input)) {
        input = null;
      }
      Field field = valueSchema.field(fieldName);
      if (null == field) {
        throw new MalformedDataException(String.format(UNDEFINED_FIELD_ERROR, fieldName));
      }
      valueStruct.put(fieldName, convertTo(input, field.schema()));
    }

    return new SchemaAndValue(valueSchema, valueStruct);
  }

  private Object convertTo(String input, Schema schema) {
    if (input == null) {
      return null;
    }
    // Types with no entry, such as BYTES, ARRAY, MAP or STRUCT, are stored as the raw cell string.
    BiFunction<Schema, String, Object> converter = converterFunctions.get(schema.type());
    if (converter != null) {
      return converter.apply(schema, input);
    } else {
      log.warn("No converter found for type {}, fallback to no converter", schema.type());
      return input;
    }
  }

  /**
   * For Date and Time the cell must be a plain integer: days since the epoch for Date,
   * milliseconds of the day for Time. A non-numeric cell throws NumberFormatException.
   */
  private static Object convertToInt(Schema schema, String input) {
    if (schema.name() != null) {
      switch (schema.name()) {
        case Date.LOGICAL_NAME:
          return Date.toLogical(schema, Integer.parseInt(input));
        case Time.LOGICAL_NAME:
          return Time.toLogical(schema, Integer.parseInt(input));
        default:
          return Values.convertToInteger(schema, input);
      }
    } else {
      return Values.convertToInteger(schema, input);
    }
  }

  /**
   * A Timestamp cell is epoch milliseconds, so "1000" is one second after the epoch.
   */
  private static Object convertToLong(Schema schema, String input) {
    if (schema.name() != null && schema.name().equals(Timestamp.LOGICAL_NAME)) {
      return Timestamp.toLogical(schema, Long.parseLong(input));
    } else {
      return Values.convertToLong(schema, input);
    }
  }

  private void validateRow(String[] row) {
    // A row is rejected when its length differs from the field count, except when the row is
    // empty.
    if (row.length != fieldNames.length && row.length > 0) {
      throw new MalformedDataException(String.format(
          "Record with %d fields does not match the required schema with a field-count of %d",
          row.length,
          fieldNames.length
      ));
    }
  }

}
