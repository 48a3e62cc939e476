package io.confluent.connect.oracle.cdc;

import static org.junit.Assert.assertEquals;

import io.confluent.connect.oracle.cdc.connection.ConnectionPool;
import io.confluent.connect.oracle.cdc.database.DatabaseUtils;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TableSchemaSnapshot;
import io.confluent.connect.oracle.cdc.plan.TablePlacementPlan;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.util.RecordQueue;
import io.confluent.connect.oracle.cdc.util.metrics.NullStreamingMetrics;
import io.confluent.connect.stubs.oracle.OracleStandIn;

import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.Test;

/**
 * The snapshot job of a task against the Oracle stand-in (stubs/oracle-db): the rows of a table,
 * read at the snapshot SCN, become records of the table's topic; the last one carries the offset
 * that marks the table's snapshot as done.
 */
public class OracleSnapshotGeneratorTest {

  private static final TableId EMP = new TableId("ORCL", "HR", "EMP");

  @Test
  public void snapshotsTheRowsOfATableIntoItsTopic() throws Exception {
    OracleStandIn oracle = new OracleStandIn("ORCL");
    try (Connection connection = oracle.getConnection();
         Statement statement = connection.createStatement()) {
      statement.execute("CREATE SCHEMA HR");
      statement.execute("CREATE TABLE HR.EMP (ID NUMBER(10) NOT NULL PRIMARY KEY, NAME VARCHAR2(20))");
      statement.execute("INSERT INTO HR.EMP VALUES (1, 'Ann'), (2, 'Bo'), (3, NULL)");
    }
    Map<String, String> props = new HashMap<>();
    props.put("name", "oracle-cdc");
    props.put("oracle.server", "127.0.0.1");
    props.put("oracle.sid", "ORCL");
    props.put("oracle.username", "cdc");
    props.put("oracle.password", "cdc");
    props.put("table.inclusion.regex", "ORCL[.]HR[.]EMP");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    props.put("task.id", "0");
    props.put("table.placement",
        TablePlacementPlan.builder().addTableToPartition(0, EMP).build().asString());
    OracleCdcSourceTaskConfig config = new OracleCdcSourceTaskConfig(props);

    ConnectionPool pool = new ConnectionPool() {
      public String name() {
        return "stand-in";
      }

      public String namespace() {
        return "test";
      }

      public String fullyQualifiedName() {
        return "test.stand-in";
      }

      public String description() {
        return "Oracle stand-in";
      }

      public boolean isRunning() {
        return true;
      }

      public void start() {
      }

      public Connection connection() throws java.sql.SQLException {
        return oracle.getConnection();
      }

      public void refreshConnections() {
      }

      public void recycleConnections() {
      }

      public void purgeConnections() {
      }

      public void close() {
      }
    };
    OracleDatabase database = new OracleDatabase(pool, 0,
        new DatabaseUtils(config.sid(), config.numericMapping(), config.defaultTimezone(),
            config.defaultTimezoneDate(), config.dateMapping(), config.numericDefaultScale()),
        config, NullStreamingMetrics.getInstance());
    // The table's schema at the current SCN, as the snapshot planner reads it.
    TableSchemaSnapshot tableSchema = database.snapshotTableSchema(EMP);
    assertEquals(List.of("ID"), tableSchema.keyFields());
    assertEquals(oracle.currentScn(), tableSchema.scn().value());
    OracleCdcRecordContext context = config.recordContext(EMP)
        .changeSchema(tableSchema.valueSchema(), "ID");
    OracleSnapshotGenerator generator = new OracleSnapshotGenerator(config, database,
        new SnapshotDefinition(tableSchema), context, null, Time.SYSTEM);

    RecordQueue<OracleCdcSourceRecord> engine = RecordQueue.builder()
        .maxBatchSize(10).maxPollLinger(Duration.ofMillis(200)).build();
    long rows = engine.submit("Snapshot", "snapshot", generator::generateSnapshot).get();
    List<SourceRecord> records = new ArrayList<>(engine.poll());
    engine.stop();

    assertEquals(3L, rows);
    assertEquals(3, records.size());
    String[] names = {"Ann", "Bo", null};
    for (int i = 0; i < 3; i++) {
      Struct value = (Struct) records.get(i).value();
      assertEquals("ORCL.HR.EMP", records.get(i).topic());
      assertEquals(i + 1L, ((Number) value.get("ID")).longValue());
      assertEquals(names[i], value.get("NAME"));
      assertEquals("R", value.get("op_type"));
    }
    Map<String, ?> last = records.get(2).sourceOffset();
    assertEquals(String.valueOf(oracle.currentScn()), last.get("scn"));
    assertEquals("3", last.get("rows"));
  }
}
