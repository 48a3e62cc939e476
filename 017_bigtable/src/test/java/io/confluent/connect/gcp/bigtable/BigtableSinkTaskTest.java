package io.confluent.connect.gcp.bigtable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.cloud.bigtable.emulator.core.EmulatorController;
import com.google.cloud.bigtable.hbase.BigtableConfiguration;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the sink task, with the settings its connector hands it, against the Bigtable emulator
 * (from Maven Central) started here on the port that BIGTABLE_EMULATOR_HOST names (set by the
 * pom), and reads the rows back through the HBase API.
 */
public class BigtableSinkTaskTest {

  private static final Schema KEY = SchemaBuilder.struct()
      .field("id", Schema.STRING_SCHEMA).field("region", Schema.STRING_SCHEMA).build();
  private static final Schema ADDRESS = SchemaBuilder.struct()
      .field("city", Schema.STRING_SCHEMA).build();
  private static final Schema VALUE = SchemaBuilder.struct()
      .field("name", Schema.STRING_SCHEMA)
      .field("count", Schema.INT32_SCHEMA)
      .field("tags", SchemaBuilder.array(Schema.STRING_SCHEMA).build())
      .field("address", ADDRESS).build();

  private static EmulatorController emulator;
  private static Connection connection;
  private static String credentialsJson;

  @BeforeClass
  public static void startEmulator() throws Exception {
    String host = System.getenv("BIGTABLE_EMULATOR_HOST");
    emulator = EmulatorController.createBundled();
    emulator.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
    connection = BigtableConfiguration.connect("project", "instance");
    // A service account key of the right form; the emulator takes no credentials.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String key = "-----BEGIN PRIVATE KEY-----\\n"
        + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
        + "\\n-----END PRIVATE KEY-----\\n";
    credentialsJson = "{\"type\":\"service_account\",\"project_id\":\"project\","
        + "\"private_key_id\":\"k1\",\"private_key\":\"" + key + "\","
        + "\"client_email\":\"sink@project.iam.gserviceaccount.com\",\"client_id\":\"1\","
        + "\"token_uri\":\"http://127.0.0.1:9/token\"}";
  }

  @AfterClass
  public static void stopEmulator() throws Exception {
    connection.close();
    emulator.stop();
  }

  private static Map<String, String> settings(String... more) {
    Map<String, String> props = new HashMap<>();
    props.put("name", "bigtable-sink");
    props.put("topics", "orders");
    props.put("gcp.bigtable.project.id", "project");
    props.put("gcp.bigtable.instance.id", "instance");
    props.put("gcp.bigtable.credentials.json", credentialsJson);
    props.put("auto.create.tables", "true");
    props.put("auto.create.column.families", "true");
    props.put("row.key.definition", "id,region");
    props.put("row.key.delimiter", "#");
    props.put("retry.timeout.ms", "1000");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    for (int i = 0; i < more.length; i += 2) {
      props.put(more[i], more[i + 1]);
    }
    return props;
  }

  /** Starts a task with the settings the connector hands it, as Connect does. */
  private static BigtableSinkTask startTask(Map<String, String> props) {
    BigtableSinkConnector connector = new BigtableSinkConnector() {
      {
        config = config(props); // start() stops at the licence check
      }
    };
    List<Map<String, String>> taskConfigs = connector.taskConfigs(1);
    BigtableSinkTask task = new BigtableSinkTask();
    task.start(taskConfigs.get(0));
    return task;
  }

  private static SinkRecord order(String topic, String id, String name, int count, long offset) {
    Struct key = new Struct(KEY).put("id", id).put("region", "eu");
    Struct value = new Struct(VALUE).put("name", name).put("count", count)
        .put("tags", Arrays.asList("a", "b")).put("address", new Struct(ADDRESS).put("city", "Oslo"));
    return new SinkRecord(topic, 0, KEY, key, VALUE, value, offset);
  }

  private static Result row(String table, String rowKey) throws Exception {
    try (Table t = connection.getTable(TableName.valueOf(table))) {
      return t.get(new Get(Bytes.toBytes(rowKey)));
    }
  }

  private static String text(Result row, String family, String column) {
    return Bytes.toString(row.getValue(Bytes.toBytes(family), Bytes.toBytes(column)));
  }

  @Test
  public void writesRowsInInsertAndUpsertModeIntoCreatedTables() throws Exception {
    // Insert: only absent cells are written; a row that differs is refused per error.mode.
    BigtableSinkTask task = startTask(settings("table.name.format", "ins_${topic}",
        "error.mode", "warn"));
    task.put(Arrays.asList(order("orders", "r1", "first", 1, 0), order("orders", "r2", "x", 2, 1)));
    task.put(Collections.singletonList(order("orders", "r1", "second", 3, 2)));
    task.stop();
    Result r1 = row("ins_orders", "r1#eu");
    assertEquals("first", text(r1, "orders", "name"));
    assertArrayEquals(Bytes.toBytes(1), r1.getValue(Bytes.toBytes("orders"), Bytes.toBytes("count")));
    assertEquals("[\"a\",\"b\"]", text(r1, "orders", "tags"));
    assertEquals("Oslo", text(r1, "address", "city"));
    assertEquals("x", text(row("ins_orders", "r2#eu"), "orders", "name"));

    // The same conflict under error.mode=fail stops the task.
    BigtableSinkTask failing = startTask(settings("table.name.format", "ins_${topic}"));
    assertThrows(ConnectException.class,
        () -> failing.put(Collections.singletonList(order("orders", "r2", "y", 4, 3))));
    failing.stop();

    // Upsert: batched puts overwrite existing cells.
    task = startTask(settings("insert.mode", "upsert", "max.batch.size", "10"));
    task.put(Arrays.asList(order("orders", "r1", "first", 1, 0), order("orders", "r2", "x", 2, 1)));
    task.put(Collections.singletonList(order("orders", "r1", "second", 3, 2)));
    task.stop();
    assertEquals("second", text(row("orders", "r1#eu"), "orders", "name"));
    assertEquals("Oslo", text(row("orders", "r1#eu"), "address", "city"));
    assertEquals("x", text(row("orders", "r2#eu"), "orders", "name"));
  }

  @Test
  public void refusesRecordsWithoutTheRowKeyFields() {
    BigtableSinkTask task = startTask(settings("row.key.definition", "id,shop"));
    ConnectException e = assertThrows(ConnectException.class,
        () -> task.put(Collections.singletonList(order("orders", "r9", "z", 9, 0))));
    assertTrue(e.getMessage(), e.getMessage().contains("row key definition"));
    task.stop();
  }

  @Test
  public void connectorValidatesAllSettingsAndStartRefusesWithoutLicence() {
    BigtableSinkConnector connector = new BigtableSinkConnector();
    assertEquals(Collections.emptyMap(), errors(connector.validate(settings())));
    assertEquals(Collections.singleton("insert.mode"),
        errors(connector.validate(settings("insert.mode", "replace"))).keySet());
    ConnectException e = assertThrows(ConnectException.class,
        () -> connector.start(settings()));
    assertTrue(e.getMessage(), e.getMessage().contains("license"));
  }

  private static Map<String, List<String>> errors(Config config) {
    return config.configValues().stream().filter(v -> !v.errorMessages().isEmpty())
        .collect(Collectors.toMap(v -> v.name(), v -> v.errorMessages()));
  }
}
