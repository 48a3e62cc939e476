/*
 * Collects the parts of a parsed LOB-locator SELECT, then uses them to build a LOB record key and
 * update the row held by a RecordContext. Visiting the statement sets the state: visit(Table)
 * stores the schema and table names, visit(SelectExpressionItem) stores the LOB column, and the
 * inherited visit(EqualsTo) stores column-to-value pairs. The statement must be visited before
 * buildLobRecordKey is called, or the table name and column in the key are null.
 */
package io.confluent.connect.oracle.cdc.parser;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.schemas.LobRecordSchema;
import io.confluent.connect.oracle.cdc.template.OpType;
import io.confluent.connect.oracle.cdc.template.RecordContext;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.oracle.cdc.util.StructConverter;
import io.confluent.connect.oracle.cdc.util.StructUtils;

import java.time.Instant;
import java.util.Objects;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelLobLocatorVisitor extends ColumnNameToValueMappingVisitor {

  private static final Logger log = LoggerFactory.getLogger(SelLobLocatorVisitor.class);

  private String catalogName;
  private String schemaName;
  private String tableName;
  private String lobColumnName;
  private final StructConverter structConverter;

  /**
   * Create a visitor for parsing a select over a LOB column.
   *
   * @param catalogName     The name of the catalog
   * @param structConverter struct converter
   */
  public SelLobLocatorVisitor(String catalogName, StructConverter structConverter) {
    // The catalog is not read from the statement, so it is fixed per visitor, and a null catalog
    // fails here rather than when a key is built.
    this.catalogName = Objects.requireNonNull(catalogName);
    this.structConverter = structConverter;
  }

  /**
   * Build a Struct representing a LOB column's location.
   *
   * @param recordContext a {@link RecordContext}, may not be null
   * @param rowId         The row id this lob locator belongs to
   * @param opTimestamp   The timestamp of the corresponding statement
   * @return a {@link Struct}, never null
   */
  public Struct buildLobRecordKey(RecordContext recordContext, Object rowId, Instant opTimestamp) {
    // The row is updated first, so the context already holds the row for this locator when its
    // primary key is read below.
    updateCurrentRow(recordContext, rowId, opTimestamp);
    Schema keySchema = LobRecordSchema.keySchema(recordContext.primaryKeySchema());
    TableId tableId = new TableId(this.catalogName, this.schemaName, this.tableName);
    log.trace("Building LOB record key for table {}, column {}, from schema {}",
        tableId, this.lobColumnName, keySchema);
    // These field names must exist in the schema from LobRecordSchema.keySchema, since Struct.put
    // rejects a field the schema lacks.
    return new Struct(keySchema)
        .put("table", tableId.toString())
        .put("column", this.lobColumnName)
        .put("primary_key", recordContext.primaryKey());
  }

  private void updateCurrentRow(RecordContext recordContext, Object rowId, Instant opTimestamp) {
    Struct previousRow = recordContext.rowStruct();
    // With no earlier row in the context, a new row is built from the given rowId, timestamp and
    // the collected column values.
    if (previousRow == null) {
      log.trace("Empty row in record context. Could be a direct LOB update. Creating row first");
      LobRecordSchema.setCurrentRowDirectLobUpdate(
          recordContext,
          rowId,
          opTimestamp,
          this.columnNameToValue,
          structConverter
      );
    } else {
      // The earlier row is cloned so it is left unchanged; the new row keeps the context's own
      // timestamp and rowId, not the arguments.
      Struct currentRow = StructUtils.clone(previousRow);
      LobRecordSchema.updateFields(recordContext, currentRow, this.columnNameToValue,
          structConverter);
      recordContext.setCurrentRow(
          OpType.SEL_LOB_LOCATOR,
          recordContext.opTimestamp(),
          recordContext.rowId(),
          currentRow
      );
    }
  }

  @Override
  public void visit(SelectExpressionItem selectExpressionItem) {
    // The cast requires the selected item to be a plain column reference; any other expression
    // throws ClassCastException.
    this.lobColumnName = StringUtils.unquote(
        ((Column) selectExpressionItem.getExpression()).getColumnName());
  }

  @Override
  public void visit(Table table) {
    this.schemaName = StringUtils.unquote(table.getSchemaName());
    this.tableName = StringUtils.unquote(table.getName());
  }
}
