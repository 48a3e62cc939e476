/*
 * Runs ChangeEventGenerator on a RecordQueue against one Kafka broker started for the class. Redo
 * log rows built from RedoLogRecordSchema are encoded by a JsonConverter with schemas and written
 * straight to a redo log topic. runJob polls until enough events arrive, then does what Connect's
 * commit path would: each record goes to a ConsumerWatermark, and TableConsumerOffsets.commit
 * stores positions under the table's consumer group. A later run with a fresh config must resume
 * from those stored offsets. The tests share the broker, so each creates its own topic.
 */
package io.confluent.connect.oracle.cdc;

import static org.junit.Assert.assertEquals;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.offsets.ConsumerWatermark;
import io.confluent.connect.oracle.cdc.offsets.TableConsumerOffsets;
import io.confluent.connect.oracle.cdc.plan.TablePlacementPlan;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;
import io.confluent.connect.oracle.cdc.record.OracleChangeEventCdcSourceRecord;
import io.confluent.connect.oracle.cdc.record.RedoLogRecordCombiner;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.util.RecordQueue;
import io.confluent.connect.oracle.cdc.util.metrics.NullStreamingMetrics;
import io.confluent.connect.reporter.LocalKafkaBroker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The change-event job of a task, on a Kafka broker started here: redo log rows on the redo log
 * topic (as task 0's redo log reader writes them) become change events on the task's queue; once
 * Connect has them, the table's consumer group commits its redo log position, and a restarted
 * job goes on from there.
 */
public class ChangeEventGeneratorTest {

  /**
   * A single broker cannot meet Kafka's default replication for the internal offsets topic, so it
   * is lowered to 1; the consumer group commits in runJob need that topic.
   */
  @ClassRule
  public static final LocalKafkaBroker KAFKA = new LocalKafkaBroker(
      Collections.singletonMap("offsets.topic.replication.factor", "1"));

  private static final String REDO_TOPIC = "orcl-redo-log";
  /**
   * The only table placed and given a record context, so rows for other tables, like DEPT below,
   * must yield no event.
   */
  private static final TableId EMP = new TableId("ORCL", "HR", "EMP");

  private static OracleCdcSourceTaskConfig taskConfig() {
    return taskConfig(REDO_TOPIC);
  }

  /**
   * Task 0, with EMP placed on partition 0 and both bootstrap settings pointing at the broker
   * started here.
   */
  private static OracleCdcSourceTaskConfig taskConfig(String redoTopic) {
    Map<String, String> props = new HashMap<>();
    props.put("name", "oracle-cdc");
    props.put("oracle.server", "127.0.0.1");
    props.put("oracle.sid", "ORCL");
    props.put("oracle.username", "cdc");
    props.put("oracle.password", "cdc");
    props.put("table.inclusion.regex", "ORCL[.]HR[.]EMP");
    props.put("redo.log.topic.name", redoTopic);
    props.put("redo.log.consumer.bootstrap.servers", KAFKA.bootstrapServers());
    props.put("value.converter", JsonConverter.class.getName());
    props.put("confluent.topic.bootstrap.servers", KAFKA.bootstrapServers());
    props.put("task.id", "0");
    props.put("table.placement",
        TablePlacementPlan.builder().addTableToPartition(0, EMP).build().asString());
    return new OracleCdcSourceTaskConfig(props);
  }

  private static byte[] redo(JsonConverter converter, String table, byte opCode, long scn,
      String sql) {
    // SCN and COMMIT_SCN are equal, and ROW_ID ends with the SCN, so no two rows share one.
    Struct row = new Struct(RedoLogRecordSchema.getSchema())
        .put("SCN", scn)
        .put("COMMIT_SCN", scn)
        .put("TIMESTAMP", new Date(1_700_000_000_000L))
        .put("OPERATION_CODE", opCode)
        .put("SEG_OWNER", "HR")
        .put("TABLE_NAME", table)
        .put("ROW_ID", "AAAR3sAAEAAAACXAA" + scn)
        .put("SRC_CON_NAME", "CDB$ROOT")
        .put("SQL_REDO", sql);
    // Encoded with the schema inline because the converter has schemas.enable set, so each message
    // carries its own schema.
    return converter.fromConnectData(REDO_TOPIC, row.schema(), row);
  }

  private static void send(List<byte[]> values) throws Exception {
    send(REDO_TOPIC, 0, values);
  }

  private static void send(String topic, int partition, List<byte[]> values) throws Exception {
    Map<String, Object> props = new HashMap<>();
    props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA.bootstrapServers());
    try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(
        props, new ByteArraySerializer(), new ByteArraySerializer())) {
      for (byte[] value : values) {
        // The partition is given explicitly and the key is null; waiting on each send keeps the
        // rows in order and on the broker before any job starts.
        producer.send(new ProducerRecord<>(topic, partition, null, value)).get();
      }
    }
  }

  /**
   * Runs the job on a fresh task engine until it has queued {@code expected} records, then
   * acknowledges them as Connect would and commits the table's consumer offsets.
   */
  private static List<SourceRecord> runJob(OracleCdcSourceTaskConfig config, int expected)
      throws Exception {
    // EMP's value schema is built here rather than read from a database; ID, an INT64, is passed
    // along with it to changeSchema.
    Schema schema = SchemaBuilder.struct()
        .field("ID", Schema.INT64_SCHEMA)
        .field("NAME", Schema.OPTIONAL_STRING_SCHEMA)
        .build();
    Map<TableId, OracleCdcRecordContext> contexts = new HashMap<>();
    contexts.put(EMP, config.recordContext(EMP).changeSchema(schema, "ID"));
    // Collects the records Connect has acknowledged; TableConsumerOffsets.commit later reads the
    // positions from it.
    ConsumerWatermark watermark = ConsumerWatermark.createSimpleLockFree();
    ScheduledExecutorService rpsLogging = Executors.newSingleThreadScheduledExecutor();
    ChangeEventGenerator generator = new ChangeEventGenerator(contexts, config, rpsLogging,
        watermark, Time.SYSTEM, new RedoLogRecordCombiner(), NullStreamingMetrics.getInstance());
    // Small batches and a 200 ms linger make poll return often, so the loop below checks its count
    // and deadline often.
    RecordQueue<OracleCdcSourceRecord> engine = RecordQueue.builder()
        .maxBatchSize(10).maxPollLinger(Duration.ofMillis(200)).build();
    // The job's future is not kept; if the generator throws, the next engine.poll throws and fails
    // the test.
    engine.submit("Change event generator", "changeEvent", generator::execute);
    List<SourceRecord> records = new ArrayList<>();
    long deadline = System.currentTimeMillis() + 30_000;
    // Stops at the expected count or after 30 s; a batch can overshoot the count, and the callers
    // assert exact sizes, so an extra event fails the test.
    while (records.size() < expected && System.currentTimeMillis() < deadline) {
      records.addAll(engine.poll());
    }
    // Everything is stopped first, so no job writes while records are acknowledged and committed
    // below.
    generator.shutdown();
    engine.stop();
    engine.awaitTermination(Duration.ofSeconds(10));
    rpsLogging.shutdownNow();
    for (SourceRecord record : records) {
      // The cast requires every queued record to be a change event carrying its redo log position.
      watermark.commit((OracleChangeEventCdcSourceRecord) record);
    }
    // Commits once, after all the records, using the placement plan and the redo log topic name to
    // find what to store.
    TableConsumerOffsets.commit(config.tablePlacementPlan(), watermark, contexts,
        config.redoLogTopicName(), config.consumerConfigBase());
    return records;
  }

  @Test
  public void turnsRedoLogRowsIntoChangeEventsAndResumesAfterCommittedOnes() throws Exception {
    try (Admin admin = Admin.create(Collections.singletonMap(
        AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA.bootstrapServers()))) {
      admin.createTopics(List.of(new NewTopic(REDO_TOPIC, 1, (short) 1))).all().get();
    }
    JsonConverter converter = new JsonConverter();
    converter.configure(Collections.singletonMap("schemas.enable", "true"), false);
    // Four rows: an insert, an update and a delete on EMP with codes 1, 3 and 2, plus one insert
    // on DEPT, which is not included and must be skipped.
    send(List.of(
        redo(converter, "EMP", (byte) 1, 100,
            "insert into \"HR\".\"EMP\"(\"ID\",\"NAME\") values ('1','Ann');"),
        redo(converter, "DEPT", (byte) 1, 101,
            "insert into \"HR\".\"DEPT\"(\"ID\") values ('9');"),
        redo(converter, "EMP", (byte) 3, 102,
            "update \"HR\".\"EMP\" set \"NAME\" = 'Anne' where \"ID\" = '1' and \"NAME\" = 'Ann';"),
        redo(converter, "EMP", (byte) 2, 103,
            "delete from \"HR\".\"EMP\" where \"ID\" = '1' and \"NAME\" = 'Anne';")));

    OracleCdcSourceTaskConfig config = taskConfig();
    List<SourceRecord> first = runJob(config, 3);
    assertEquals(3, first.size());
    // The assertions tie codes 1, 3 and 2 to the op types I, U and D, in redo order.
    String[] ops = {"I", "U", "D"};
    for (int i = 0; i < 3; i++) {
      Struct value = (Struct) first.get(i).value();
      assertEquals("ORCL.HR.EMP", first.get(i).topic());
      // ID is the text '1' in the SQL but 1L in the event, matching the INT64 field of the schema.
      assertEquals(1L, value.get("ID"));
      assertEquals(ops[i], value.get("op_type"));
    }

    send(List.of(redo(converter, "EMP", (byte) 1, 104,
        "insert into \"HR\".\"EMP\"(\"ID\",\"NAME\") values ('2','Bo');")));
    // A fresh config and engine share no memory with the first run, so skipping the four old rows
    // can only come from the offsets stored on the broker.
    List<SourceRecord> resumed = runJob(taskConfig(), 1);
    assertEquals(1, resumed.size());
    assertEquals(2L, ((Struct) resumed.get(0).value()).get("ID"));
    // The source offset holds the SCN as text.
    assertEquals("104", resumed.get(0).sourceOffset().get("scn"));
  }

  @Test
  public void readsEveryPartitionOfTheRedoLogTopic() throws Exception {
    // A separate topic with two partitions, since REDO_TOPIC is created by the other test on the
    // shared broker.
    String topic = "orcl-redo-log-two-partitions";
    try (Admin admin = Admin.create(Collections.singletonMap(
        AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA.bootstrapServers()))) {
      admin.createTopics(List.of(new NewTopic(topic, 2, (short) 1))).all().get();
    }
    JsonConverter converter = new JsonConverter();
    converter.configure(Collections.singletonMap("schemas.enable", "true"), false);
    // One row per partition, so both partitions must be read for two events to arrive.
    send(topic, 0, List.of(redo(converter, "EMP", (byte) 1, 200,
        "insert into \"HR\".\"EMP\"(\"ID\",\"NAME\") values ('10','Cy');")));
    send(topic, 1, List.of(redo(converter, "EMP", (byte) 1, 201,
        "insert into \"HR\".\"EMP\"(\"ID\",\"NAME\") values ('11','Di');")));

    List<SourceRecord> records = runJob(taskConfig(topic), 2);
    List<Long> ids = new ArrayList<>();
    for (SourceRecord record : records) {
      ids.add(((Struct) record.value()).getInt64("ID"));
    }
    // Sorted because nothing orders records across partitions.
    Collections.sort(ids);
    assertEquals(List.of(10L, 11L), ids);
  }
}
