/*
 * Drives one OracleCdcSourceTask end to end: OracleStandIn holds HR.EMP, a Kafka broker holds the
 * redo log topic, and the test acts as the Connect worker. pollUntil plays that worker. It writes
 * every record bound for the redo log topic to the broker so the task's change-event job can read
 * it back, acknowledges every record with commitRecord, and keeps source offsets in OFFSETS, which
 * the offset reader from startTask serves. The first test snapshots, streams committed changes,
 * then restarts from the stored SCN; the second checks TransactionAwareBlockingQueue on its own.
 */
package io.confluent.connect.oracle.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.connect.oracle.cdc.connection.ConnectionPool;
import io.confluent.connect.oracle.cdc.connection.DataSourceProvider;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.plan.TablePlacementPlan;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.transaction.TransactionAwareBlockingQueue;
import io.confluent.connect.oracle.cdc.util.TableSet;
import io.confluent.connect.oracle.cdc.util.metrics.NullStreamingMetrics;
import io.confluent.connect.reporter.LocalKafkaBroker;
import io.confluent.connect.stubs.oracle.OracleStandIn;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The whole task, started with the settings its connector hands it, against the Oracle stand-in
 * (stubs/oracle-db) and a Kafka broker started here; the test plays the Connect worker: it sends
 * the redo log records that task 0 mines to the redo log topic, from which the task's change-event
 * job reads them back, and keeps the source offsets of the records it has sent.
 */
public class OracleCdcSourceTaskTest {

  /**
   * Lowered to 1 so the single broker can host the offsets topic that consumer group commits need.
   */
  @ClassRule
  public static final LocalKafkaBroker KAFKA = new LocalKafkaBroker(
      Collections.singletonMap("offsets.topic.replication.factor", "1"));

  private static final String SID = "CDB1";
  private static final String REDO_TOPIC = "cdb1-redo-log";
  private static final String TABLE_TOPIC = "CDB1.HR.EMP";
  /**
   * The only table in the placement plan; its change events go to TABLE_TOPIC, built as
   * sid.schema.table.
   */
  private static final TableId EMP = new TableId(SID, "HR", "EMP");

  private static final OracleStandIn ORACLE = new OracleStandIn(SID);
  private static final Map<String, String> SETTINGS = new HashMap<>();
  /**
   * Plays Connect's offset store, mapping each source partition to its last offset; it is static,
   * so the restarted task in the same test finds what the first one stored.
   */
  private static final Map<Map<String, ?>, Map<String, ?>> OFFSETS = new ConcurrentHashMap<>();
  private static KafkaProducer<byte[], byte[]> producer;
  private static JsonConverter converter;
  /**
   * A handle on the connection pool of task 0, registered first under its name with the stand-in
   * as data source: the tasks get handles on this shared pool (the worker's pools are kept by
   * name, and a registered one is reused).
   */
  private static ConnectionPool taskPool;

