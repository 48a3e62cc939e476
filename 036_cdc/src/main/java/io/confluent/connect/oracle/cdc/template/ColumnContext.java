/*
 * Template context for a single column of a table: adds the columnName variable to the table
 * variables and lets callers read or switch the current column.
 */
package io.confluent.connect.oracle.cdc.template;

import io.confluent.connect.utils.validators.Validators;

import org.apache.kafka.connect.data.Schema;

public interface ColumnContext extends TableContext {

  public static final String COLUMN_NAME_VARIABLE = "columnName";

  public static Validators.OptionalVariablesBuilder addVariables(
      Validators.OptionalVariablesBuilder builder) {
    TableContext.addVariables(builder);
    builder.withVariableName(COLUMN_NAME_VARIABLE);
    return builder;
  }

  public String columnName();

  public void setColumnName(String columnName);

  @Override
  public ColumnContext changeSchema(Schema schema, String...pkColumnNames);
}
