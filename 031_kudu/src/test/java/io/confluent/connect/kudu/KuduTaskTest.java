/*
 * Runs the Kudu source and sink tasks against an embedded PostgreSQL reached through the
 * jdbc:impala: driver, with the Kudu dialect writing the SQL. The database starts once for the
 * class and closes after all tests. settings() points the impala.* and kudu.database keys at that
 * server's port and its postgres user and database, and each test adds only the keys its connector
 * or task needs.
 */
package io.confluent.connect.kudu;

import static io.confluent.connect.jdbc.JdbcTaskTesting.assertLicenceRefused;
import static io.confluent.connect.jdbc.JdbcTaskTesting.assertSourceReadsNewRowsAndResumes;
import static io.confluent.connect.jdbc.JdbcTaskTesting.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTaskContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Kudu source and sink tasks, started with the settings their connectors hand them, against
 * PostgreSQL (embedded, 127.0.0.1) through the jdbc:impala: stand-in driver. The Kudu dialect
 * writes the Impala SQL.
 */
public class KuduTaskTest {
  private static EmbeddedPostgres pg;

  @BeforeClass
  public static void startDatabase() throws Exception {
    pg = EmbeddedPostgres.builder().start();
  }

  @AfterClass
  public static void stopDatabase() throws Exception {
    pg.close();
  }

  private static Map<String, String> settings() {
    Map<String, String> props = new HashMap<>();
    props.put("impala.server", "127.0.0.1");
    props.put("impala.port", String.valueOf(pg.getPort()));
    props.put("kudu.database", "postgres");
    props.put("impala.ldap.user", "postgres");
    props.put("impala.ldap.password", "postgres");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return props;
  }

  @Test
  public void connectorsRefuseWithoutLicence() {
    Map<String, String> source = settings();
    // mode and topic.prefix let the source settings pass config parsing, so the refusal comes from
    // the license check and not from a missing setting.
    source.put("mode", "bulk");
    source.put("topic.prefix", "kudu-");
    assertLicenceRefused(() -> new KuduSourceConnector().start(source),
        () -> new KuduSinkConnector().start(settings()));
  }

  @Test
  public void sinkTaskCreatesTheTableUpsertsByKeyAndRejectsAnUnknownField() throws Exception {
    Map<String, String> props = settings();
    props.put("topics", "metrics");
    props.put("auto.create", "true");
    props.put("insert.mode", "upsert");
    // The key is the id field of the record value, so upsert mode writes through the dialect's
    // UPSERT INTO keyed on id.
    props.put("pk.mode", "record_value");
    props.put("pk.fields", "id");
    KuduSinkTask task = new KuduSinkTask();
    task.initialize(mock(SinkTaskContext.class));
    task.start(props);

    Schema schema = SchemaBuilder.struct().field("id", Schema.INT64_SCHEMA)
        .field("name", Schema.STRING_SCHEMA).field("at", Timestamp.SCHEMA).build();
    List<SinkRecord> records = new ArrayList<>();
    String[] names = {"a", "b", "c", "b2"};
    // Id 2 appears twice, so the fourth record (name b2) overwrites row 2. Three rows remain: row
    // 2 carries the fourth record's time, base plus 3 seconds, and row 3 carries base plus 2.
    long[] ids = {1, 2, 3, 2};
    for (int i = 0; i < names.length; i++) {
      Struct value = new Struct(schema).put("id", ids[i]).put("name", names[i])
          .put("at", new java.util.Date(1704103200000L + i * 1000L));
      records.add(new SinkRecord("metrics", 0, null, null, schema, value, i));
    }
    task.put(records);
    assertEquals(List.of("1:a:2024-01-01 10:00:00", "2:b2:2024-01-01 10:00:03",
        "3:c:2024-01-01 10:00:02"), sql(pg, "SELECT id, name, at FROM metrics ORDER BY id"));

    Schema wider = SchemaBuilder.struct().field("id", Schema.INT64_SCHEMA)
        .field("colour", Schema.STRING_SCHEMA).build();
    SinkRecord unknown = new SinkRecord("metrics", 0, null, null, wider,
        new Struct(wider).put("id", 4L).put("colour", "red"), 4);
    // auto.evolve is not set, so no ALTER TABLE is issued. A field the table lacks is rejected,
    // and the error names that column.
    ConnectException e = assertThrows(ConnectException.class, () -> task.put(List.of(unknown)));
    assertTrue(e.getMessage(), e.getMessage().contains("colour"));
    task.stop();
  }

  @Test
  public void sourceTaskReadsNewRowsAndResumesFromTheStoredOffset() throws Exception {
    // The shared helper drives the source task. The lambda translates the Kudu settings into the
    // JDBC source config, and kudu- is passed as the topic prefix.
    assertSourceReadsNewRowsAndResumes(pg, settings(),
        props -> new KuduSourceConnectorConfig(props).translateToJdbcConfig(),
        KuduSourceTask.class, "kudu-");
  }
}
