/*
 * Turns a compact text description of a table's columns into a Kafka Connect struct schema plus a
 * list of key field names, and `toDescription` writes the same format back. A description is
 * comma-separated field definitions, each made of space-separated tokens: a name, then a type,
 * then optional extras. The Decimal, Timestamp and Date types map to Connect logical types; any
 * other type is a `Schema.Type` name. Equality and hash use the table ID, the key fields and the
 * value schema.
 */
package io.confluent.connect.oracle.cdc.database;

import io.confluent.connect.oracle.cdc.schemas.LobRecordSchema;
import io.confluent.connect.oracle.cdc.util.StructConverter;
import io.confluent.license.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.data.Values;
import org.apache.kafka.connect.errors.ConnectException;

/** Schema for table. */
public class TableSchema {
  /**
   * Separates field definitions; the same separator is used to parse and to write descriptions.
   */
  private static final String FIELD_SEPARATOR = ",";
  private static final String QUOTE = "'";
  private static final String SPACE = " ";
  /**
   * Joins the scale parameter and its value into one token, such as "scale:2".
   */
  private static final String SCALE_SEPARATOR = ":";
  private static final String OPTIONAL_KEYWORD = "optional";
  private static final String KEY_KEYWORD = "key";
  private static final String DECIMAL_TYPE = "Decimal";
  private static final String TIMESTAMP_TYPE = "Timestamp";
  private static final String DATE_TYPE = "Date";
  private static final String BYTES_TYPE = "BYTES";

  private final TableId tableId;

  private final List<String> keyFields;
  private final Schema valueSchema;

  /**
   * Parse a table schema from a description.
   *
   * @param tableId The table ID.
   * @param description The description.
   * @param structConverter Converter for default values.
   * @return A table schema, or null if the description is blank.
   */
  @SuppressWarnings("JdkObsolete")
  public static TableSchema parseFromDescription(
      TableId tableId,
      String description,
      StructConverter structConverter) {
    // A null or blank description gives null, not an empty schema, so callers must check for null.
    if (StringUtils.isBlank(description)) {
      return null;
    }

    String[] fieldDefinitions = description.split(FIELD_SEPARATOR);

    List<String> keyFields = new ArrayList<>();
    SchemaBuilder valueBuilder = SchemaBuilder.struct();
    for (String fieldDef : fieldDefinitions) {
      // Default value may have spaces
      int indexOfFirstQuote = fieldDef.indexOf(QUOTE);
      List<String> parts;
      // Everything from the first to the last single quote is kept as one token, so spaces inside
      // a default value survive. The cut at indexOfFirstQuote - 1 drops the one space before the
      // quote, so at least a name, a type and a space must come before it.
      if (indexOfFirstQuote != -1) {
        // Example: "NAME STRING optional 'a b' key" becomes [NAME, STRING, optional, 'a b', key].
        parts = new ArrayList<>(
            Arrays.asList(fieldDef.substring(0, indexOfFirstQuote - 1).split(SPACE)));
        int indexOfLastQuote = fieldDef.lastIndexOf(QUOTE);
        if (indexOfLastQuote > indexOfFirstQuote) {
          parts.add(fieldDef.substring(indexOfFirstQuote, indexOfLastQuote + 1));
          String rest = fieldDef.substring(indexOfLastQuote + 1).trim();
          if (!rest.isEmpty()) {
            parts.addAll(Arrays.asList(rest.split(SPACE)));
          }
        } else {
          // With only one quote, everything from that quote to the end becomes a single token.
          parts.add(fieldDef.substring(indexOfFirstQuote));
        }
      } else {
        parts = new ArrayList<>(Arrays.asList(fieldDef.split(SPACE)));
      }

      // Every field needs at least a name and a type; any further tokens are handled below.
      if (parts.size() < 2) {
        throw new ConnectException("Invalid field description: " + fieldDef);
      }

      SchemaBuilder builder = valueBuilder;
      String name = parts.remove(0);
      String type = parts.remove(0);
      SchemaBuilder fieldBuilder = null;
      if (type.equals(DECIMAL_TYPE)) {
        // Takes the text after "scale:" from each matching token and joins it, so "AMOUNT Decimal
        // scale:2" gives a scale of 2. If there is no scale token, the joined string is empty and
        // parseInt throws.
        String scale = parts.stream()
            .filter(s -> s.startsWith(Decimal.SCALE_FIELD + SCALE_SEPARATOR))
            .map(s -> s.substring(Decimal.SCALE_FIELD.length() + 1))
            .collect(Collectors.joining());
        fieldBuilder = Decimal.builder(Integer.parseInt(scale));
      } else if (type.equals(TIMESTAMP_TYPE)) {
        fieldBuilder = Timestamp.builder();
      } else if (type.equals(DATE_TYPE)) {
        fieldBuilder = Date.builder();
      } else {
        // The type token must exactly match a `Schema.Type` constant name such as INT32 or STRING;
        // otherwise valueOf throws IllegalArgumentException.
        fieldBuilder = SchemaBuilder.type(Schema.Type.valueOf(type));
        if (type.equals(BYTES_TYPE)) {
          // For BYTES, a LOB or XML type token becomes the schema name. It is removed from
          // position 0, which matches `toFieldDescription`, since that writes the LOB name
          // directly after BYTES.
          Optional<String> isLobType = parts.stream()
              .filter(s -> LobRecordSchema.isLobType(s.toUpperCase())
                  || LobRecordSchema.isXmlType(s)).findFirst();
          if (isLobType.isPresent()) {
            fieldBuilder.name(isLobType.get());
            parts.remove(0);
          }
        }

      }
      // The remaining tokens may come in any order. Scale tokens were already read and are
      // skipped, and any other unknown token is treated as the default value. That value is
      // unquoted and converted against the builder as it stands at that point.
      while (!parts.isEmpty()) {
        String head = parts.remove(0);
        switch (head) {
          case OPTIONAL_KEYWORD:
            fieldBuilder.optional();
            break;
          case KEY_KEYWORD:
            keyFields.add(name);
            break;
          default:
            if (head.startsWith(Decimal.SCALE_FIELD)) {
              break;
            }
            fieldBuilder.defaultValue(
                structConverter.convertTo(fieldBuilder,
                    io.confluent.connect.oracle.cdc.util.StringUtils.unquote(head)));
            break;
        }
      }
      // Fields are added to the struct in the order they appear in the description.
      builder.field(name, fieldBuilder.build());
    }

    return new TableSchema(tableId, keyFields, valueBuilder.build());
  }

