/*
 * Runs the DynamoDB sink task against dynalite and checks the tables it creates and the items in
 * them, using a separate client from the same settings. Every test uses value.id as the hash key
 * and no sort key unless it overrides them, and table.name.format puts kafka_ before the topic.
 * The tests cover table creation and overwrites, a key of the wrong type, hash and sort names that
 * overlap, and the license check.
 */
package io.confluent.connect.aws.dynamodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;

import io.confluent.connect.utils.LocalNpmServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.ClassRule;
import org.junit.Test;

/** Runs the task against dynalite (npm), started by the test on 127.0.0.1. */
public class DynamoDbSinkTaskTest {

  /**
   * Shared by all tests in the class, which is why every test writes to a topic, and so a table,
   * of its own.
   */
  @ClassRule
  public static final LocalNpmServer DYNALITE =
      new LocalNpmServer("dynalite", "{\"createTableMs\": 0}");

  /**
   * Order records: a string id used as the hash key and an int qty.
   */
  private static final Schema VALUE = SchemaBuilder.struct()
      .field("id", Schema.STRING_SCHEMA).field("qty", Schema.INT32_SCHEMA).build();

  private static Map<String, String> settings() {
    Map<String, String> props = new HashMap<>();
    props.put("topics", "orders");
    props.put("aws.dynamodb.endpoint", DYNALITE.endpoint());
    props.put("aws.access.key.id", "x");
    props.put("aws.secret.access.key", "x");
    props.put("aws.dynamodb.pk.hash", "value.id");
    // An empty sort key reference, so the table has only a hash key.
    props.put("aws.dynamodb.pk.sort", "");
    props.put("table.name.format", "kafka_${topic}");
    // Retries are limited to two seconds, so the failing-batch test does not wait the default 60.
    props.put("max.retry.time.seconds", "2");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return props;
  }

  /**
   * Every record is on partition 0 with no key, so only value references can make a key.
   */
  private static SinkRecord record(String topic, long offset, Schema schema, Object value) {
    return new SinkRecord(topic, 0, null, null, schema, value, offset);
  }

  private static Struct order(String id, int qty) {
    return new Struct(VALUE).put("id", id).put("qty", qty);
  }

  @Test
  public void createsTheMissingTableAndWritesEachRecordAsAnItem() {
    DynamoDbSinkTask task = new DynamoDbSinkTask();
    task.start(settings());
    // The second "a" is written in a later batch and replaces the first.
    task.put(List.of(record("orders", 0, VALUE, order("a", 1)),
        record("orders", 1, VALUE, order("b", 2)),
        record("orders", 2, VALUE, order("a", 3))));
    task.flush(Map.of());
    task.stop();

    // A new client from the same settings reads the table the task created.
    AmazonDynamoDB client = new DynamoDbSinkConnectorConfig(settings()).dynamoDbClient();
    // Only a hash key named id, after the last part of value.id, and no range key, since the sort
    // reference is empty.
    assertEquals(List.of(new KeySchemaElement("id", "HASH")),
        client.describeTable("kafka_orders").getTable().getKeySchema());
    // Collects item id to qty; the merge function only covers duplicate ids, which a hash-keyed
    // table cannot return.
    Map<String, String> items = client.scan("kafka_orders", List.of("id", "qty")).getItems()
        .stream().collect(Collectors.toMap(i -> i.get("id").getS(), i -> i.get("qty").getN(),
            (x, y) -> x, TreeMap::new));
    // qty comes back as DynamoDB's number text, so 3 is compared as the string 3.
    assertEquals(Map.of("a", "3", "b", "2"), items);
  }

  @Test
  public void anItemWhoseKeyHasTheWrongTypeFailsTheBatch() {
    DynamoDbSinkTask task = new DynamoDbSinkTask();
    task.start(settings());
    // The first batch creates kafka_typed with the string id it sees and is flushed before the bad
    // record arrives.
    task.put(List.of(record("typed", 0, VALUE, order("a", 1))));
    task.flush(Map.of());
    // A schemaless map whose id is the number 7, which does not fit the table's existing key type.
    task.put(List.of(record("typed", 1, null, Map.of("id", 7, "qty", 1))));
    // put accepts the record; the failure only surfaces at flush, with a message that contains
    // Invalid items.
    ConnectException e = assertThrows(ConnectException.class, () -> task.flush(Map.of()));
    assertTrue(e.getMessage(), e.getMessage().contains("Invalid items"));
    task.stop();
  }

  @Test
  public void aHashKeyNameEndingInTheSortKeyNameKeepsBothKeys() {
    // user_name ends with name, the sort key's attribute, so the two key names could be confused.
    Schema device = SchemaBuilder.struct()
        .field("user_name", Schema.STRING_SCHEMA).field("name", Schema.STRING_SCHEMA).build();
    Map<String, String> props = settings();
    props.put("aws.dynamodb.pk.hash", "value.user_name");
    props.put("aws.dynamodb.pk.sort", "value.name");
    DynamoDbSinkTask task = new DynamoDbSinkTask();
    task.start(props);
    Struct phone = new Struct(device).put("user_name", "ann").put("name", "phone");
    Struct tv = new Struct(device).put("user_name", "ann").put("name", "tv");
    task.put(List.of(record("devices", 0, device, phone), record("devices", 1, device, tv)));
    task.flush(Map.of());
    task.stop();

    AmazonDynamoDB client = new DynamoDbSinkConnectorConfig(props).dynamoDbClient();
    // Both attributes survive as keys, each named after the last part of its reference: user_name
    // as HASH and name as RANGE.
    assertEquals(
        List.of(new KeySchemaElement("user_name", "HASH"), new KeySchemaElement("name", "RANGE")),
        client.describeTable("kafka_devices").getTable().getKeySchema());
    // The two records share the hash value but differ in sort value, so both items remain instead
    // of one replacing the other.
    assertEquals(2, client.scan("kafka_devices", List.of("name")).getItems().size());
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    // start is expected to throw a ConnectException that mentions the license.
    ConnectException e = assertThrows(ConnectException.class,
        () -> new DynamoDbSinkConnector().start(settings()));
    assertTrue(e.getMessage(), e.getMessage().contains("license"));
  }
}
