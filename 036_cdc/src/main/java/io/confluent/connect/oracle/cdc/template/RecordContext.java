/*
 * Defines the per-row view layered over the table context: operation type, timestamp, row id, the
 * row struct and key values derived from it. addVariables registers the table's names first and
 * then the row-level ones, including columnValue as a map variable. Every key helper reads key
 * fields from primaryKeyStructSchema and pulls each value from rowStruct through columnValue.
 * Their results therefore follow the schema most recently given to changeSchema and the row most
 * recently given to setCurrentRow.
 */
package io.confluent.connect.oracle.cdc.template;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.utils.validators.Validators;

import java.time.Instant;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Values;

public interface RecordContext extends TableContext {

  String OP_TYPE_VARIABLE = "opType";
  String OP_TIMESTAMP_VARIABLE = "opTimestamp";
  String ROW_ID_VARIABLE = "rowId";
  String PRIMARY_KEY_VARIABLE = "primaryKey";
  String PRIMARY_KEY_STRUCT_VARIABLE = "primaryKeyStruct";
  String PRIMARY_KEY_STRUCT_OR_VALUE_VARIABLE = "primaryKeyStructOrValue";
  String COLUMN_VALUE_VARIABLE = "columnValue";

  static Validators.OptionalVariablesBuilder addVariables(
      Validators.OptionalVariablesBuilder builder) {
    TableContext.addVariables(builder);
    builder.withVariableName(OP_TYPE_VARIABLE);
    builder.withVariableName(OP_TIMESTAMP_VARIABLE);
    builder.withVariableName(ROW_ID_VARIABLE);
    builder.withVariableName(PRIMARY_KEY_VARIABLE);
    builder.withVariableName(PRIMARY_KEY_STRUCT_VARIABLE);
    builder.withVariableName(PRIMARY_KEY_STRUCT_OR_VALUE_VARIABLE);
    // columnValue is registered as a map variable rather than a plain name, using TableId's
    // unquoted validator and parser together with a non-empty-string validator.
    builder.withMapVariable(
        COLUMN_VALUE_VARIABLE,
        TableId.UNQUOTED_VALIDATOR,
        Validators.nonEmptyString(),
        TableId::parseUnquoted,
        s -> s
    );
    return builder;
  }

  long rowCount();

  long rowChangesPerSecond();

  OpType opType();

  Instant opTimestamp();

  default Long opTimestampAsLong() {
    // Throws NullPointerException if opTimestamp() returns null.
    return opTimestamp().toEpochMilli();
  }

  Object rowId();

  Object primaryKey();

  default Optional<String> primaryKeyAsString() {
    if (!primaryKeyStructSchema().isPresent()) {
      return Optional.empty();
    }
    // Joins the key values with "_" in the key schema's field order; fields ID=7 and REGION="EU"
    // give "7_EU".
    return Optional.of(
        primaryKeyStructSchema().get()
            .fields()
            .stream()
            .map(field -> Values.convertToString(field.schema(), columnValue(field.name())))
            .collect(Collectors.joining("_")
            ));
  }

  default Optional<Struct> primaryKeyStruct() {
    Schema primaryKeyStructSchema = primaryKeyStructSchema().orElse(null);
    if (primaryKeyStructSchema == null) {
      return Optional.empty();
    }
    // Each key field is copied from the current row, and Struct.put checks each value against its
    // field schema, so a null in a required field throws.
    Struct result = new Struct(primaryKeyStructSchema);
    primaryKeyStructSchema.fields()
        .stream()
        .forEach(field -> result.put(
            field,
            columnValue(field.name())
        ));
    return Optional.of(result);
  }

  default Optional<Object> primaryKeyStructOrValue() {
    Schema primaryKeyStructSchema = primaryKeyStructSchema().orElse(null);
    if (primaryKeyStructSchema == null) {
      return Optional.empty();
    }
    // A key with one column yields its raw value rather than a wrapper struct, so key (ID) gives 7
    // instead of Struct{ID=7}.
    if (primaryKeyStructSchema.fields().size() == 1) {
      Field onlyField = primaryKeyStructSchema.fields().get(0);
      return Optional.of(columnValue(onlyField.name()));
    }
    Struct result = new Struct(primaryKeyStructSchema);
    primaryKeyStructSchema.fields().forEach(field -> result.put(
        field,
        columnValue(field.name())
    ));
    return Optional.of(result);
  }

  Struct rowStruct();

  default Object columnValue(String columnName) {
    Struct rowStruct = rowStruct();
    // Returns null when no row is set; Struct.get throws DataException if the row has no field
    // with this name.
    return rowStruct != null ? rowStruct.get(columnName) : null;
  }

  void setRowsChangedPerSecond(long rowsChangedPerSecond);

  void setRowCount(long rowCount);

  void setCurrentRow(OpType opType, Instant opTimestamp, Object rowId, Struct row);

  @Override
  RecordContext changeSchema(Schema schema, String...pkColumnNames);

}
