/*
 * Groups each call's records by destination table, keeps one buffer per table, and writes them all
 * on one connection with auto-commit off, committing once after every buffer has flushed. Each
 * buffer remembers the schema pair of its current run of records. A new pair flushes what is
 * buffered, closes the old statements and prepares new ones, creating or altering the table first
 * when the settings allow. A flush splits records into consecutive write and delete batches so
 * their order holds. Any SQL or runtime failure rolls back the whole call, closes every statement
 * and rethrows that error.
 */
package io.confluent.connect.jdbc.sink;

import io.confluent.connect.jdbc.dialect.DatabaseDialect;
import io.confluent.connect.jdbc.sink.metadata.FieldsMetadata;
import io.confluent.connect.jdbc.sink.metadata.SchemaPair;
import io.confluent.connect.jdbc.sink.metadata.SinkRecordField;
import io.confluent.connect.jdbc.util.ColumnId;
import io.confluent.connect.jdbc.util.TableDefinition;
import io.confluent.connect.jdbc.util.TableId;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Writes records into the tables named by {@code table.name.format}, in batches of
 * {@code batch.size}, in one transaction per call. A table that is missing is created
 * ({@code auto.create}); fields the table lacks are added ({@code auto.evolve}); otherwise such a
 * record is refused.
 */
public class JdbcDbWriter {
  private final JdbcSinkConfig config;
  private final DatabaseDialect dialect;

  public JdbcDbWriter(JdbcSinkConfig config, DatabaseDialect dialect) {
    this.config = config;
    this.dialect = dialect;
  }

  public void write(Collection<SinkRecord> records) throws SQLException {
    Connection conn = dialect.getConnection();
    conn.setAutoCommit(false);
    // Insertion order keeps the buffers, and so the flushes, in the order their tables first
    // appear in the call.
    Map<TableId, BufferedRecords> buffers = new LinkedHashMap<>();
    try {
      for (SinkRecord record : records) {
        // Every ${topic} is replaced, so with format "kafka_${topic}" a record of topic "orders"
        // goes to the table parsed from "kafka_orders".
        TableId table = dialect.parseTableIdentifier(
            config.tableNameFormat.replace("${topic}", record.topic()));
        // All buffers share this connection, so their statements join one transaction; add may
        // already execute a batch when the buffer fills.
        buffers.computeIfAbsent(table, t -> new BufferedRecords(t, conn)).add(record);
      }
      // Flush must come before close, because close drops the statements the flush executes.
      for (BufferedRecords buffer : buffers.values()) {
        buffer.flush();
        buffer.close();
      }
      conn.commit();
    } catch (SQLException | RuntimeException e) {
      try {
        // After a failure nothing from this call stays written, even batches that already ran for
        // other tables.
        conn.rollback();
      } catch (SQLException ignored) {
        // the first failure is the one reported
      }
      for (BufferedRecords buffer : buffers.values()) {
        buffer.close();
      }
      // The error is rethrown unchanged, so the caller can tell an SQLException from a runtime
      // failure.
      throw e;
    }
  }

  /**
   * The records of one table not yet written, and the statements for their schemas.
   */
  private class BufferedRecords {
    private final TableId table;
    private final Connection conn;
    private final List<SinkRecord> records = new ArrayList<>();
    /**
     * Null until the first prepare; afterwards the pair the current statements were prepared for.
     */
    private SchemaPair schemas;
    /**
     * Stays null when the pair has no value schema, as when only tombstones have been seen.
     */
    private PreparedStatement writeStatement;
    private DatabaseDialect.StatementBinder writeBinder;
    private PreparedStatement deleteStatement;
    private DatabaseDialect.StatementBinder deleteBinder;

    BufferedRecords(TableId table, Connection conn) {
      this.table = table;
      this.conn = conn;
    }

    void add(SinkRecord record) throws SQLException {
      boolean tombstone = record.value() == null;
      // With deletes off, tombstones are dropped without a trace.
      if (tombstone && !config.deleteEnabled) {
        return;
      }
      // A tombstone has no value schema, so it borrows the current one; writes, a delete, then
      // more writes of schema S keep pair (key, S) and need no re-prepare. A tombstone arriving
      // first gives pair (key, null).
      SchemaPair pair = new SchemaPair(record.keySchema(),
          tombstone && schemas != null ? schemas.valueSchema : record.valueSchema());
      // The first record always mismatches, since schemas is still null.
      if (!pair.equals(schemas)) {
        flush();
        close();
        prepare(pair);
      }
      records.add(record);
      // With batch.size 3000 the 3000th buffered record triggers a flush; the statements stay
      // prepared for the next records.
      if (records.size() >= config.batchSize) {
        flush();
      }
    }

