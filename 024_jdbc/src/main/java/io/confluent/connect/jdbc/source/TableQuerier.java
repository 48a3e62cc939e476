/*
 * TableQuerier keeps the state of one table between polls: the offset, loaded from the stored map
 * and moved forward row by row inside poll. Each call to poll builds the query, binds the offset,
 * the database's current time minus the delay and the last incremented value, derives the Connect
 * schema from the result-set metadata anew, converts each row through per-column converters, and
 * gives each record the offset reached at that row. The connection belongs to the caller; the
 * offset is only updated while rows are read.
 */
package io.confluent.connect.jdbc.source;

import io.confluent.connect.jdbc.dialect.DatabaseDialect;
import io.confluent.connect.jdbc.dialect.DatabaseDialect.ColumnConverter;
import io.confluent.connect.jdbc.util.ColumnDefinition;
import io.confluent.connect.jdbc.util.ColumnId;
import io.confluent.connect.jdbc.util.ExpressionBuilder;
import io.confluent.connect.jdbc.util.TableId;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Polls one table: {@code SELECT * FROM table}, narrowed by the mode's criteria, each row a
 * record of the table's topic. Bulk reads the whole table; the other modes read up to
 * {@code batch.max.rows} rows after the stored offset (timestamp mode more, while they share the
 * last timestamp) and move it on row by row.
 */
public class TableQuerier {
  private final DatabaseDialect dialect;
  private final TableId table;
  private final String topic;
  private final TimestampIncrementingCriteria criteria;
  private final long timestampDelayMs;
  private final int maxRows;
  private final TimeZone timeZone;
  /**
   * There is one singleton map, keyed "table", and every record of this table shares it as its
   * source partition.
   */
  private final Map<String, String> partition;
  /**
   * Updated as rows are read, so the next poll starts after the last row returned.
   */
  private TimestampIncrementingOffset offset;
  long nextPollAt;

  public TableQuerier(DatabaseDialect dialect, TableId table, String topic,
                      TimestampIncrementingCriteria criteria, Map<String, Object> storedOffset,
                      long timestampDelayMs, int maxRows, TimeZone timeZone) {
    this.dialect = dialect;
    this.table = table;
    this.topic = topic;
    this.criteria = criteria;
    this.timestampDelayMs = timestampDelayMs;
    this.maxRows = maxRows;
    this.timeZone = timeZone;
    this.partition = Collections.singletonMap("table", table.toString());
    this.offset = TimestampIncrementingOffset.fromMap(storedOffset);
  }

  public Map<String, String> partition() {
    return partition;
  }

  boolean isBulk() {
    return criteria == null;
  }

  /**
   * Runs the query once and turns the rows into records.
   */
  public List<SourceRecord> poll(Connection conn) throws SQLException {
    ExpressionBuilder builder = dialect.expressionBuilder();
    builder.append("SELECT * FROM ").appendTableName(table);
    if (criteria != null) {
      criteria.whereClause(builder);
    }
    List<SourceRecord> records = new ArrayList<>();
    // A max-rows value of 0 means no limit in JDBC, so a timestamp-only query returns every
    // matching row and the loop below decides where the batch ends.
    try (PreparedStatement stmt = dialect.createPreparedStatement(conn, builder.toString())) {
      if (criteria != null) {
        // A timestamp-only query asks for timestamps after the stored one, so rows sharing the
        // last timestamp of a batch would never be read: that mode ends a full batch only where
        // the timestamp changes.
        stmt.setMaxRows(criteria.hasIncrementingColumn() ? maxRows : 0);
        // The parameters are read from the offset as it stands now, before any row of this poll
        // moves it.
        criteria.setQueryParameters(stmt, values(conn));
      }
      try (ResultSet rs = stmt.executeQuery()) {
        Map<ColumnId, ColumnDefinition> columns = dialect.describeColumns(rs.getMetaData());
        SchemaBuilder schemaBuilder = SchemaBuilder.struct().name(table.tableName());
        List<String> fieldNames = new ArrayList<>();
        for (ColumnDefinition defn : columns.values()) {
          // addFieldToSchema may return null for a column, and such a column is left out of the
          // record below.
          fieldNames.add(dialect.addFieldToSchema(defn, schemaBuilder));
        }
        Schema schema = schemaBuilder.build();
        Map<String, ColumnConverter> converters = new LinkedHashMap<>();
        int col = 0;
        for (ColumnDefinition defn : columns.values()) {
          // col is incremented before the mapping is built, so the first column gets index 1, as
          // JDBC's 1-based column indices need.
          String name = fieldNames.get(col++);
          if (name != null) {
            converters.put(name, dialect.createColumnConverter(
                new ColumnMapping(defn, col, schema.field(name))));
          }
        }
        while (rs.next()) {
          Struct row = new Struct(schema);
          for (Map.Entry<String, ColumnConverter> e : converters.entrySet()) {
            try {
              row.put(e.getKey(), e.getValue().convert(rs));
            } catch (IOException ex) {
              throw new ConnectException("Failed to read column " + e.getKey(), ex);
            }
          }
          Map<String, Object> rowOffset = Collections.emptyMap();
          if (criteria != null) {
            TimestampIncrementingOffset next = criteria.extractValues(row, offset);
            // Example with maxRows 2 and timestamps 10, 10, 10, 11: rows one to three are kept,
            // because the third shares the last timestamp, and the fourth ends the batch with the
            // offset left at the third. With an incrementing column the statement already caps the
            // rows at maxRows, so this check can only end a timestamp-only batch.
            if (records.size() >= maxRows
                && !next.timestampOffset().equals(offset.timestampOffset())) {
              break;
            }
            // The offset moves before the record is built, so each record carries the offset of
            // its own row, and a row that breaks the loop moves nothing.
            offset = next;
            rowOffset = offset.toMap();
          }
          // In bulk mode the offset is the empty map, so nothing is stored to resume from.
          records.add(new SourceRecord(partition, rowOffset, topic, schema, row));
        }
      }
    }
    return records;
  }

  private TimestampIncrementingCriteria.CriteriaValues values(Connection conn) {
    return new TimestampIncrementingCriteria.CriteriaValues() {
      @Override
      public Timestamp beginTimetampValue() {
        return offset.timestampOffset();
      }

      @Override
      public Timestamp endTimetampValue() throws SQLException {
        // The end bound uses the database's clock read in the configured zone, not the local
        // clock: with a delay of 5000 and a database time t, only rows up to t − 5000 ms qualify.
        long now = dialect.currentTimeOnDB(conn, Calendar.getInstance(timeZone)).getTime();
        return new Timestamp(now - timestampDelayMs);
      }

      @Override
      public Long lastIncrementedValue() {
        return offset.incrementingOffset();
      }
    };
  }
}
