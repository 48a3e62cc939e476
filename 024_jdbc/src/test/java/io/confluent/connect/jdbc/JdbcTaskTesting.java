/*
 * Shared assertions for the JDBC source jobs against an embedded PostgreSQL. sql seeds and reads
 * tables over one connection, and pollOnce drives a SourceTask through initialize, start, one poll
 * and stop with a fixed stored offset. values and lastOffset pull fields and the offset out of the
 * polled records. assertSourceReadsNewRowsAndResumes chains these: it seeds the table, polls from
 * no offset, changes the table, then polls a fresh task from the last offset.
 */
package io.confluent.connect.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;

/**
 * Test helpers of the JDBC jobs (also in this module's test-jar, for 007, 031 and 049): SQL on
 * the embedded PostgreSQL, a source task run as Connect runs it, the licence refusal.
 */
public final class JdbcTaskTesting {
  private JdbcTaskTesting() {
  }

  /**
   * Runs the statements; the rows of the last one's result, columns joined by ':'.
   */
  public static List<String> sql(EmbeddedPostgres pg, String... statements) throws Exception {
    // Statements run in order on one connection and statement, both closed on return. rows is
    // cleared before each statement, so only the last statement's rows come back, and a statement
    // with no result set leaves the list empty.
    List<String> rows = new ArrayList<>();
    try (Connection conn = pg.getPostgresDatabase().getConnection();
         Statement stmt = conn.createStatement()) {
      for (String s : statements) {
        rows.clear();
        if (stmt.execute(s)) {
          ResultSet rs = stmt.getResultSet();
          while (rs.next()) {
            List<String> row = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
              row.add(rs.getString(i));
            }
            // A SQL NULL comes back from getString as null, and String.join writes it as the text
            // null, so the row (1, NULL) becomes 1:null.
            rows.add(String.join(":", row));
          }
        }
      }
    }
    return rows;
  }

  /**
   * Starts the task with the settings and the offset Connect stored, polls once, stops it.
   */
  public static List<SourceRecord> pollOnce(SourceTask task, Map<String, String> props,
                                            Map<String, Object> storedOffset) throws Exception {
    // The context hands the task the same props it is started with, plus an offset reader that
    // returns storedOffset for any partition asked; null means nothing is stored yet.
    task.initialize(new SourceTaskContext() {
      @Override
      public Map<String, String> configs() {
        return props;
      }

      @Override
      public OffsetStorageReader offsetStorageReader() {
        return new OffsetStorageReader() {
          @Override
          public <T> Map<String, Object> offset(Map<String, T> partition) {
            return storedOffset;
          }

          @Override
          public <T> Map<Map<String, T>, Map<String, Object>> offsets(
              Collection<Map<String, T>> partitions) {
            // Only single-partition lookups are served, so a task that asks for several partitions
            // at once fails here.
            throw new UnsupportedOperationException();
          }
        };
      }
    });
    task.start(props);
    // stop runs even when poll throws, so the task is always stopped before the exception reaches
    // the test.
    try {
      return task.poll();
    } finally {
      task.stop();
    }
  }

  public static List<Object> values(List<SourceRecord> records, String field) {
    // Each record's value must be a Struct that has the field; the result keeps the records' poll
    // order.
    return records.stream().map(r -> ((Struct) r.value()).get(field))
        .collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> lastOffset(List<SourceRecord> records) {
    // Needs at least one record. The last record's offset is what the resume step hands to the
    // next task.
    return (Map<String, Object>) records.get(records.size() - 1).sourceOffset();
  }

  /**
   * The source job in incrementing and in timestamp mode, table {@code readings}: the connector,
   * started with the settings {@code toJdbc} derives from the user's (as the vendor connector
   * hands them to its JDBC parent once the licence is valid), gives the task the table; the task
   * reads the rows, and a task started from the stored offset reads only the row added (or moved
   * on in time) since.
   */
  public static void assertSourceReadsNewRowsAndResumes(
      EmbeddedPostgres pg, Map<String, String> settings,
      Function<Map<String, String>, Map<String, String>> toJdbc,
      Class<? extends SourceTask> taskClass, String topicPrefix) throws Exception {
    // IF NOT EXISTS lets repeated calls share the table in one database; each mode below empties
    // and reseeds it.
    sql(pg, "CREATE TABLE IF NOT EXISTS readings (id BIGINT PRIMARY KEY, name TEXT, "
        + "at TIMESTAMP NOT NULL)");
    for (String mode : List.of("incrementing", "timestamp")) {
      sql(pg, "DELETE FROM readings", "INSERT INTO readings VALUES "
          + "(1, 'a', '2024-01-01 10:00:00'), (2, 'b', '2024-01-01 11:00:00')");
      Map<String, String> props = new HashMap<>(settings);
      props.put("mode", mode);
      props.put("incrementing.column.name", "id");
      props.put("timestamp.column.name", "at");
      props.put("table.whitelist", "readings");
      props.put("topic.prefix", topicPrefix);
      props.put("poll.interval.ms", "0");
      // The anonymous subclass makes the connector hand out the task class under test.
      JdbcSourceConnector connector = new JdbcSourceConnector() {
        @Override
        public Class<? extends Task> taskClass() {
          return taskClass;
        }
      };
      // toJdbc turns the user's settings into what the JDBC connector takes. taskConfigs(1) asks
      // for one task, which gets the whitelisted table.
      connector.start(toJdbc.apply(props));
      Map<String, String> taskProps = connector.taskConfigs(1).get(0);

      List<SourceRecord> records =
          pollOnce(taskClass.getDeclaredConstructor().newInstance(), taskProps, null);
      assertEquals(mode, List.of("a", "b"), values(records, "name"));
      assertEquals(topicPrefix + "readings", records.get(0).topic());
      assertEquals(new java.util.Date(1704103200000L), values(records, "at").get(0));
      if (mode.equals("incrementing")) {
        // In incrementing mode the offset holds the highest id read, which is 2 after rows 1 and
        // 2.
        assertEquals(Map.of("incrementing", 2L), lastOffset(records));
      }

      // The new incrementing row has an older timestamp than both seeded rows, so only its id can
      // make it new. In timestamp mode, row 1's time moves past the stored offset without any new
      // id.
      sql(pg, mode.equals("incrementing")
          ? "INSERT INTO readings VALUES (3, 'c', '2020-01-01 00:00:00')"
          : "UPDATE readings SET at = '2024-01-02 00:00:00' WHERE id = 1");
      // A fresh instance can resume only from the stored offset, so nothing held in memory from
      // the first poll can help it.
      records = pollOnce(taskClass.getDeclaredConstructor().newInstance(), taskProps,
          lastOffset(records));
      assertEquals(mode, List.of(mode.equals("incrementing") ? "c" : "a"),
          values(records, "name"));
    }
  }

  /**
   * Each start stops with the licence refusal.
   */
  public static void assertLicenceRefused(Runnable... starts) {
    for (Runnable start : starts) {
      ConnectException e = assertThrows(ConnectException.class, start::run);
      // The check looks for the lower-case word license in the message, and the message is also
      // the failure text.
      assertTrue(e.getMessage(), e.getMessage().contains("license"));
    }
  }
}