    private void prepare(SchemaPair pair) throws SQLException {
      schemas = pair;
      FieldsMetadata fields = FieldsMetadata.extract(table.tableName(), config.pkMode,
          config.pkFields, config.fieldsWhitelist, pair);
      List<ColumnId> keys = columns(fields.keyFieldNames);
      // Without a value schema no table is checked and no write statement exists; only deletes can
      // run.
      if (pair.valueSchema != null) {
        TableDefinition definition = ensureTable(fields);
        List<ColumnId> nonKeys = columns(fields.nonKeyFieldNames);
        String sql;
        switch (config.insertMode) {
          case UPSERT:
            sql = dialect.buildUpsertQueryStatement(table, keys, nonKeys, definition);
            break;
          case UPDATE:
            sql = dialect.buildUpdateStatement(table, keys, nonKeys, definition);
            break;
          // INSERT and any other mode fall through to a plain insert.
          default:
            sql = dialect.buildInsertStatement(table, keys, nonKeys, definition);
        }
        writeStatement = dialect.createPreparedStatement(conn, sql);
        writeBinder = dialect.statementBinder(writeStatement, config.pkMode, pair, fields,
            definition, config.insertMode);
      }
      if (config.deleteEnabled) {
        // Deletes bind the record key, so any other key mode is refused.
        if (config.pkMode != JdbcSinkConfig.PrimaryKeyMode.RECORD_KEY) {
          throw new ConnectException("delete.enabled needs pk.mode record_key");
        }
        // Key-only metadata makes the delete binder bind just the key columns.
        FieldsMetadata keyFields = FieldsMetadata.extract(table.tableName(), config.pkMode,
            config.pkFields, config.fieldsWhitelist, new SchemaPair(pair.keySchema, null));
        deleteStatement = dialect.createPreparedStatement(conn,
            dialect.buildDeleteStatement(table, keys));
        deleteBinder = dialect.statementBinder(deleteStatement, config.pkMode,
            new SchemaPair(pair.keySchema, null), keyFields, JdbcSinkConfig.InsertMode.INSERT);
      }
    }

    private List<ColumnId> columns(Collection<String> names) {
      // Column order follows the name sets, keys and values in schema order.
      return names.stream().map(n -> new ColumnId(table, n)).collect(Collectors.toList());
    }

    /**
     * Creates the table or adds the missing columns, as the settings allow.
     */
    private TableDefinition ensureTable(FieldsMetadata fields) throws SQLException {
      // A null definition means the table does not exist.
      TableDefinition definition = dialect.describeTable(conn, table);
      if (definition == null) {
        if (!config.autoCreate) {
          throw new ConnectException("Table " + table + " is missing and auto.create is off");
        }
        dialect.applyDdlStatements(conn, List.of(
            dialect.buildCreateTableStatement(table, fields.allFields.values())));
        // Described again so the returned definition shows the table as the database created it.
        return dialect.describeTable(conn, table);
      }
      TableDefinition existing = definition;
      // Fields with no column of the same name in the table; table columns the record lacks are
      // left alone.
      List<SinkRecordField> missing = fields.allFields.values().stream()
          .filter(f -> existing.definitionForColumn(f.name()) == null)
          .collect(Collectors.toList());
      if (missing.isEmpty()) {
        return definition;
      }
      if (!config.autoEvolve) {
        throw new ConnectException("Table " + table + " has no column for the field(s) "
            + missing.stream().map(SinkRecordField::name).collect(Collectors.toList())
            + " and auto.evolve is off");
      }
      // Only the missing columns are added, then the table is described again.
      dialect.applyDdlStatements(conn, dialect.buildAlterTable(table, missing));
      return dialect.describeTable(conn, table);
    }

    /**
     * Example: records W1, W2, D1, W3 run as batch W1 W2, then D1, then W3, so a delete never
     * overtakes an earlier write.
     */
    void flush() throws SQLException {
      boolean deletes = false;
      for (SinkRecord record : records) {
        boolean tombstone = record.value() == null;
        if (tombstone != deletes) {
          // When the first record is a tombstone this executes the still-empty write batch first.
          executeBatch(deletes);
          deletes = tombstone;
        }
        (tombstone ? deleteBinder : writeBinder).bindRecord(record);
        (tombstone ? deleteStatement : writeStatement).addBatch();
      }
      executeBatch(deletes);
      // Cleared only after every batch ran; if one throws, the records stay buffered.
      records.clear();
    }

    private void executeBatch(boolean deletes) throws SQLException {
      PreparedStatement statement = deletes ? deleteStatement : writeStatement;
      // A buffer that never prepared a statement of this kind has nothing to execute.
      if (statement != null) {
        statement.executeBatch();
      }
    }

    void close() throws SQLException {
      for (PreparedStatement statement : new PreparedStatement[] {writeStatement, deleteStatement}) {
        if (statement != null) {
          statement.close();
        }
      }
      // Nulling makes a second close harmless, as when write closes a buffer and a later failure
      // closes it again.
      writeStatement = null;
      deleteStatement = null;
    }
  }
}