  @BeforeClass
  public static void setUp() throws Exception {
    // Three rows, the third with a null NAME, exist before any task starts, so the snapshot must
    // emit exactly these.
    execute("CREATE SCHEMA HR",
        "CREATE TABLE HR.EMP (ID NUMBER(10) NOT NULL PRIMARY KEY, NAME VARCHAR2(20))",
        "INSERT INTO HR.EMP VALUES (1, 'Ann'), (2, 'Bo'), (3, NULL)");
    try (Admin admin = Admin.create(Collections.singletonMap(
        AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA.bootstrapServers()))) {
      admin.createTopics(List.of(new NewTopic(REDO_TOPIC, 1, (short) 1))).all().get();
    }
    SETTINGS.put("name", "oracle-cdc-task-test");
    SETTINGS.put("oracle.server", "127.0.0.1");
    SETTINGS.put("oracle.sid", SID);
    SETTINGS.put("oracle.username", "cdc");
    SETTINGS.put("oracle.password", "cdc");
    SETTINGS.put("table.inclusion.regex", "CDB1[.]HR[.].*");
    // With snapshot here, the first start emits existing rows as R events before it streams
    // changes.
    SETTINGS.put("start.from", "snapshot");
    SETTINGS.put("redo.log.topic.name", REDO_TOPIC);
    SETTINGS.put("redo.log.consumer.bootstrap.servers", KAFKA.bootstrapServers());
    // The delete event asserted below carries the deleted row's NAME, Bo.
    SETTINGS.put("oracle.supplemental.log.level", "full");
    SETTINGS.put("key.converter", JsonConverter.class.getName());
    SETTINGS.put("value.converter", JsonConverter.class.getName());
    SETTINGS.put("confluent.topic.bootstrap.servers", KAFKA.bootstrapServers());
    SETTINGS.put("poll.linger.ms", "200");
    // Keeps the url and username derived from the settings but names OracleStandIn as the factory,
    // so the pool's connections come from OracleStandIn.
    OracleCdcSourceTaskConfig config = new OracleCdcSourceTaskConfig(taskSettings()) {
      @Override
      public DataSourceProvider dataSourceProvider() {
        DataSourceProvider oracle = super.dataSourceProvider();
        return DataSourceProvider.builder()
            .factoryClass(OracleStandIn.class)
            .url(oracle.url().get())
            .username(oracle.username().get())
            .build();
      }
    };
    taskPool = config.createConnectionPool();
    taskPool.start();

    converter = new JsonConverter();
    converter.configure(Collections.singletonMap("schemas.enable", "true"), false);
    producer = new KafkaProducer<>(
        Collections.singletonMap(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA.bootstrapServers()),
        new ByteArraySerializer(), new ByteArraySerializer());
  }

  @AfterClass
  public static void tearDown() {
    if (producer != null) {
      producer.close();
    }
    if (taskPool != null) {
      taskPool.close();
    }
  }

  private static void execute(String... sqls) throws Exception {
    try (Connection connection = ORACLE.getConnection();
         Statement statement = connection.createStatement()) {
      for (String sql : sqls) {
        statement.execute(sql);
      }
    }
  }

  private static void transaction(boolean commit, String... sqls) throws Exception {
    try (Connection connection = ORACLE.getConnection();
         Statement statement = connection.createStatement()) {
      // Auto-commit is off, so the statements form one transaction that commits or rolls back as a
      // whole.
      connection.setAutoCommit(false);
      for (String sql : sqls) {
        statement.execute(sql);
      }
      if (commit) {
        connection.commit();
      } else {
        connection.rollback();
      }
    }
  }

  /**
   * The settings the connector hands its single task (OracleCdcSourceConnector.taskConfigs).
   */
  private static Map<String, String> taskSettings() {
    // Starts from the connector config's original settings and adds the two keys the connector
    // gives each task: its id and the placement of EMP.
    Map<String, String> settings = new OracleCdcSourceConnectorConfig(SETTINGS).originalsStrings();
    settings.put("task.id", "0");
    settings.put("table.placement", TablePlacementPlan.builder()
        .addTablesToPartitionsWithFewestTables(1, new TableSet(EMP)).build().asString());
    return settings;
  }

  private static OracleCdcSourceTask startTask() {
    OracleCdcSourceTask task = new OracleCdcSourceTask();
    task.initialize(new SourceTaskContext() {
      @Override
      public Map<String, String> configs() {
        return Collections.emptyMap();
      }

      @Override
      public OffsetStorageReader offsetStorageReader() {
        return new OffsetStorageReader() {
          @Override
          public <T> Map<String, Object> offset(Map<String, T> partition) {
            // Returns null for a partition never stored, which is the fresh-start case on the
            // first run.
            @SuppressWarnings("unchecked")
            Map<String, Object> offset = (Map<String, Object>) OFFSETS.get(partition);
            return offset;
          }

          @Override
          public <T> Map<Map<String, T>, Map<String, Object>> offsets(
              Collection<Map<String, T>> partitions) {
            Map<Map<String, T>, Map<String, Object>> offsets = new HashMap<>();
            partitions.forEach(partition -> offsets.put(partition, offset(partition)));
            return offsets;
          }
        };
      }
    });
    // The settings are rebuilt on every start, so a restarted task differs only in what OFFSETS
    // now holds.
    task.start(taskSettings());
    return task;
  }

