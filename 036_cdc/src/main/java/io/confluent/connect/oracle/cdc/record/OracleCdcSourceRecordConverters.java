/*
 * Turns rows of a JDBC result set into Connect source records, either from a redo log query or
 * from a table snapshot. Both converters follow the RecordConverter contract: open is called once
 * with the result set to build a SchemaMapping from its column labels, then readCurrentRow is
 * called for each row and returns zero or more records. The redo log converter tracks the newest
 * SCN through a callback on its mapping and registers each row's transaction with the in-flight
 * manager, which decides the stored offset. The snapshot converter maps table columns, adds the
 * configured extra fields and headers, and can split LOB columns into separate records on their
 * own topics.
 */
package io.confluent.connect.oracle.cdc.record;

import io.confluent.connect.oracle.cdc.OracleCdcSourceTaskConfig;
import io.confluent.connect.oracle.cdc.database.ColumnDefinition;
import io.confluent.connect.oracle.cdc.database.ColumnId;
import io.confluent.connect.oracle.cdc.database.DatabaseUtils;
import io.confluent.connect.oracle.cdc.database.OracleResultSetReader;
import io.confluent.connect.oracle.cdc.database.ResultSetReader;
import io.confluent.connect.oracle.cdc.database.SchemaMapping;
import io.confluent.connect.oracle.cdc.database.TableSchemaSnapshot;
import io.confluent.connect.oracle.cdc.logging.LogUtils;
import io.confluent.connect.oracle.cdc.offsets.RedoLogSourceOffset;
import io.confluent.connect.oracle.cdc.record.lob.SourceRecordWithLobs;
import io.confluent.connect.oracle.cdc.schemas.LobRecordSchema;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.template.OpType;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.transaction.InFlightTransactionManager;
import io.confluent.connect.oracle.cdc.transaction.TransactionContext;
import io.confluent.connect.oracle.cdc.util.Constants;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.oracle.cdc.util.StructUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.header.ConnectHeaders;
import org.apache.kafka.connect.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleCdcSourceRecordConverters {
  private static final Logger log = LoggerFactory.getLogger(OracleCdcSourceRecordConverters.class);

  /**
   * Stateful per result set: both mappings are null until open runs, so readCurrentRow must not be
   * called first, and latestScn changes as a side effect of each normal row read.
   */
  public static class RedoLogRecordConverter implements RecordConverter {
    private final RedoLogSourceOffset offsets;
    private final String redoLogTopic;
    private final Optional<String> corruptionTopic;
    /**
     * Set only by the SCN column callback inside eventMapping. It stays null until a normal row is
     * read, and it becomes null when that row's SCN is null.
     */
    private final AtomicReference<Scn> latestScn = new AtomicReference<>();
    private final InFlightTransactionManager inFlightTransactionManager;
    /**
     * Both mappings are rebuilt by open from the current result set's labels, so a new query needs
     * a new open call.
     */
    private SchemaMapping eventMapping;
    private SchemaMapping errorMapping;
    private final TimeZone timeZone;

    public RedoLogRecordConverter(
        RedoLogSourceOffset offsets,
        String redoLogTopic,
        Optional<String> corruptionTopic,
        TimeZone timeZone,
        InFlightTransactionManager inFlightTransactionManager
    ) {
      // Every argument is null-checked; corruptionTopic must be an Optional, possibly empty, and
      // never null.
      this.offsets = Objects.requireNonNull(offsets);
      this.redoLogTopic = Objects.requireNonNull(redoLogTopic);
      this.corruptionTopic = Objects.requireNonNull(corruptionTopic);
      this.timeZone = Objects.requireNonNull(timeZone);
      this.inFlightTransactionManager = Objects.requireNonNull(inFlightTransactionManager);
    }

    @Override
    public void open(ResultSet resultSet) throws SQLException {
      // Verification runs before any mapping is built, so a result set missing a required column
      // or type fails here and leaves the previous mappings untouched.
      verify(resultSet);

      ResultSetReader reader = OracleResultSetReader.create();
      Schema schema = RedoLogRecordSchema.getSchema();
      SchemaMapping.Builder builder = SchemaMapping.create(schema);

      // Columns are matched by label, not by position, so query aliases decide which converter is
      // used; column order does not matter.
      int colCount = resultSet.getMetaData().getColumnCount();
      for (int colNum = 1; colNum <= colCount; colNum++) {
        String colName = resultSet.getMetaData().getColumnLabel(colNum);
        switch (colName) {
          // The callback means reading this column updates latestScn during nextRow, before
          // readCurrentRow computes an offset.
          case "SCN":
            // Tracks the latest SCN, so we know where to resume when reconnecting
            builder.addColumn(
                colName,
                reader.longConverter(colNum),
                v -> latestScn.set(v != null ? new Scn(v) : null)
            );
            break;
          case "START_SCN":
          case "COMMIT_SCN":
          case "XIDUSN":
          case "XIDSLT":
          case "XIDSQN":
          case "PXIDUSN":
          case "PXIDSLT":
          case "PXIDSQN":
          case "AUDIT_SESSIONID":
          case "SESSION#":
          case "SERIAL#":
          case "THREAD#":
          case "SEQUENCE#":
          case "RBASQN":
          case "RBABLK":
          case "RBABYTE":
          case "UBAFIL":
          case "UBABLK":
          case "UBAREC":
          case "UBASQN":
          case "ABS_FILE#":
          case "REL_FILE#":
          case "DATA_BLK#":
          case "DATA_OBJ#":
          case "DATA_OBJV#":
          case "DATA_OBJD#":
          case "SSN":
          case "REDO_VALUE":
          case "UNDO_VALUE":
          case "SAFE_RESUME_SCN":
          case "CSCN":
          case "SRC_CON_ID":
          case "SRC_CON_UID":
          case "SRC_CON_DBID":
            // Only this group goes through toConnectFieldName; every other case uses the raw label
            // as the Connect field name.
            builder.addColumn(
                    RedoLogRecordSchema.toConnectFieldName(colName),
                    reader.longConverter(colNum)
            );
            break;
          case "TIMESTAMP":
          case "START_TIMESTAMP":
          case "COMMIT_TIMESTAMP":
            builder.addColumn(
                colName,
                reader.timestampConverter(colNum, timeZone)
            );
            break;
          case "XID":
          case "PXID":
          case "OBJECT_ID":
          case "SRC_CON_GUID":
            builder.addColumn(
                colName,
                reader.bytesConverter(colNum)
            );
            break;
          case "OPERATION_CODE":
          case "SEG_TYPE":
            builder.addColumn(
                colName,
                reader.byteConverter(colNum)
            );
            break;
          case "STATUS":
            builder.addColumn(
                colName,
                reader.integerConverter(colNum)
            );
            break;
          case "ROLLBACK":
          case "CSF":
          case "CON_ID":
            builder.addColumn(
                colName,
                reader.booleanConverter(colNum)
            );
            break;
          case "TX_NAME":
          case "OPERATION":
          case "SEG_OWNER":
          case "SEG_NAME":
          case "TABLE_NAME":
          case "SEG_TYPE_NAME":
          case "TABLE_SPACE":
          case "ROW_ID":
          case "USERNAME":
          case "OS_USERNAME":
          case "MACHINE_NAME":
          case "SESSION_INFO":
          case "SQL_REDO":
          case "SQL_UNDO":
          case "RS_ID":
          case "INFO":
          case "EDITION_NAME":
          case "CLIENT_ID":
          case "SRC_CON_NAME":
            builder.addColumn(
                colName,
                reader.stringConverter(colNum)
            );
            break;
          // An unknown label is only logged and left out of the mapping, so extra columns in the
          // query do not fail open.
          default:
            log.warn("Unrecognizable column name {}", colName);
            break;
        }
      }
      eventMapping = builder.build();

      // A second, narrower mapping for corrupted rows. It keeps the raw labels, which
      // readCurrentRow relies on when it calls getInt64("RBASQN") and the like. It has no SCN
      // callback, so reading a corrupted row never moves latestScn.
      schema = RedoLogRecordSchema.getErrorSchema();
      builder = SchemaMapping.create(schema);

      for (int colNum = 1; colNum <= colCount; colNum++) {
        String colName = resultSet.getMetaData().getColumnLabel(colNum);
        switch (colName) {
          case "RBASQN":
          case "RBABLK":
          case "RBABYTE":
            builder.addColumn(
                    colName,
                    reader.longConverter(colNum)
            );
            break;
          case "INFO":
            builder.addColumn(
                    colName,
                    reader.stringConverter(colNum)
            );
            break;
        }
      }
      errorMapping = builder.build();
    }

    /**
     * Verifies that the {@link ResultSet} has the right schema that we expect
     * @param resultSet the result set to verify
     * @throws SQLException if there are SQL errors or verification errors
     */
    public void verify(ResultSet resultSet) throws SQLException {
      // Label to JDBC type code; if two columns share a label, the later one overwrites the
      // earlier.
      Map<String, Integer> columns = new HashMap<>();
      ResultSetMetaData metaData = resultSet.getMetaData();
      int colCount = metaData.getColumnCount();

      for (int colNum = 1; colNum <= colCount; colNum++) {
        columns.put(
            metaData.getColumnLabel(colNum),
            metaData.getColumnType(colNum)
        );
      }

      // Comparing from the expected Integer side makes an absent column (null) fail the check
      // instead of throwing a NullPointerException. Only these thirteen columns are checked;
      // others can have any type.
      if (!Integer.valueOf(Types.NUMERIC).equals(columns.get("SCN"))) {
        throw new DataException("Expected field SCN of type NUMERIC");
      }
      if (!Integer.valueOf(Types.VARCHAR).equals(columns.get("RS_ID"))) {
        throw new DataException("Expected field RS_ID of type VARCHAR");
      }
      if (!Integer.valueOf(Types.NUMERIC).equals(columns.get("SSN"))) {
        throw new DataException("Expected field SSN of type NUMERIC");
      }
      if (!Integer.valueOf(Types.NUMERIC).equals(columns.get("CSCN"))) {
        throw new DataException("Expected field CSCN of type NUMERIC");
      }
      if (!Integer.valueOf(Types.TIMESTAMP).equals(columns.get("TIMESTAMP"))) {
        throw new DataException("Expected field TIMESTAMP of type TIMESTAMP");
      }
      if (!Integer.valueOf(Types.VARCHAR).equals(columns.get("INFO"))) {
        throw new DataException("Expected field INFO of type VARCHAR");
      }
      if (!Integer.valueOf(Types.VARCHAR).equals(columns.get("SQL_REDO"))) {
        throw new DataException("Expected field SQL_REDO of type VARCHAR");
      }
      if (!Integer.valueOf(Types.NUMERIC).equals(columns.get("CSF"))) {
        throw new DataException("Expected field CSF of type NUMERIC");
      }
      if (!Integer.valueOf(Types.NUMERIC).equals(columns.get("OPERATION_CODE"))) {
        throw new DataException("Expected field OPERATION_CODE of type NUMERIC");
      }
      if (!Integer.valueOf(Types.VARCHAR).equals(columns.get("SEG_OWNER"))) {
        throw new DataException("Expected field SEG_OWNER of type VARCHAR");
      }
      if (!Integer.valueOf(Types.VARCHAR).equals(columns.get("SEG_NAME"))) {
        throw new DataException("Expected field SEG_NAME of type VARCHAR");
      }
      if (!Integer.valueOf(Types.VARCHAR).equals(columns.get("TABLE_NAME"))) {
        throw new DataException("Expected field TABLE_NAME of type VARCHAR");
      }
      if (!Integer.valueOf(Types.NUMERIC).equals(columns.get("STATUS"))) {
        throw new DataException("Expected field STATUS of type NUMERIC");
      }

      // The map holds JDBC type codes, so these placeholders print type numbers, not row values.
      log.trace(
          "Resultset for table {}, owner {}, scn {} passes verification",
          columns.get("TABLE_NAME"),
          columns.get("SEG_OWNER"),
          columns.get("SCN")
      );
    }

    protected Scn latestScn() {
      return latestScn.get();
    }

    /**
     * Reading through the mapping also fires the SCN callback, so latestScn reflects this row once
     * the call returns.
     */
    protected Struct extractRecord(ResultSet resultSet) throws SQLException {
      return eventMapping.nextRow(resultSet);
    }

    protected Struct extractErrorRecord(ResultSet resultSet) throws SQLException {
      return errorMapping.nextRow(resultSet);
    }

    @Override
    public List<OracleCdcSourceRecord> readCurrentRow(ResultSet resultSet) throws SQLException {
      // Only a STATUS of exactly 1343 takes the corruption path. A SQL NULL status reads as 0
      // under JDBC getInt, so it goes down the normal path.
      boolean isCorrupted = resultSet.getInt("STATUS") == 1343;

      if (isCorrupted) {
        // The offset below uses latestScn, which still holds the SCN of the last normal row, or
        // null if none has been read yet, because the error mapping does not update it.
        Struct value = extractErrorRecord(resultSet);
        log.warn("Corrupted log encountered. {}: {}, {}: {}, {}: {}.",
            "RBASQN", value.getInt64("RBASQN"),
            "RBABLK", value.getInt64("RBABLK"),
            "RBABYTE", value.getInt64("RBABYTE")
        );
        if (corruptionTopic.isPresent()) {
          log.debug("Outputting corruptions to {}.", corruptionTopic);
          // A corruption record has no key, and its value uses the error schema.
          return Arrays.asList(
                  new OracleCdcSourceRecord(
                          offsets.sourcePartition(),
                          offsets.offsetsWith(latestScn.get()),
                          corruptionTopic.get(),
                          null,
                          null,
                          null,
                          value.schema(),
                          value,
                          null,
                          null
                  )
          );
        } else {
          log.debug("{} is blank, will not output corruptions.",
                  "redo.log.corruption.topic");
          // Corrupted rows are dropped with no record when no corruption topic is set, but they
          // are still logged above.
          return Collections.emptyList();
        }
      } else {
        // The normal path reads the full event mapping, which also updates latestScn.
        Struct value = extractRecord(resultSet);
        // set key to table name to get ordering by table!
        String tableName = value.getString("TABLE_NAME");
        LogUtils.logTrace(log, value, "Redo log record");

        // Optional.get throws NoSuchElementException if no context can be built from the row,
        // which aborts readCurrentRow for this row.
        TransactionContext tc = TransactionContext.fromRedoLogRecord(value).get();
        // The transaction is recorded before the minimum is taken, so the current row's
        // transaction is counted in that minimum.
        inFlightTransactionManager.recordTransaction(tc);

        Optional<Scn> minInFlightScn = inFlightTransactionManager.getMinInFlightScn();
        // When a transaction is in flight, the offset is its minimum SCN rather than the newest
        // one. For example, if getMinInFlightScn returns 100 while latestScn is 150, the record's
        // offset is built from 100; with nothing in flight, it uses 150.
        Map<String, ?> offset = minInFlightScn.isPresent()
                ? offsets.offsetsWith(minInFlightScn.get())
                : offsets.offsetsWith(latestScn.get());
        return Arrays.asList(
                new OracleCdcSourceRecord(
                        offsets.sourcePartition(),
                        offset,
                        redoLogTopic,
                        null,
                        Schema.OPTIONAL_STRING_SCHEMA,
                        tableName,
                        value.schema(),
                        value,
                        null,
                        null
                )
        );
      }
    }
  }

  /**
   * The offset is external state: every record carries whatever setSourceOffset last stored, or
   * null if it was never called. The topic and the additional-field options are fixed at
   * construction.
   */
  public static class SnapshotRecordConverter implements RecordConverter {
    private final OracleCdcSourceTaskConfig config;
    private final DatabaseUtils databaseUtils;
    private final Map<String, ?> sourcePartition;
    private Map<String, ?> sourceOffset = null;
    private final TableSchemaSnapshot tableSchemaSnapshot;
    private final OracleCdcRecordContext context;
    private final Map<String, String> additionalFieldConfigs;
    private final Map<String, String> additionalHeadersConfigs;
    private final Map<String, String> outputOpTypeValueConfigs;
    /**
     * Package-private and filled by open, as a map of column id to definition for the snapshot
     * table.
     */
    Map<ColumnId, ColumnDefinition> columns;
    private SchemaMapping mapping;
    private final String topic;

    public SnapshotRecordConverter(
        OracleCdcSourceTaskConfig config,
        DatabaseUtils databaseUtils,
        Map<String, ?> sourcePartition,
        TableSchemaSnapshot tableSchemaSnapshot,
        OracleCdcRecordContext context,
        Map<String, String> additionalFieldConfigs,
        Map<String, String> additionalHeadersConfigs,
        Map<String, String> outputOpTypeValueConfigs,
        String topic
    ) {
      // Unlike the other arguments, config and topic are not null-checked.
      this.config = config;
      this.databaseUtils = Objects.requireNonNull(databaseUtils);
      this.sourcePartition = Objects.requireNonNull(sourcePartition);
      this.tableSchemaSnapshot = Objects.requireNonNull(tableSchemaSnapshot);
      this.context = Objects.requireNonNull(context);
      this.additionalFieldConfigs = Objects.requireNonNull(additionalFieldConfigs);
      this.additionalHeadersConfigs = Objects.requireNonNull(additionalHeadersConfigs);
      this.outputOpTypeValueConfigs = Objects.requireNonNull(outputOpTypeValueConfigs);
      this.topic = topic;
      // The context's charsets are pushed into the passed DatabaseUtils, so this mutates that
      // object for whoever else holds it.
      this.databaseUtils.setNlsCharset(context.nlsCharset());
      this.databaseUtils.setNlsNcharCharset(context.nlsNcharCharset());

      Map<String, List<String>> fieldNameToTokens = new HashMap<>();
      this.additionalFieldConfigs.values().forEach(
          v -> fieldNameToTokens.put(v, StringUtils.splitOnUnescapedDots(v))
      );
    }


    /**
     * Returns an empty string when the key is absent. The callers below check containsKey first,
     * so they never receive that default.
     */
    private String additionalFieldConfig(String key) {
      return this.additionalFieldConfigs.getOrDefault(key, "");
    }

    private String additionalHeadersConfig(String key) {
      return this.additionalHeadersConfigs.getOrDefault(key, "");
    }

    /**
     * Keys of additionalFieldConfigs are fixed option names and values are the target field names.
     * Each option present adds one string field. Both SCN options take the snapshot SCN, because a
     * snapshot row has no separate commit SCN. If two options name the same field, the later put
     * wins, in this order: table, scn, commit scn, op type, current ts.
     */
    private Struct addAdditionalFields(Struct value) {
      Map<String, String> additionalFields = new HashMap<>();
      if (additionalFieldConfigs.containsKey("output.table.name.field")) {
        additionalFields.put(
            additionalFieldConfig("output.table.name.field"),
            tableSchemaSnapshot.tableId()
                .toString()
        );
      }
      if (additionalFieldConfigs.containsKey("output.scn.field")) {
        additionalFields.put(
            additionalFieldConfig("output.scn.field"),
            tableSchemaSnapshot.scn().toString()
        );
      }
      if (additionalFieldConfigs.containsKey("output.commit.scn.field")) {
        additionalFields.put(
            additionalFieldConfig("output.commit.scn.field"),
            tableSchemaSnapshot.scn().toString()
        );
      }
      if (additionalFieldConfigs.containsKey("output.op.type.field")) {
        additionalFields.put(
            additionalFieldConfig("output.op.type.field"),
            outputOpTypeValueConfigs.get("output.op.type.read.value")
        );
      }
      if (additionalFieldConfigs.containsKey("output.current.ts.field")) {
        additionalFields.put(
            additionalFieldConfig("output.current.ts.field"),
            System.currentTimeMillis() + ""
        );
      }
      return StructUtils.addAdditionalFieldConfigs(
          value,
          additionalFields,
          context.rootOfNestedSchemaTree()
      );
    }

    /**
     * Mirrors addAdditionalFields but writes Connect headers. Every header value is a string, and
     * a separate timestamp is taken here.
     */
    private Iterable<Header> headers() {
      ConnectHeaders headers = new ConnectHeaders();
      if (additionalHeadersConfigs.containsKey("output.table.name.field")) {
        headers.add(
            additionalHeadersConfig("output.table.name.field"),
            tableSchemaSnapshot.tableId().toString(),
            Schema.STRING_SCHEMA
        );
      }
      if (additionalHeadersConfigs.containsKey("output.scn.field")) {
        headers.add(
            additionalHeadersConfig("output.scn.field"),
            tableSchemaSnapshot.scn().toString(),
            Schema.STRING_SCHEMA
        );
      }
      if (additionalHeadersConfigs.containsKey("output.commit.scn.field")) {
        headers.add(
            additionalHeadersConfig("output.commit.scn.field"),
            tableSchemaSnapshot.scn().toString(),
            Schema.STRING_SCHEMA
        );
      }
      if (additionalHeadersConfigs.containsKey("output.op.type.field")) {
        headers.add(
            additionalHeadersConfig("output.op.type.field"),
            outputOpTypeValueConfigs.get("output.op.type.read.value"),
            Schema.STRING_SCHEMA
        );
      }
      if (additionalHeadersConfigs.containsKey("output.current.ts.field")) {
        headers.add(
            additionalHeadersConfig("output.current.ts.field"),
            System.currentTimeMillis() + "",
            Schema.STRING_SCHEMA
        );
      }
      // With no header option configured, null is passed to the record instead of an empty header
      // set.
      return headers.isEmpty() ? null : headers;
    }

    /**
     * Turns an SQLException into a Connect DataException whose message may be redacted, so a bad
     * row stops the task with a Connect error.
     */
    private Struct extractRecord(SchemaMapping schemaMapping, ResultSet resultSet) {
      try {
        return schemaMapping.nextRow(resultSet);
      } catch (SQLException e) {
        log.warn(
            "SQL error mapping fields into Connect record",
            LogUtils.logOrRedactSensitiveException(e)
        );
        throw new DataException(LogUtils.logOrRedactSensitiveException(e));
      }
    }

    @Override
    public void open(ResultSet resultSet) throws SQLException {
      // Column definitions come from the result set together with the context for this table; the
      // mapping below is built from them, so the order matters.
      this.columns =
        databaseUtils.describeColumns(
          resultSet,
          context,
          tableSchemaSnapshot.tableId()
        );

      this.mapping = SchemaMapping.create(
          tableSchemaSnapshot.tableId(),
          null,
          columns,
          databaseUtils
      );

      // Only warns; the snapshot still proceeds. The loop breaks at the first over-long name, so
      // each table logs at most one warning.
      for (ColumnId column : columns.keySet()) {
        if (column.name().length() > Constants.LOGMINER_TABLE_COL_NAMES_MAX_LENGTH) {
          log.warn("Table {} contains atleast one column having name longer " +
                  "than {} characters. The connector will not capture change event " +
                  "for this table ",
                  tableSchemaSnapshot.tableId(),
                  Constants.LOGMINER_TABLE_COL_NAMES_MAX_LENGTH);
          break;
        }
      }
    }

    public void setSourceOffset(Map<String, String> sourceOffset) {
      this.sourceOffset = sourceOffset;
    }

    @Override
    public List<OracleCdcSourceRecord> readCurrentRow(ResultSet resultSet) throws SQLException {
      Struct record = extractRecord(mapping, resultSet);

      LogUtils.logTrace(log, record, "Snapshot row");
      // Set current row in context
      context.setCurrentRow(
          OpType.READ,
          context.currentTimestamp(),
          "",
          record
      );

      List<OracleCdcSourceRecord> sourceRecords = new ArrayList<>();
      // Splits the mapped row into one struct of ordinary columns and one struct per LOB column.
      SourceRecordWithLobs sourceRecordWithLobs = SourceRecordWithLobs.constructFrom(record);

      LogUtils.logTrace(log, sourceRecordWithLobs, "Snapshot regular and LOB records");
      Struct nonLobStruct = sourceRecordWithLobs.nonLobStruct();
      List<Struct> lobStructs = sourceRecordWithLobs.lobStructs();
      // With no non-LOB part, no main record is emitted, though LOB records may still be.
      if (nonLobStruct != null) {
        nonLobStruct = this.addAdditionalFields(nonLobStruct);
        OracleCdcSourceRecord sourceRecord = new OracleCdcSourceRecord(
            sourcePartition,
            sourceOffset,
            topic,
            null,
            context.primaryKeySchema(),
            context.primaryKey(),
            nonLobStruct.schema(),
            nonLobStruct,
            null,
            headers()
        );
        sourceRecords.add(sourceRecord);
      }
      // When LOB capture is off, the LOB structs are dropped and only the main record is returned.
      if (config.shouldCaptureLobObjects()) {
        for (Struct lobStruct : lobStructs) {
          // Each LOB struct is treated as holding a single field whose name is the column name.
          // That name fills the topic template along with the table name and goes into the LOB
          // record key.
          String fieldName = lobStruct.schema()
              .fields()
              .get(0)
              .name();
          Object value = lobStruct.get(fieldName);

          // Skip null or empty LOB values
          if (isNullOrEmptyByteArray(value)) {
            continue;
          }

          OracleCdcSourceRecord sourceRecord = new OracleCdcSourceRecord(
              sourcePartition,
              sourceOffset,
              StringUtils.sanitizeTopicName(
                  config.lobTopicNameTemplate()
                      .get()
                      .replaceAllToString(
                          config.columnContext(
                              context.fullQualifiedTableName(),
                              fieldName
                          )
                      )
              ),
              null,
              LobRecordSchema.keySchema(
                  context.primaryKeySchema()
              ),
              LobRecordSchema.getKey(fieldName, context),
              Schema.BYTES_SCHEMA,
              lobStruct.get(fieldName),
              null,
              null
          );
          sourceRecords.add(sourceRecord);
        }
      }
      return sourceRecords;
    }

    /**
     * True for null or an empty byte array, and false for every other object, including empty
     * strings.
     */
    private boolean isNullOrEmptyByteArray(Object value) {
      if (value == null) {
        return true;
      }
      if (value instanceof byte[]) {
        byte[] bytes = (byte[]) value;
        return bytes.length == 0;
      }
      return false;
    }
  }

  /**
   * Contract shared by both converters: call open once per result set, then readCurrentRow for
   * each row. readCurrentRow may return an empty list or several records for one row.
   */
  public interface RecordConverter {
    void open(ResultSet resultSet) throws SQLException;

    List<OracleCdcSourceRecord> readCurrentRow(ResultSet resultSet) throws SQLException;
  }
}