  /**
   * Instantiate.
   *
   * @param tableId The table ID.
   * @param keyFields The names of the fields that are the primary key/row ID.
   * @param valueSchema The schema for the row.
   */
  public TableSchema(TableId tableId, List<String> keyFields, Schema valueSchema) {
    // All three parts are required, so a missing one fails here with a NullPointerException.
    this.tableId = Objects.requireNonNull(tableId);
    this.keyFields = Objects.requireNonNull(keyFields);
    this.valueSchema = Objects.requireNonNull(valueSchema);
  }

  public TableId tableId() {
    return tableId;
  }

  public List<String> keyFields() {
    return keyFields;
  }

  public Schema valueSchema() {
    return valueSchema;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o instanceof TableSchema) {
      TableSchema that = (TableSchema) o;
      return this.tableId.equals(that.tableId)
          && this.keyFields.equals(that.keyFields)
          && this.valueSchema.equals(that.valueSchema);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(tableId, keyFields, valueSchema);
  }

  /**
   * Writes tokens in the order name, type, scale or LOB name, optional, quoted default, key. The
   * parser accepts this order, and writing optional before the default means the builder is
   * already optional when the default is converted.
   */
  private String toFieldDescription(Field field, boolean isKey) {
    List<String> fieldDescriptionParts = new ArrayList<>();
    fieldDescriptionParts.add(field.name());

    Schema fieldSchema = field.schema();
    if (Decimal.LOGICAL_NAME.equals(fieldSchema.name())) {
      fieldDescriptionParts.add(DECIMAL_TYPE);
      // For example, a Decimal field with scale 2 is written as "AMOUNT Decimal scale:2".
      fieldDescriptionParts.add(Decimal.SCALE_FIELD + SCALE_SEPARATOR
          + fieldSchema.parameters().get(Decimal.SCALE_FIELD));
    } else if (Timestamp.LOGICAL_NAME.equals(fieldSchema.name())) {
      fieldDescriptionParts.add(TIMESTAMP_TYPE);
    } else if (Date.LOGICAL_NAME.equals(fieldSchema.name())) {
      fieldDescriptionParts.add(DATE_TYPE);
    } else {
      fieldDescriptionParts.add(fieldSchema.type().name());
      if (LobRecordSchema.isLobOrXmlTypeField(field)) {
        fieldDescriptionParts.add(fieldSchema.name());
      }
    }

    if (fieldSchema.isOptional()) {
      fieldDescriptionParts.add(OPTIONAL_KEYWORD);
    }

    if (fieldSchema.defaultValue() != null) {
      // The default is converted to a string and quoted, so any spaces in it stay inside one token
      // when the description is parsed again.
      fieldDescriptionParts.add(io.confluent.connect.oracle.cdc.util.StringUtils.quote(
          Values.convertToString(field.schema(), field.schema().defaultValue())));
    }

    if (isKey) {
      fieldDescriptionParts.add(KEY_KEYWORD);
    }

    return String.join(SPACE, fieldDescriptionParts);
  }

  /** Converts the schema to a description. */
  public String toDescription() {
    // A field is marked as a key when its name appears in `keyFields`; field order follows the
    // value schema.
    List<String> fieldDescriptions = new ArrayList<>();
    valueSchema.fields()
        .stream()
        .map(f -> toFieldDescription(f, keyFields.contains(f.name())))
        .forEach(s -> fieldDescriptions.add(s));
    return String.join(FIELD_SEPARATOR, fieldDescriptions);
  }
}
