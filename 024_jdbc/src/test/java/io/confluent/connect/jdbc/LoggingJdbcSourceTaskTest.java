/*
 * Runs the logging JDBC source against one embedded PostgreSQL that is started before the class
 * and closed after it, using the shared helpers for SQL, single polls and value extraction. The
 * tests cover resuming from a stored offset, bulk reads of a whitelisted table through the
 * connector's task settings, and a timestamp batch that has to go past batch.max.rows.
 */
package io.confluent.connect.jdbc;

import static io.confluent.connect.jdbc.JdbcTaskTesting.assertSourceReadsNewRowsAndResumes;
import static io.confluent.connect.jdbc.JdbcTaskTesting.lastOffset;
import static io.confluent.connect.jdbc.JdbcTaskTesting.pollOnce;
import static io.confluent.connect.jdbc.JdbcTaskTesting.sql;
import static io.confluent.connect.jdbc.JdbcTaskTesting.values;
import static org.junit.Assert.assertEquals;

import io.confluent.connect.jdbc.source.LoggingJdbcSourceTask;
import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.function.Function;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The logging JDBC source against PostgreSQL (embedded, on 127.0.0.1).
 */
public class LoggingJdbcSourceTaskTest {
  private static EmbeddedPostgres pg;

  @BeforeClass
  public static void startDatabase() throws Exception {
    // Every test uses this one database, so tables a test creates remain for the later ones and
    // each test uses table names of its own.
    pg = EmbeddedPostgres.builder().start();
  }

  @AfterClass
  public static void stopDatabase() throws Exception {
    pg.close();
  }

  private static Map<String, String> settings() {
    Map<String, String> props = new HashMap<>();
    // Only the URL goes here; each test adds the mode, tables and topic prefix it needs.
    props.put("connection.url", pg.getJdbcUrl("postgres", "postgres"));
    return props;
  }

  @Test
  public void readsNewRowsAndResumesFromTheStoredOffset() throws Exception {
    assertSourceReadsNewRowsAndResumes(pg, settings(), Function.identity(),
        LoggingJdbcSourceTask.class, "pg-");
  }

  @Test
  public void bulkModeReadsTheWholeWhitelistedTable() throws Exception {
    // "other" exists so that the whitelist has something to exclude, and the NULL amount checks
    // that a null column value comes through as null.
    sql(pg, "CREATE TABLE orders (id SERIAL PRIMARY KEY, amount NUMERIC(10,2))",
        "CREATE TABLE other (id INT)",
        "INSERT INTO orders (amount) VALUES (1.50), (NULL)");
    Map<String, String> props = settings();
    props.put("mode", "bulk");
    props.put("table.whitelist", "orders");
    props.put("topic.prefix", "pg-");
    LoggingJdbcSourceConnector connector = new LoggingJdbcSourceConnector();
    connector.start(props);
    // Two tasks are asked for, but with one table only one configuration is returned, and it names
    // the table schema-qualified as "public.orders".
    List<Map<String, String>> taskConfigs = connector.taskConfigs(2);
    assertEquals(1, taskConfigs.size());
    assertEquals("public.orders", taskConfigs.get(0).get("tables"));

    List<SourceRecord> records = pollOnce(new LoggingJdbcSourceTask(), taskConfigs.get(0), null);
    assertEquals(Arrays.asList(new BigDecimal("1.50"), null), values(records, "amount"));
    // Bulk records carry an empty source offset.
    assertEquals(Map.of(), records.get(0).sourceOffset());
  }

  @Test
  public void timestampModeReadsTheRowsSharingTheLastTimestampOfAFullBatch() throws Exception {
    // Three rows share the first timestamp and the batch size is 2, so a batch cut at two rows
    // would leave row 3 behind.
    sql(pg, "CREATE TABLE events (id INT, at TIMESTAMP NOT NULL)",
        "INSERT INTO events VALUES (1, '2024-01-01 10:00:00'), (2, '2024-01-01 10:00:00'), "
            + "(3, '2024-01-01 10:00:00'), (4, '2024-01-01 11:00:00')");
    Map<String, String> props = settings();
    props.put("mode", "timestamp");
    props.put("timestamp.column.name", "at");
    props.put("batch.max.rows", "2");
    props.put("table.whitelist", "events");
    props.put("topic.prefix", "pg-");
    LoggingJdbcSourceConnector connector = new LoggingJdbcSourceConnector();
    connector.start(props);
    Map<String, String> taskProps = connector.taskConfigs(1).get(0);

    List<SourceRecord> first = pollOnce(new LoggingJdbcSourceTask(), taskProps, null);
    // All three rows come in the first poll despite the batch size of 2; they are compared as a
    // set, so their order is not checked.
    assertEquals(Set.of(1, 2, 3), Set.copyOf(values(first, "id")));
    // A new task started from the last offset of the first poll reads only the row with the later
    // timestamp.
    List<SourceRecord> next = pollOnce(new LoggingJdbcSourceTask(), taskProps, lastOffset(first));
    assertEquals(List.of(4), values(next, "id"));
  }
}