  /**
   * Polls the task as the worker does until a record matches: redo log records go to the redo
   * log topic, every record is acknowledged and its offset kept.
   */
  private static List<SourceRecord> pollUntil(OracleCdcSourceTask task,
      Predicate<SourceRecord> last) throws Exception {
    List<SourceRecord> records = new ArrayList<>();
    // Up to 60 s, and the loop keeps polling even when a poll returns nothing.
    long deadline = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < deadline) {
      for (SourceRecord record : task.poll()) {
        records.add(record);
        RecordMetadata metadata = null;
        // Only redo log records go to Kafka, to partition 0 as JSON with schema, and the write is
        // awaited so the change-event job can read them back; every other record gets null
        // metadata in commitRecord.
        if (record.topic().equals(REDO_TOPIC)) {
          metadata = producer.send(new ProducerRecord<>(REDO_TOPIC, 0, null,
              converter.fromConnectData(REDO_TOPIC, record.valueSchema(), record.value()))).get();
        }
        task.commitRecord(record, metadata);
        if (record.sourceOffset() != null) {
          // A later offset for the same partition replaces an earlier one, as in Connect's store.
          OFFSETS.put(record.sourcePartition(), record.sourceOffset());
        }
        // Returning on the match leaves the rest of that batch unacknowledged and its offsets
        // unstored.
        if (last.test(record)) {
          return records;
        }
      }
    }
    throw new AssertionError("No matching record among " + records);
  }

  private static List<Struct> changeEvents(List<SourceRecord> records) {
    List<Struct> events = new ArrayList<>();
    for (SourceRecord record : records) {
      // Keeps only EMP's events, since redo log records come mixed into the same poll results.
      if (record.topic().equals(TABLE_TOPIC)) {
        events.add((Struct) record.value());
      }
    }
    return events;
  }

  private static Predicate<SourceRecord> eventFor(String opType, long id) {
    return record -> record.topic().equals(TABLE_TOPIC)
        && opType.equals(((Struct) record.value()).get("op_type"))
        && id == ((Number) ((Struct) record.value()).get("ID")).longValue();
  }

  @Test
  public void snapshotsThenTurnsCommittedChangesIntoEventsAndResumesFromTheStoredScn()
      throws Exception {
    OracleCdcSourceTask task = startTask();
    // Stops at the R event for ID 3, the last snapshot row in the asserted order.
    List<SourceRecord> snapshot = pollUntil(task, eventFor("R", 3));
    List<Struct> rows = changeEvents(snapshot);
    assertEquals(3, rows.size());
    assertEquals("Ann", rows.get(0).get("NAME"));
    assertNull(rows.get(2).get("NAME"));
    // The last snapshot record marks the table's snapshot as done, at the snapshot's SCN.
    Map<String, ?> done = snapshot.get(snapshot.size() - 1).sourceOffset();
    // currentScn is read before any further change, so it still equals the SCN the snapshot ran
    // at.
    assertEquals(String.valueOf(ORACLE.currentScn()), done.get("scn"));
    assertEquals("3", done.get("rows"));

    // Three transactions: a committed one with an insert, an update and a delete; a rolled-back
    // insert of 5 that must not appear; and a single insert of 6 that ends the poll.
    transaction(true, "INSERT INTO HR.EMP VALUES (4, 'Dan')",
        "UPDATE HR.EMP SET NAME = 'Anne' WHERE ID = 1", "DELETE FROM HR.EMP WHERE ID = 2");
    transaction(false, "INSERT INTO HR.EMP VALUES (5, 'Eve')");
    execute("INSERT INTO HR.EMP VALUES (6, 'Fay')");
    List<Struct> events = changeEvents(pollUntil(task, eventFor("I", 6)));
    List<String> seen = new ArrayList<>();
    for (Struct event : events) {
      seen.add(event.get("op_type") + ":" + event.get("ID") + ":" + event.get("NAME"));
    }
    // Events follow commit order and, within a transaction, statement order; ID 5 is absent
    // because its transaction rolled back.
    assertEquals(List.of("I:4:Dan", "U:1:Anne", "D:2:Bo", "I:6:Fay"), seen);
    task.stop();

    // Changed while no task runs: the restarted task mines from the SCN it stored.
    Map<String, ?> stored = OFFSETS.get(Collections.singletonMap("sidPdb", SID));
    // The redo log records' source partition is keyed by sidPdb, the same shape redoRow builds;
    // its offset is the last one stored before the stop.
    long storedScn = Long.parseLong((String) stored.get("scn"));
    execute("INSERT INTO HR.EMP VALUES (7, 'Gus')");
    OracleCdcSourceTask restarted = startTask();
    try {
      List<SourceRecord> records = pollUntil(restarted, eventFor("I", 7));
      List<Long> redoScns = new ArrayList<>();
      for (SourceRecord record : records) {
        if (record.topic().equals(REDO_TOPIC)) {
          redoScns.add(((Struct) record.value()).getInt64("SCN"));
        }
      }
      // At least one redo record must be mined, and every one must lie after the stored SCN, so
      // nothing from before the stop is mined again.
      assertFalse(redoScns.isEmpty());
      assertTrue(redoScns + " after " + storedScn,
          redoScns.stream().allMatch(scn -> scn > storedScn));
      // No R events, so the stored offsets kept the restarted task from taking a second snapshot.
      assertFalse(changeEvents(records).stream()
          .anyMatch(event -> "R".equals(event.get("op_type"))));
    } finally {
      restarted.stop();
    }
  }

  /**
   * A redo row with no table: SCN, time, operation code, a false ROLLBACK, and the same XIDUSN,
   * XIDSLT and XIDSQN on every row.
   */
  private static SourceRecord redoRow(byte opCode, long scn) {
    Struct row = new Struct(RedoLogRecordSchema.getSchema())
        .put("SCN", scn)
        .put("TIMESTAMP", new Date(1_700_000_000_000L))
        .put("OPERATION_CODE", opCode)
        .put("ROLLBACK", false)
        .put("XIDUSN", 1L)
        .put("XIDSLT", 2L)
        .put("XIDSQN", 3L);
    // The source partition and offset have the same shape the task uses for its own redo log
    // records.
    return new SourceRecord(Collections.singletonMap("sidPdb", SID),
        Collections.singletonMap("scn", String.valueOf(scn)), REDO_TOPIC, row.schema(), row);
  }

  @Test
  public void committedTransactionThatFindsNoRoomIsNotReportedAsQueued() throws Exception {
    TransactionAwareBlockingQueue<SourceRecord> queue = new TransactionAwareBlockingQueue<>(1,
        NullStreamingMetrics.getInstance(), TimeZone.getTimeZone("UTC"));
    // The return values of the first two offers are not checked; only the third row, with a
    // different operation code, must throw ConnectException instead of returning false.
    queue.offer(redoRow((byte) 1, 100), 1, TimeUnit.MILLISECONDS);
    queue.offer(redoRow((byte) 1, 101), 1, TimeUnit.MILLISECONDS);
    assertThrows(ConnectException.class,
        () -> queue.offer(redoRow((byte) 7, 102), 1, TimeUnit.MILLISECONDS));
  }
}
