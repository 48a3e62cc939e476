/*
 * Exercises KinesisSourceTask end to end against kinesalite. createStream makes a one-shard
 * stream, waits for it to become ACTIVE and puts three records, keeping their sequence numbers for
 * the offset checks. startTask wires a mocked offset reader that answers only for this shard's
 * partition, then starts the task. The poll helper gathers records across several polls, and a
 * last test checks that the connector refuses to start without a license.
 */
package io.confluent.connect.kinesis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.amazonaws.services.kinesis.AmazonKinesis;

import io.confluent.connect.utils.LocalNpmServer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Runs the task against kinesalite (npm), started by the test on 127.0.0.1. */
public class KinesisSourceTaskTest {

  /**
   * The option passed sets kinesalite's stream-creation delay to zero, so the wait loop in
   * createStream ends after few checks.
   */
  @ClassRule
  public static final LocalNpmServer KINESALITE =
      new LocalNpmServer("kinesalite", "{\"createStreamMs\": 0}");

  private static final String SHARD = "shardId-000000000000";
  /**
   * Filled in put order, so indexes 0, 1 and 2 hold the sequence numbers of "one", "two" and
   * "three".
   */
  private static final List<String> SEQUENCE_NUMBERS = new ArrayList<>();

  private static AmazonKinesis kinesis;

  private static Map<String, String> settings() {
    Map<String, String> props = new HashMap<>();
    props.put("kafka.topic", "kinesis-events");
    props.put("kinesis.stream", "events");
    props.put("kinesis.shard.id", SHARD);
    props.put("kinesis.endpoint", KINESALITE.endpoint());
    // A 50 ms backoff keeps empty polls short; the default would make each empty poll sleep five
    // seconds.
    props.put("kinesis.empty.records.backoff.ms", "50");
    props.put("aws.access.key.id", "x");
    props.put("aws.secret.key.id", "x");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return props;
  }

  @BeforeClass
  public static void createStream() throws Exception {
    kinesis = new KinesisClientFactoryImpl().create(new KinesisSourceConnectorConfig(settings()));
    kinesis.createStream("events", 1);
    // Checks the stream status at most 50 times, 50 ms apart, so setup waits no more than about
    // 2.5 seconds before putting records.
    for (int i = 0; i < 50 && !"ACTIVE".equals(
        kinesis.describeStream("events").getStreamDescription().getStreamStatus()); i++) {
      Thread.sleep(50);
    }
    for (String data : List.of("one", "two", "three")) {
      SEQUENCE_NUMBERS.add(kinesis.putRecord("events",
          ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)), "key-" + data)
          .getSequenceNumber());
    }
  }

  @AfterClass
  public static void closeClient() {
    kinesis.shutdown();
  }

  private static KinesisSourceTask startTask(Map<String, Object> storedOffset) {
    OffsetStorageReader reader = mock(OffsetStorageReader.class);
    // Any other partition map gets no sequence number back, which the task treats as having no
    // stored offset.
    when(reader.offset(Map.of("kinesis.shard.id", SHARD))).thenReturn(storedOffset);
    SourceTaskContext context = mock(SourceTaskContext.class);
    when(context.offsetStorageReader()).thenReturn(reader);
    KinesisSourceTask task = new KinesisSourceTask();
    task.initialize(context);
    task.start(settings());
    return task;
  }

  private static List<SourceRecord> poll(KinesisSourceTask task, int expected) throws Exception {
    List<SourceRecord> records = new ArrayList<>();
    // Up to 20 polls. With the 50 ms backoff, an idle shard costs about a second before the helper
    // returns whatever it has gathered.
    for (int i = 0; i < 20 && records.size() < expected; i++) {
      List<SourceRecord> polled = task.poll();
      if (polled != null) {
        records.addAll(polled);
      }
    }
    return records;
  }

  @Test
  public void readsTheShardIntoRecords() throws Exception {
    // With no stored offset the task starts at TRIM_HORIZON, the default position, and must return
    // all three records in put order.
    KinesisSourceTask task = startTask(null);
    List<SourceRecord> records = poll(task, 3);
    task.stop();

    assertEquals(3, records.size());
    List<String> data = List.of("one", "two", "three");
    for (int i = 0; i < 3; i++) {
      SourceRecord record = records.get(i);
      assertEquals("kinesis-events", record.topic());
      assertEquals("key-" + data.get(i), record.key());
      assertArrayEquals(data.get(i).getBytes(StandardCharsets.UTF_8), (byte[]) record.value());
      assertEquals(Map.of("kinesis.shard.id", SHARD), record.sourcePartition());
      // Each record's offset is the sequence number Kinesis returned for the matching put, and
      // resuming depends on that value.
      assertEquals(Map.of("kinesis.sequence.number", SEQUENCE_NUMBERS.get(i)),
          record.sourceOffset());
      assertEquals("events", record.headers().lastWithName("kinesis.stream.name").value());
      assertTrue(record.timestamp() > 0);
    }
  }

  @Test
  public void resumesAfterTheStoredSequenceNumber() throws Exception {
    // Stored offset of "two": the iterator starts after it, so only "three" arrives, and the next
    // poll returns an empty list rather than null.
    KinesisSourceTask task = startTask(Map.of("kinesis.sequence.number", SEQUENCE_NUMBERS.get(1)));
    List<SourceRecord> records = poll(task, 1);
    assertEquals(List.of(), task.poll());
    task.stop();

    assertEquals(1, records.size());
    assertEquals("key-three", records.get(0).key());
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    KinesisSourceConnector connector = new KinesisSourceConnector();
    // No license is configured, so start fails in license validation after the config has parsed.
    ConnectException e = assertThrows(ConnectException.class, () -> connector.start(settings()));
    assertTrue(e.getMessage(), e.getMessage().contains("license"));
  }
}
