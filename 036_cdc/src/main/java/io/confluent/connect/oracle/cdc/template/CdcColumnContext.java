/*
 * Extends the table-level template context with one mutable column name so templates can use a
 * columnName variable. Variable lookup tries this class's own map first and falls back to the
 * table context, which in turn falls back to the task context. A shared static validator accepts
 * the table variables plus columnName.
 */
package io.confluent.connect.oracle.cdc.template;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.utils.collect.ImmutableMap;
import io.confluent.connect.utils.validators.InterpolatedStringValidator;
import io.confluent.connect.utils.validators.Validators;
import io.confluent.connect.utils.validators.template.Resolution;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntSupplier;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.data.Schema;

public class CdcColumnContext extends CdcTableContext implements ColumnContext {

  /**
   * Maps each column-level variable name to the accessor that yields its value; built once and
   * shared by every instance.
   */
  private static final Map<String, Function<ColumnContext, ?>> METHODS_BY_VARIABLE;
  private static final InterpolatedStringValidator VALIDATOR;

  static {
    ImmutableMap.Builder<String,Function<ColumnContext, ?>> builder = ImmutableMap.builder();
    builder.put("columnName",ColumnContext::columnName);
    METHODS_BY_VARIABLE = builder.build();
    // Built once from the optional-variables builder, so every caller of validator() gets the same
    // instance.
    VALIDATOR = addVariables(Validators.optionalVariables()).build();
  }

  /**
   * Registers the table variables first and then columnName on the given builder, returning the
   * same builder so calls can chain.
   */
  public static Validators.OptionalVariablesBuilder addVariables(
      Validators.OptionalVariablesBuilder builder) {
    TableContext.addVariables(builder);
    builder.withVariableName(ColumnContext.COLUMN_NAME_VARIABLE);
    return builder;
  }

  public static InterpolatedStringValidator validator() {
    return VALIDATOR;
  }

  /**
   * Not final, because setColumnName can switch the context to another column after construction.
   */
  private String columnName;

  public CdcColumnContext(String connectorName, IntSupplier taskId, Time clock, String databaseName,
      TableId tableId, String columnName, Optional<Template> keyTemplate) {
    super(connectorName, taskId, clock, tableId, keyTemplate);
    this.columnName = columnName;
  }

  @Override
  public CdcColumnContext changeSchema(Schema schema, String... pkColumnNames) {
    // The cast holds because the table-level changeSchema returns this.
    return (CdcColumnContext) super.changeSchema(schema, pkColumnNames);
  }

  @Override
  protected CdcColumnContext changeSchema(Schema schema, Optional<Schema> pkSchema) {
    return (CdcColumnContext) super.changeSchema(schema, pkSchema);
  }

  @Override
  public String columnName() {
    return this.columnName;
  }

  @Override
  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  @Override
  public <T> Resolution<T> resolveVariable(String variableName, String variable,
      Object parsed) {
    Function<ColumnContext, ?> resolver = METHODS_BY_VARIABLE.get(variableName);
    if (resolver != null) {
      return unwrap(resolver.apply(this));
    }
    return super.resolveVariable(variableName, variable, parsed);
  }

}
