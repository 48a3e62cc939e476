/*
 * Adds Oracle change positions (scn, cscn, rbaseq, rbablk, rbabyte) to a CDC record context so
 * that templates can reference them. setCurrentRow passes the row to the parent and stores these
 * positions. resolveVariable looks a name up in a static map of accessor functions and falls back
 * to the parent for any other name. resolveVariableToSchema reports INT64 for all five names. The
 * shared validator accepts the parent's variables plus these five, and a nested schema tree root
 * can be attached for later reads.
 */
package io.confluent.connect.oracle.cdc.template;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.util.NestedSchemaTreeNode;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.utils.collect.ImmutableMap;
import io.confluent.connect.utils.validators.InterpolatedStringValidator;
import io.confluent.connect.utils.validators.Validators;
import io.confluent.connect.utils.validators.template.Resolution;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntSupplier;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;

public class OracleCdcRecordContext extends CdcRecordContext {
  public static final String SCN_VARIABLE = "scn";
  public static final String COMMITTED_SCN_VARIABLE = "cscn";
  public static final String REDO_BLOCK_SEQUENCE_VARIABLE = "rbaseq";
  public static final String REDO_BLOCK_VARIABLE = "rbablk";
  public static final String REDO_BLOCK_BYTE_VARIABLE = "rbabyte";
  /**
   * Built once at class load, so every template checked through validator() accepts the same set
   * of names.
   */
  private static final InterpolatedStringValidator VALIDATOR =
      addVariables(Validators.optionalVariables()).build();
  /**
   * Maps each variable name to its accessor, so "${scn}" resolves to scn() on the current
   * instance; its keys must match the names registered in addVariables and the cases in
   * resolveVariableToSchema, or a name will validate but reach the parent resolver.
   */
  private static final Map<String, Function<OracleCdcRecordContext, ?>> METHODS_BY_VARIABLE;
  static {
    ImmutableMap.Builder<String, Function<OracleCdcRecordContext, ?>> builder =
        ImmutableMap.builder();
    builder.put(SCN_VARIABLE, OracleCdcRecordContext::scn);
    builder.put(COMMITTED_SCN_VARIABLE, OracleCdcRecordContext::committedScn);
    builder.put(REDO_BLOCK_SEQUENCE_VARIABLE, OracleCdcRecordContext::redoBlockSequenceNumber);
    builder.put(REDO_BLOCK_VARIABLE, OracleCdcRecordContext::redoBlockBlockNumber);
    builder.put(REDO_BLOCK_BYTE_VARIABLE, OracleCdcRecordContext::redoBlockByteNumber);
    METHODS_BY_VARIABLE = builder.build();
  }

  public static Validators.OptionalVariablesBuilder addVariables(
      Validators.OptionalVariablesBuilder builder) {
    // The parent's names are registered first and these five are added on top, so one builder
    // carries the whole variable set.
    RecordContext.addVariables(builder);
    builder.withVariableName(SCN_VARIABLE);
    builder.withVariableName(COMMITTED_SCN_VARIABLE);
    builder.withVariableName(REDO_BLOCK_SEQUENCE_VARIABLE);
    builder.withVariableName(REDO_BLOCK_VARIABLE);
    builder.withVariableName(REDO_BLOCK_BYTE_VARIABLE);
    return builder;
  }

  /**
   * @see #addVariables(Validators.OptionalVariablesBuilder)
   */
  public static InterpolatedStringValidator validator() {
    return VALIDATOR;
  }

  private Scn scn;
  private Scn committedScn;
  /**
   * These three are held as Object and returned exactly as they were passed to setCurrentRow.
   */
  private Object redoSeqNumber;
  private Object redoBlockNumber;
  private Object redoByteNumber;
  private NestedSchemaTreeNode rootOfNestedSchemaTree;

  public OracleCdcRecordContext(
      String connectorName,
      IntSupplier taskId,
      Time clock,
      String databaseName,
      TableId tableId,
      Optional<Template> keyTemplate
  ) {
    super(connectorName, taskId, clock, databaseName, tableId, keyTemplate);
  }

  @Override
  public OracleCdcRecordContext changeSchema(Schema schema, String...pkColumnNames) {
    return (OracleCdcRecordContext) super.changeSchema(schema, pkColumnNames);
  }

  /**
   * Update the context with this information.
   * The row and scn should NOT be null.
   */
  public void setCurrentRow(
      OpType opType,
      Instant opTimestamp,
      Object rowId,
      Struct row,
      Scn scn,
      Scn committedScn,
      Object seqNo,
      Object blockNo,
      Object byteOffset
  ) {
    // The parent's row state is updated first; the two asserts only run when assertions are
    // enabled, so without them a null scn is stored as given.
    super.setCurrentRow(opType, opTimestamp, rowId, row);
    assert scn != null;
    assert row != null;
    this.scn = scn;
    this.committedScn = committedScn;
    this.redoSeqNumber = seqNo;
    this.redoBlockNumber = blockNo;
    this.redoByteNumber = byteOffset;
  }

  public Scn scn() {
    return this.scn;
  }

  public Scn committedScn() {
    return this.committedScn;
  }

  public Object redoBlockSequenceNumber() {
    return this.redoSeqNumber;
  }

  public Object redoBlockBlockNumber() {
    return this.redoBlockNumber;
  }

  public Object redoBlockByteNumber() {
    return this.redoByteNumber;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Resolution<T> resolveVariable(
      String variableName,
      String variable,
      Object parsed
  ) {
    Function<OracleCdcRecordContext, ?> resolver =
        METHODS_BY_VARIABLE.get(variableName);
    // A null lookup means the name is not one of the five Oracle variables, so the parent decides
    // how to resolve it.
    if (resolver != null) {
      return unwrap(resolver.apply(this));
    }
    return super.resolveVariable(variableName, variable, parsed);
  }

  @Override
  protected Resolution<Schema> resolveVariableToSchema(
      String variableName, String variable, Object parsed) {
    switch (variableName) {
      case SCN_VARIABLE:
      case COMMITTED_SCN_VARIABLE:
      case REDO_BLOCK_SEQUENCE_VARIABLE:
      case REDO_BLOCK_VARIABLE:
      case REDO_BLOCK_BYTE_VARIABLE:
        // All five names report INT64 as their schema, whatever object the matching field actually
        // holds.
        return Resolution.with(Schema.INT64_SCHEMA);
      default:
        return super.resolveVariableToSchema(variableName, variable, parsed);
    }
  }

  /**
   * Returns this so that the call can be chained.
   */
  public OracleCdcRecordContext setRootOfNestedSchemaTree(NestedSchemaTreeNode root) {
    this.rootOfNestedSchemaTree = root;
    return this;
  }

  public NestedSchemaTreeNode rootOfNestedSchemaTree() {
    return this.rootOfNestedSchemaTree;
  }
}
