/*
 * Starts one embedded PostgreSQL for the whole class and runs the Teradata connectors and tasks
 * against it. settings() builds the shared connection properties, and each test extends them. The
 * tasks are started with the JDBC configuration that the Teradata config classes derive from those
 * properties.
 */
package io.confluent.connect.teradata;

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
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTaskContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Teradata source and sink tasks, started with the settings their connectors derive, against
 * PostgreSQL (embedded, 127.0.0.1) through the jdbc:teradata: stand-in driver. The Teradata
 * dialect writes the SQL; it has no upsert.
 */
public class TeradataTaskTest {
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
    // The URL embeds the port pg was started on, so settings() works only after startDatabase has
    // run.
    props.put("teradata.url", "jdbc:teradata://127.0.0.1/DBS_PORT=" + pg.getPort() + ",");
    props.put("teradata.database", "postgres");
    props.put("teradata.username", "postgres");
    props.put("teradata.password", "postgres");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return props;
  }

  @Test
  public void connectorsRefuseWithoutLicence() {
    Map<String, String> source = settings();
    // The source gets mode bulk and prefix td-, the sink only the base settings, and the shared
    // helper expects both starts to be refused.
    source.put("mode", "bulk");
    source.put("topic.prefix", "td-");
    assertLicenceRefused(() -> new TeradataSourceConnector().start(source),
        () -> new TeradataSinkConnector().start(settings()));
  }

  @Test
  public void sourceTaskReadsNewRowsAndResumesFromTheStoredOffset() throws Exception {
    // The task is fed the configuration that TeradataSourceConnectorConfig derives from the base
    // settings, and the helper is given the td- prefix.
    assertSourceReadsNewRowsAndResumes(pg, settings(),
        props -> new TeradataSourceConnectorConfig(props).getJdbcConfiguration(),
        TeradataSourceTask.class, "td-");
  }

  @Test
  public void sinkTaskCreatesTheTableWritesAndRejectsAnUnknownField() throws Exception {
    Map<String, String> props = settings();
    props.put("topics", "orders");
    props.put("auto.create", "true");
    // auto.create builds the orders table from the first batch's schema. Its primary key is id,
    // taken from the record value.
    props.put("pk.mode", "record_value");
    props.put("pk.fields", "id");
    TeradataSinkTask task = new TeradataSinkTask();
    // The task is initialised with a mocked context before start, as Connect does before starting
    // a sink task.
    task.initialize(mock(SinkTaskContext.class));
    task.start(new TeradataSinkConnectorConfig(props).getJdbcConfiguration());

    Schema schema = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA)
        .field("item", Schema.OPTIONAL_STRING_SCHEMA).field("qty", Schema.INT64_SCHEMA).build();
    List<SinkRecord> records = new ArrayList<>();
    for (int i = 1; i <= 3; i++) {
      // Row 2 leaves the optional item null, to check that a null reaches the column. qty is 10 *
      // i, so 10, 20 and 30.
      Struct value = new Struct(schema).put("id", i).put("item", i == 2 ? null : "item" + i)
          .put("qty", 10L * i);
      records.add(new SinkRecord("orders", 0, null, null, schema, value, i));
    }
    task.put(records);
    assertEquals(List.of("1:item1:10", "2:null:20", "3:item3:30"),
        sql(pg, "SELECT id, item, qty FROM orders ORDER BY id"));

    Schema wider = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA)
        .field("colour", Schema.STRING_SCHEMA).build();
    // The wider schema adds colour, a field the orders table lacks. auto.evolve is not set, so put
    // must fail with a ConnectException naming colour.
    SinkRecord unknown = new SinkRecord("orders", 0, null, null, wider,
        new Struct(wider).put("id", 4).put("colour", "red"), 4);
    ConnectException e = assertThrows(ConnectException.class, () -> task.put(List.of(unknown)));
    assertTrue(e.getMessage(), e.getMessage().contains("colour"));
    task.stop();
  }
}
