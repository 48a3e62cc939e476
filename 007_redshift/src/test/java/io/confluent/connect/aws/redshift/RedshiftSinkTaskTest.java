/*
 * Runs the Redshift sink against one embedded PostgreSQL, started before all tests and closed
 * after them; settings() points the connector's host, port and credentials at it. One test checks
 * that the connector refuses to start without a licence. One checks that validation flags a topic
 * that has no table when auto-creation is off. The last starts a task, lets it create the table,
 * writes three records and reads them back. It then expects a failure for a record with a column
 * the table lacks.
 */
package io.confluent.connect.aws.redshift;

import static io.confluent.connect.jdbc.JdbcTaskTesting.assertLicenceRefused;
import static io.confluent.connect.jdbc.JdbcTaskTesting.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import io.confluent.connect.aws.redshift.validation.RedshiftConfigValidation;
import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.kafka.common.config.ConfigValue;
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
 * The Redshift sink against PostgreSQL (embedded, 127.0.0.1) through the jdbc:redshift: stand-in
 * driver: the connector's validation, the licence refusal, and the task as the connector hands
 * it the settings.
 */
public class RedshiftSinkTaskTest {
  /**
   * Shared by every test. settings() reads its port, so settings() only works after startDatabase
   * has run.
   */
  private static EmbeddedPostgres pg;

  @BeforeClass
  public static void startDatabase() throws Exception {
    pg = EmbeddedPostgres.builder().start();
  }

  @AfterClass
  public static void stopDatabase() throws Exception {
    pg.close();
  }

  /**
   * Builds a new mutable map on each call, so a test can replace topics or add keys without
   * changing what another test sees.
   */
  private static Map<String, String> settings() {
    Map<String, String> props = new HashMap<>();
    props.put("aws.redshift.domain", "127.0.0.1");
    props.put("aws.redshift.port", String.valueOf(pg.getPort()));
    props.put("aws.redshift.database", "postgres");
    props.put("aws.redshift.user", "postgres");
    props.put("aws.redshift.password", "postgres");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    props.put("topics", "orders");
    return props;
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    assertLicenceRefused(() -> new RedshiftSinkConnector().start(settings()));
  }

  @Test
  public void validationReportsMissingTablesWithoutAutoCreate() {
    Map<String, String> props = settings();
    // No table named absent exists and auto.create is not set. Validation should therefore attach
    // exactly one error to table.name.format: the template filled with the topic name.
    props.put("topics", "absent");
    ConfigValue tableFormat = new RedshiftSinkConnector().validate(props).configValues().stream()
        .filter(v -> v.name().equals("table.name.format")).findFirst().get();
    assertEquals(List.of(String.format(
        RedshiftConfigValidation.NON_EXISTING_TABLES_NO_AUTO_CREATE_TEMPLATE, "absent")),
        tableFormat.errorMessages());
  }

  @Test
  public void sinkTaskCreatesTheTableWritesAndRejectsAnUnknownField() throws Exception {
    Map<String, String> props = settings();
    // auto.create lets the task create the orders table. pk.mode kafka adds the Kafka coordinate
    // columns, which is why __connect_offset can be selected below.
    props.put("auto.create", "true");
    props.put("pk.mode", "kafka");
    RedshiftSinkTask task = new RedshiftSinkTask();
    task.initialize(mock(SinkTaskContext.class));
    task.start(props);

    Schema schema = SchemaBuilder.struct().field("item", Schema.STRING_SCHEMA)
        .field("price", Schema.OPTIONAL_FLOAT64_SCHEMA).build();
    List<SinkRecord> records = new ArrayList<>();
    // Record i gets offset i, item "item" + i and price i * 1.5. For example, i = 2 gives offset 2
    // and price 3.0, which the expected row text shows as 2:item2:3.
    for (int i = 0; i < 3; i++) {
      records.add(new SinkRecord("orders", 0, null, null, schema,
          new Struct(schema).put("item", "item" + i).put("price", i * 1.5), i));
    }
    task.put(records);
    assertEquals(List.of("0:item0:0", "1:item1:1.5", "2:item2:3"),
        sql(pg, "SELECT __connect_offset, item, price FROM orders ORDER BY 1"));

    // colour has no column in the table created above, and auto.evolve is not set. The put must
    // therefore fail with an error whose message names the field.
    Schema wider = SchemaBuilder.struct().field("item", Schema.STRING_SCHEMA)
        .field("colour", Schema.STRING_SCHEMA).build();
    SinkRecord unknown = new SinkRecord("orders", 0, null, null, wider,
        new Struct(wider).put("item", "x").put("colour", "red"), 3);
    ConnectException e = assertThrows(ConnectException.class, () -> task.put(List.of(unknown)));
    assertTrue(e.getMessage(), e.getMessage().contains("colour"));
    task.stop();
  }
}
