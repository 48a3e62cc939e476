/*
 * Holds the state of the change row currently being processed for one table and resolves template
 * variables such as opType, rowId, the primary key and column values against it. changeSchema must
 * run before primaryKey(), since it installs the key function that primaryKey() calls;
 * setCurrentRow then supplies each row in turn. Variable lookup checks columnValue, then this
 * class's map, then the table and task contexts.
 */
package io.confluent.connect.oracle.cdc.template;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.util.StructUtils;
import io.confluent.connect.utils.collect.ImmutableMap;
import io.confluent.connect.utils.validators.template.Resolution;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;

public class CdcRecordContext extends CdcTableContext implements RecordContext {

  private static final Map<String, Function<RecordContext, ?>> METHODS_BY_VARIABLE;

  static {
    ImmutableMap.Builder<String, Function<RecordContext, ?>> builder = ImmutableMap.builder();
    builder.put("opType", RecordContext::opType);
    builder.put("opTimestamp", RecordContext::opTimestamp);
    builder.put("rowId", RecordContext::rowId);
    builder.put("primaryKey", RecordContext::primaryKeyAsString);
    builder.put("primaryKeyStruct", RecordContext::primaryKeyStruct);
    builder.put("primaryKeyStructOrValue", RecordContext::primaryKeyStructOrValue);
    METHODS_BY_VARIABLE = builder.build();
  }

  /**
   * Both counters start at -1 and their setters clamp anything lower to -1, so -1 is the smallest
   * value either can hold.
   */
  private long rowCount = -1;
  private long rowPerSecond = -1;
  private OpType opType;
  private Instant opTimestamp;
  private Object rowId;
  private Struct rowValues;
  /**
   * Set only by changeSchema; until then it is null and primaryKey() cannot be called.
   */
  private Supplier<Object> keyFunction;

  public CdcRecordContext(String connectorName, IntSupplier taskId, Time clock, String databaseName,
      TableId tableId, Optional<Template> keyTemplate) {
    super(connectorName, taskId, clock, tableId, keyTemplate);
  }

  @Override
  public CdcRecordContext changeSchema(Schema schema, String... pkColumnNames) {
    return (CdcRecordContext) super.changeSchema(schema, pkColumnNames);
  }

  @Override
  protected CdcRecordContext changeSchema(Schema schema, Optional<Schema> pkSchema) {
    // The table context stores the table and key schemas before the key function is chosen here.
    super.changeSchema(schema, pkSchema);
    // Choose how the key is computed for each record
    if ( keyTemplate().isPresent()) {
      Template template = keyTemplate().get();
      if ( template.isOneVariableOnly()) {
        // A single variable resolves directly to its value ...
        this.keyFunction = ()->resolveFirstVariable(template);
      } else {
        // We need to replace variables for every key ...
        this.keyFunction = ()->replaceVariables(template);
      }
    } else {
      // Without a key template every record's key is null.
      this.keyFunction = ()->null;
    }
    return this;
  }

  @Override
  public void setRowsChangedPerSecond(long rowPerSecond) {
    // For example -7 is stored as -1, while 0 and 250 are kept as given.
    this.rowPerSecond = rowPerSecond < -1 ? -1 : rowPerSecond;
  }

  @Override
  public void setRowCount(long rowCount) {
    this.rowCount = rowCount < -1 ? -1 : rowCount;
  }

  @Override
  public void setCurrentRow(OpType opType, Instant opTimestamp, Object rowId, Struct row) {
    // These checks and checkRow below run only when assertions are enabled; otherwise null values
    // and mismatched rows are stored without complaint.
    assert opType != null;
    assert opTimestamp != null;
    assert rowId != null;
    assert row != null;
    this.opType = opType;
    this.opTimestamp = opTimestamp;
    this.rowId = rowId;
    this.rowValues = row;
    assert checkRow(this.rowValues);
  }

  @Override
  public Object primaryKey() {
    // Recomputes the key from the template on each call, so it reflects whichever row
    // setCurrentRow last stored.
    return keyFunction.get();
  }

  protected boolean checkRow(Struct row) {
    // Accepts the row when its schema matches the table schema from changeSchema regardless of
    // field order.
    return StructUtils.equalsIgnoreOrder(row.schema(), tableSchema());
  }

  @Override
  public long rowCount() {
    return rowCount;
  }

  @Override
  public long rowChangesPerSecond() {
    return rowPerSecond;
  }

  @Override
  public OpType opType() {
    return opType;
  }

  @Override
  public Instant opTimestamp() {
    return opTimestamp;
  }

  @Override
  public Object rowId() {
    return rowId;
  }

  @Override
  public Struct rowStruct() {
    return rowValues;
  }

  @Override
  public Object columnValue(String columnName) {
    // Reads the field from the current row's struct, so setCurrentRow must have been called first.
    return this.rowValues.get(columnName);
  }

  @Override
  public <T> Resolution<T> resolveVariable(String variableName, String variable,
      Object parsed) {
    // Picks the column configured for this table; for example an entry mapping the TableId of
    // table EMP to ID resolves to the current row's ID value.
    if ( variableName.equals("columnValue") ) {
      // The parsed form was a map of TableId object to column names
      TableId tableId = fullQualifiedTableName();
      @SuppressWarnings("unchecked")
      Map<TableId, String> parsedMap = (Map<TableId, String>) parsed;
      String columnName = parsedMap.get(tableId);
      return unwrap(columnValue(columnName));
    }
    Function<RecordContext, ?> resolver = METHODS_BY_VARIABLE.get(variableName);
    if (resolver != null) {
      return unwrap(resolver.apply(this));
    }
    return super.resolveVariable(variableName, variable, parsed);
  }
}
