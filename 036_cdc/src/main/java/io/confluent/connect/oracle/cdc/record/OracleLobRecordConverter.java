/*
 * Turns Oracle redo-log entries for tables with LOB or XMLTYPE columns into Kafka records. Each
 * record is keyed by a per-column key struct, has raw bytes as its value, and goes to a per-column
 * topic built from the LOB topic template. SELECT_LOB_LOCATOR sets columnKey and opens a stream
 * under its commit SCN; LOB_WRITE appends to that stream, and a COMMIT drains every stream under
 * its SCN. XML documents use one stream that XML_DOC_BEGIN opens, XML_DOC_WRITE fills and
 * XML_DOC_END emits. UPDATE and DELETE entries yield records at once. Entries must arrive in redo
 * order, since columnKey carries over between calls.
 */
package io.confluent.connect.oracle.cdc.record;

import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig;
import io.confluent.connect.oracle.cdc.OracleCdcSourceTaskConfig;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.logging.LogUtils;
import io.confluent.connect.oracle.cdc.parser.ColumnNameToValueMappingVisitor;
import io.confluent.connect.oracle.cdc.record.lob.LobOutputStream;
import io.confluent.connect.oracle.cdc.record.lob.XmlTypeOutputStream;
import io.confluent.connect.oracle.cdc.schemas.LobRecordSchema;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.template.CdcColumnContext;
import io.confluent.connect.oracle.cdc.template.OpType;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.template.RecordContext;
import io.confluent.connect.oracle.cdc.template.Template;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.oracle.cdc.util.StructConverter;
import io.confluent.connect.oracle.cdc.util.StructUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleLobRecordConverter {
  private static final Logger log =
      LoggerFactory.getLogger(OracleLobRecordConverter.class);
  private final OracleCdcSourceTaskConfig config;
  private final TableId tableId;

  private final OracleCdcRecordContext recordContext;
  /**
   * Key struct of the LOB column being written. SELECT_LOB_LOCATOR or XML_DOC_BEGIN sets it, and
   * the LOB_WRITE, XML_DOC_WRITE and XML_DOC_END entries that follow read it. Only XML_DOC_END
   * resets it to null, so a COMMIT leaves it in place.
   */
  private Struct columnKey;

  /**
   * Pending LOB bytes, keyed first by commit SCN and then by column key. This keeps writes for
   * several columns or rows of one transaction apart until the COMMIT with that SCN removes the
   * whole inner map.
   */
  private Map<Scn, Map<Struct, LobOutputStream>> lobOutputStreams;

  // Single stream for the XML document currently being written between
  // XML_DOC_BEGIN and XML_DOC_END; keyed by the current columnKey.
  private XmlTypeOutputStream xmlTypeOutputStream;

  /**
   * Converts parsed column values using the configured default timezones, and is passed to every
   * key and row builder in LobRecordSchema.
   */
  private StructConverter structConverter;

  /**
   * LOG makes convert swallow any exception with a warning and return no records; any other
   * setting wraps the exception in a ConnectException.
   */
  private final OracleCdcSourceConnectorConfig.BehaviorOnFail behaviorOnUnparsableStatement;

  public OracleLobRecordConverter(
      final TableId tableId,
      final OracleCdcRecordContext recordContext,
      final OracleCdcSourceTaskConfig config
  ) {
    this.tableId = Objects.requireNonNull(tableId);
    this.recordContext = Objects.requireNonNull(recordContext);
    this.config = Objects.requireNonNull(config);
    this.structConverter = new StructConverter(
        config.defaultTimezone(),
        config.defaultTimezoneDate()
    );
    this.lobOutputStreams = new HashMap<>();
    behaviorOnUnparsableStatement = config.behaviorOnUnparsableStatement();
  }

  /**
   * Returns the records that are ready for this entry, which is usually none until a COMMIT,
   * UPDATE, DELETE or XML_DOC_END completes a value.
   */
  public List<OracleCdcSourceRecord> convert(Struct redoLogEntry) {
    if (!StructUtils.hasLobField(recordContext.tableSchema())) {
      LogUtils.logTrace(
          log,
          redoLogEntry,
          "Table schema {} did not contain LOB fields, skipping LOB convertor.",
          recordContext.tableSchema()
      );
      return Collections.emptyList();
    }

    // This check sits outside the try, so a LOB table without a primary key fails with a
    // ConnectException even when unparsable statements are set to LOG.
    if (!recordContext.primaryKeyStructSchema().isPresent()) {
      // PK required
      throw new ConnectException("Must have primary key on table to use LOB");
    }

    String sqlRedo = redoLogEntry.getString("SQL_REDO");
    Scn scn = new Scn(redoLogEntry.getInt64("SCN"));
    // CSCN may be null. The LOB ops call get() on it, which throws inside the try when it is
    // missing; the asserts only fire when assertions are enabled.
    Optional<Scn> commitScn = Scn.parseOptionalScn(redoLogEntry.getInt64("CSCN"));
    Object rowId = redoLogEntry.getString("ROW_ID");
    Instant opTimestamp = Instant.ofEpochMilli(
        Timestamp.fromLogical(Timestamp.SCHEMA, (Date)redoLogEntry.get("TIMESTAMP")));

    try {
      switch (StructUtils.getByte(redoLogEntry, "OPERATION_CODE")) {
        // Emits one tombstone per key taken from the DELETE's WHERE values, with null value schema
        // and value, and a topic chosen from each key's column.
        case RedoLogRecordSchema.DELETE_OP_CODE: { // DELETE
          log.trace("Generating tombstone records for delete");
          List<Struct> keys = LobRecordSchema.getKeysFromDeleteStatement(recordContext, sqlRedo);
          return keys.stream()
              .map(key -> {
                CdcColumnContext columnContext = config.columnContext(
                    recordContext.fullQualifiedTableName(),
                    key.getString("column")
                );
                String topic = StringUtils.sanitizeTopicName(
                    config.lobTopicNameTemplate().get().replaceAllToString(columnContext));
                return new OracleCdcSourceRecord(
                    null,
                    null,
                    topic,
                    null,
                    key.schema(),
                    key,
                    null,
                    null,
                    null,
                    null
                );
              })
              .collect(Collectors.toList());
        }
        case RedoLogRecordSchema.UPDATE_OP_CODE:
          log.trace("Handle UPDATE");
          return convertLobUpdate(sqlRedo, rowId, opTimestamp);
        case RedoLogRecordSchema.COMMIT_OP_CODE: // COMMIT
          log.trace("Handle COMMIT");
          // Removing the map both emits and frees every stream buffered under this SCN, so a
          // COMMIT with no LOB writes yields nothing.
          Map<Struct, LobOutputStream> outputStreams = lobOutputStreams.remove(scn);
          if (outputStreams == null) {
            return Collections.emptyList();
          }
          return outputStreams.entrySet().stream()
              .map(entry -> {
                final Struct columnKey = entry.getKey();
                final LobOutputStream lobOutputStream = entry.getValue();
                CdcColumnContext columnContext = config.columnContext(
                    recordContext.fullQualifiedTableName(),
                    columnKey.getString("column")
                );
                String topic = StringUtils.sanitizeTopicName(
                    config.lobTopicNameTemplate().get().replaceAllToString(columnContext)
                );
                return new OracleCdcSourceRecord(
                    null,
                    null,
                    topic,
                    null,
                    columnKey.schema(),
                    columnKey,
                    Schema.BYTES_SCHEMA,
                    lobOutputStream.toByteArray(),
                    null,
                    null
                );
              })
              .collect(Collectors.toList());
        case RedoLogRecordSchema.SELECT_LOB_LOCATOR_OP_CODE:
          log.trace("Handle SELECT_LOB_LOCATOR");
          assert commitScn.isPresent();
          // Remembers which column and row the following LOB_WRITE entries target.
          columnKey = LobRecordSchema.getKeyFromSelLobLocatorStatement(
              recordContext,
              tableId.catalogName(),
              sqlRedo,
              structConverter,
              rowId,
              opTimestamp
          );
          // Using putIfAbsent at both levels keeps bytes already written when the same column key
          // is located again under the same commit SCN.
          lobOutputStreams.putIfAbsent(commitScn.get(), new HashMap<>());
          lobOutputStreams
              .get(commitScn.get())
              .putIfAbsent(
                  columnKey,
                  LobOutputStream.newLobOutputStream(
                    recordContext.nlsCharset(),
                    recordContext.nlsNcharCharset()
                  )
              );
          return Collections.emptyList();
        case RedoLogRecordSchema.LOB_WRITE_OP_CODE: // LOB_WRITE
          log.trace("Handle LOB_WRITE");
          assert commitScn.isPresent();

          // A LOB_WRITE with no prior locator has no target. The exception is caught below and
          // handled according to behaviorOnUnparsableStatement.
          if (columnKey == null) {
            // Unexpected. SELECT_LOB_LOCATOR op should have stored current column struct
            log.debug(
                "Received LOB_WRITE without SELECT_LOB_LOCATOR. LOB_WRITE: " + sqlRedo
            );
            throw new IllegalStateException(
                "Received LOB_WRITE without SELECT_LOB_LOCATOR. LOB_WRITE: " + sqlRedo);
          }
          // Appends the statement to the stream the locator opened. The locator must have used the
          // same commit SCN and column key, or the lookups return null.
          lobOutputStreams.get(commitScn.get()).get(columnKey).write(sqlRedo);
          return Collections.emptyList();
        case RedoLogRecordSchema.XML_DOC_WRITE: // XML DOC WRITE
          log.trace("Handling XML_DOC_WRITE");
          return convertXmlDocWrite(sqlRedo);
        case RedoLogRecordSchema.XML_DOC_END: // XML DOC END
          log.trace("Handling XML_DOC_END");
          return convertXmlDocEnd();
        case RedoLogRecordSchema.XML_DOC_BEGIN: // XML DOC BEGIN
          log.trace("Handle XML_DOC_BEGIN");
          // Only sets the target column; the bytes arrive with later XML_DOC_WRITE entries.
          columnKey = getKeyFromXmlDocBegin(sqlRedo, rowId, opTimestamp);
          return Collections.emptyList();
        default:
          log.trace(
              "Nothing to do for LOB with OP type: {}",
              redoLogEntry.getString("OPERATION")
          );
          return Collections.emptyList();
      }
    } catch (Exception e) {
      // The catch covers everything thrown in the switch, including state errors, so LOG drops the
      // entry and processing continues.
      if (behaviorOnUnparsableStatement == OracleCdcSourceConnectorConfig.BehaviorOnFail.LOG) {
        LogUtils.logWarn(
            log,
            sqlRedo,
            "Encountered unparsable statement. Logging and continuing",
            e
        );
        return Collections.emptyList();
      }

      throw new ConnectException(
          "Exception processing LOB column",
          LogUtils.logOrRedactSensitiveException(e)
      );
    }
  }

  /**
   * Appends one XML_DOC_WRITE piece to the document stream, creating the stream on the first piece
   * after XML_DOC_BEGIN.
   */
  private List<OracleCdcSourceRecord> convertXmlDocWrite(String sqlRedo)
      throws SQLException, IOException {
    if (columnKey == null) {
      // Unexpected. XML_DOC_BEGIN op should have stored current column struct
      log.debug(
          "Received XML_DOC_WRITE without XML_DOC_BEGIN. XML_DOC_WRITE: " + sqlRedo
      );
      throw new IllegalStateException(
          "Received XML_DOC_WRITE without XML_DOC_BEGIN. XML_DOC_WRITE: " + sqlRedo);
    }
    if (xmlTypeOutputStream == null) {
      xmlTypeOutputStream = XmlTypeOutputStream.newXmlTypeOutputStream(recordContext.nlsCharset());
    }
    xmlTypeOutputStream.write(sqlRedo);
    return Collections.emptyList();
  }

  /**
   * Emits the finished XML document as one record keyed by columnKey. It expects an XML_DOC_BEGIN
   * and at least one XML_DOC_WRITE before it, since it reads both columnKey and the stream.
   */
  private List<OracleCdcSourceRecord> convertXmlDocEnd() {
    final CdcColumnContext columnContext = config.columnContext(
        recordContext.fullQualifiedTableName(),
        columnKey.getString("column")
    );
    final String topic = StringUtils.sanitizeTopicName(
        config.lobTopicNameTemplate().get().replaceAllToString(columnContext)
    );
    final OracleCdcSourceRecord record = new OracleCdcSourceRecord(
        null,
        null,
        topic,
        null,
        columnKey.schema(),
        columnKey,
        Schema.BYTES_SCHEMA,
        xmlTypeOutputStream.toByteArray(),
        null,
        null
    );

    // Reset columnKey and outputstream
    columnKey = null;
    // Clearing both fields lets the next XML_DOC_BEGIN start a fresh document and makes a stray
    // XML_DOC_WRITE fail its null check.
    xmlTypeOutputStream = null;
    return Collections.singletonList(record);
  }

  /**
   * The XML_DOC_BEGIN text comes in two forms. One starts with the "XML DOC BEGIN:  " prefix (two
   * spaces) and is parsed by LobRecordSchema. The other is an UPDATE setting one XMLTYPE column,
   * whose WHERE values also refresh the current row.
   */
  private Struct getKeyFromXmlDocBegin(String redoSql, Object rowId, Instant opTimestamp)
      throws JSQLParserException {
    if (redoSql.startsWith("XML DOC BEGIN:  ")) {
      return LobRecordSchema.getKeyFromXmlDocBeginStatement(
          recordContext,
          tableId.catalogName(),
          redoSql,
          structConverter,
          rowId,
          opTimestamp
      );
    } else {
      // Otherwise the statement must be a single-column update of an XMLTYPE document.
      redoSql = StringUtils.maybeDoubleTrailingBackslash(redoSql);
      final Update update = (Update) CCJSqlParserUtil.parse(redoSql);
      final List<Column> columns = update.getColumns();
      // An UPDATE that sets two or more columns cannot name a single target document, so it is
      // rejected.
      if (columns.size() != 1) {
        throw new ConnectException("Multiple columns set in XMLType update: " + redoSql);
      }
      initCurrentRowIfDirectLobUpdate(recordContext, rowId, opTimestamp, update);
      final String columnName =
          StringUtils.sanitizeColumnName(columns.get(0).getColumnName());
      return LobRecordSchema.getKeyFromUpdateStatement(recordContext, columnName, update);
    }
  }

  /**
   * Makes the record context hold the row the LOB belongs to, using the column values found in the
   * UPDATE's WHERE clause.
   */
  private void initCurrentRowIfDirectLobUpdate(
      final RecordContext recordContext,
      final Object rowId,
      final Instant opTimestamp,
      final Update update) {
    final ColumnNameToValueMappingVisitor lobUpdateVisitor = new ColumnNameToValueMappingVisitor();
    update.getWhere().accept(lobUpdateVisitor);

    // With no row yet, one is built from rowId, opTimestamp and the WHERE mapping.
    if (recordContext.rowStruct() == null) {
      // Direct update to a row without DELETE, INSERT or SEL_LOB_LOCATOR ops.
      log.trace("Empty row in record context. Could be a direct LOB update. Creating row first");
      LobRecordSchema.setCurrentRowDirectLobUpdate(
          recordContext,
          rowId,
          opTimestamp,
          lobUpdateVisitor.getMapping(),
          structConverter
      );
    } else {
      // Cloning leaves the existing row struct untouched while the WHERE values overwrite the
      // matching fields of the copy.
      Struct currentRow = StructUtils.clone(recordContext.rowStruct());
      // Apply the values from the where clause to a copy of the current row
      LobRecordSchema.updateFields(
              recordContext,
              currentRow,
              lobUpdateVisitor.getMapping(),
              structConverter
      );
      // The stored row keeps the context's earlier timestamp and rowId rather than the ones passed
      // in, and is tagged SEL_LOB_LOCATOR.
      recordContext.setCurrentRow(
          OpType.SEL_LOB_LOCATOR,
          recordContext.opTimestamp(),
          recordContext.rowId(),
          currentRow
      );
    }
  }

  /**
   * Emits one record per LOB or XMLTYPE column set by an UPDATE, pairing columns and expressions
   * by index. For UPDATE T SET DOC = 'ab', N = 5 WHERE ID = 1, index 0 pairs DOC with 'ab' and
   * index 1 pairs N with 5. N is skipped if it is not a LOB field, and a CLOB DOC is unquoted to
   * ab before writing.
   */
  private List<OracleCdcSourceRecord> convertLobUpdate(
      String redoSql,
      Object rowId,
      Instant opTimestamp)
      throws JSQLParserException, IOException, SQLException {
    // The text then goes to JSqlParser, and the cast assumes an UPDATE; any other statement
    // throws, which convert catches.
    redoSql = StringUtils.maybeDoubleTrailingBackslash(redoSql);
    final Update update = (Update) CCJSqlParserUtil.parse(redoSql);
    final List<Column> columns = update.getColumns();
    //handle situation where multiple (or all!) columns changed in an update operation.
    final List<Expression> values = update.getExpressions();
    // Check for any where clause to a direct LOB update without WRITE, SEL_LOB_LOCATOR op types
    initCurrentRowIfDirectLobUpdate(recordContext, rowId, opTimestamp, update);

    List<OracleCdcSourceRecord> oracleCdcSourceRecords = new ArrayList<>();
    for (int i = 0; i < columns.size(); i++) {
      final String columnName = StringUtils.sanitizeColumnName(columns.get(i).getColumnName());
      final Field field = StructUtils.getField(recordContext.tableSchema(), columnName);

      if (!LobRecordSchema.isLobOrXmlTypeField(field)) {
        log.trace("Skip handling update for non-lob column");
        continue;
      }

      String rawLobValue = values.get(i).toString();

      rawLobValue = StringUtils.handleSpecialCharacters(rawLobValue);
      // A LOB set to NULL yields no record, not a tombstone; the check runs after
      // special-character handling.
      if ("NULL".equalsIgnoreCase(rawLobValue)) {
        log.trace("Ignoring update setting LOB to null");
        continue;
      }

      // Both streams are created fresh for each column, so bytes from one column never leak into
      // the next record.
      final LobOutputStream lobOutputStream = LobOutputStream.newLobOutputStream(
        recordContext.nlsCharset(),
        recordContext.nlsNcharCharset()
      );
      ByteArrayOutputStream outputStream;
      xmlTypeOutputStream = XmlTypeOutputStream.newXmlTypeOutputStream(
          recordContext.nlsCharset());
      // We previously made sure that fields for name were not null by calling LobRecordSchema
      // .isLobOrXmlTypeField()
      switch (field.schema().name()) {
        // The schema name picks the decoder: BLOB, CLOB (unquoted first), NCLOB and XMLTYPE each
        // write differently, and any other name is an error.
        case "BLOB":
          lobOutputStream.writeBlob(rawLobValue);
          outputStream = lobOutputStream;
          break;
        case "CLOB":
          rawLobValue = StringUtils.unquote(rawLobValue);
          lobOutputStream.writeClob(rawLobValue);
          outputStream = lobOutputStream;
          break;
        case "NCLOB":
          lobOutputStream.writeNClob(rawLobValue);
          outputStream = lobOutputStream;
          break;
        case "XMLTYPE":
          xmlTypeOutputStream.write(rawLobValue);
          outputStream = xmlTypeOutputStream;
          break;
        default:
          throw new ConnectException("Unknown LOB type for field: " + field);
      }


      // The key comes from the UPDATE statement and the column name, so each LOB column of the
      // same row gets its own key and topic.
      final Struct columnKey = LobRecordSchema.getKeyFromUpdateStatement(
        recordContext,
        columnName,
        update
      );
      CdcColumnContext columnContext = config.columnContext(
          recordContext.fullQualifiedTableName(),
          columnKey.getString("column")
      );
      String topic = StringUtils.sanitizeTopicName(
          config.lobTopicNameTemplate().get().replaceAllToString(columnContext)
      );
      log.debug("LOB record generated with key '{}' to topic {}", columnKey, topic);
      OracleCdcSourceRecord oracleCdcSourceRecord = new OracleCdcSourceRecord(
        null,
        null,
        topic,
        null,
        columnKey.schema(),
        columnKey,
        Schema.BYTES_SCHEMA,
        outputStream.toByteArray(),
        null,
        null
      );
      oracleCdcSourceRecords.add(oracleCdcSourceRecord);
      // Reset the outputStream if in the next iteration we need to overwrite
      xmlTypeOutputStream = null;
    }

    return oracleCdcSourceRecords;
  }
}
