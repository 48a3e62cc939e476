/*
 * Tests that the connector refuses to start without a licence, and tests the change-event record
 * converter's handling of a user DDL row. It also checks that a stored table schema survives a
 * round trip through its text description, and that CLOB writes are decoded from redo SQL. The
 * converter test builds a one-task configuration that places ORCL.HR.EMP on partition 0 and
 * derives a record context keyed on ID. It then feeds the converter redo rows in SCN order, so the
 * converter must hold the schema change from the DDL row before it converts the insert that
 * follows.
 */
package io.confluent.connect.oracle.cdc.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import io.confluent.connect.oracle.cdc.OracleCdcSourceConnector;
import io.confluent.connect.oracle.cdc.OracleCdcSourceTaskConfig;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TableSchema;
import io.confluent.connect.oracle.cdc.metrics.Rps;
import io.confluent.connect.oracle.cdc.plan.TablePlacementPlan;
import io.confluent.connect.oracle.cdc.record.lob.LobOutputStream;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.util.StructConverter;
import io.confluent.connect.oracle.cdc.util.metrics.NullStreamingMetrics;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import oracle.sql.CharacterSet;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.junit.Test;

/**
 * The connector's licence check, and the schema changes of the change-event job (its row changes
 * run in ChangeEventGeneratorTest).
 */
public class OracleChangeEventSourceRecordConverterTest {

  /**
   * ORCL, HR and EMP match oracle.sid, the inclusion regex, and the SEG_OWNER and TABLE_NAME of
   * every redo row.
   */
  private static final TableId EMP = new TableId("ORCL", "HR", "EMP");
  /**
   * The partition the redo rows are taken from, passed to convert together with each row's offset.
   */
  private static final TopicPartition REDO = new TopicPartition("redo-log-topic", 0);

  /**
   * The minimal connector properties; no licence property is among them, which is why the start
   * test expects licence validation to fail.
   */
  private static Map<String, String> settings() {
    Map<String, String> props = new HashMap<>();
    props.put("name", "oracle-cdc");
    props.put("oracle.server", "127.0.0.1");
    props.put("oracle.sid", "ORCL");
    props.put("oracle.username", "cdc");
    props.put("oracle.password", "cdc");
    props.put("table.inclusion.regex", "ORCL[.]HR[.]EMP");
    props.put("value.converter", "org.apache.kafka.connect.json.JsonConverter");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return props;
  }

  /**
   * Builds one row in RedoLogRecordSchema. COMMIT_SCN is always scn + 1 and the timestamp and row
   * id are fixed, so rows differ only by operation code, SCN and SQL text; callers add INFO when
   * they need it.
   */
  private static Struct redo(byte opCode, long scn, String sql) {
    return new Struct(RedoLogRecordSchema.getSchema())
        .put("SCN", scn)
        .put("COMMIT_SCN", scn + 1)
        .put("TIMESTAMP", new Date(1_700_000_000_000L))
        .put("OPERATION_CODE", opCode)
        .put("SEG_OWNER", "HR")
        .put("TABLE_NAME", "EMP")
        .put("ROW_ID", "AAAR3sAAEAAAACXAAA")
        .put("SQL_REDO", sql);
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    ConnectException e = assertThrows(ConnectException.class,
        () -> new OracleCdcSourceConnector().start(settings()));
    assertEquals("Error validating license", e.getMessage());
  }

  @Test
  public void appliesUserDdlToTheRowsAfterIt() {
    Map<String, String> props = settings();
    props.put("task.id", "0");
    // Assigns EMP to partition 0; asString turns the plan into the text form stored under
    // table.placement.
    props.put("table.placement",
        TablePlacementPlan.builder().addTableToPartition(0, EMP).build().asString());
    OracleCdcSourceTaskConfig config = new OracleCdcSourceTaskConfig(props);
    Schema schema = SchemaBuilder.struct()
        .field("ID", Schema.INT64_SCHEMA)
        .field("NAME", Schema.OPTIONAL_STRING_SCHEMA)
        .build();
    // The starting schema has ID as the key and an optional NAME; DEPT does not exist until the
    // DDL row adds it.
    OracleCdcRecordContext context = config.recordContext(EMP).changeSchema(schema, "ID");
    TimeZone utc = TimeZone.getTimeZone("UTC");
    // Using UTC for both StructConverter zones keeps any time conversion independent of the
    // machine's zone.
    OracleChangeEventSourceRecordConverter converter = new OracleChangeEventSourceRecordConverter(
        context, "ORCL.HR.EMP", new StructConverter(utc, utc), config,
        NullStreamingMetrics.getInstance());
    // One Rps for the table is passed to every convert call.
    Rps rps = new Rps(EMP);

    // A user DDL row changes the table's schema for the rows after it.
    assertNull(converter.convert(
        redo((byte) 5, 104, "ALTER TABLE \"HR\".\"EMP\" ADD \"DEPT\" VARCHAR2(10)")
            .put("INFO", "USER DDL"), "group", REDO, new OffsetAndMetadata(14), rps));
    // The DDL row at SCN 104 (operation code 5, INFO USER DDL) returns null, so it produces no
    // record. The insert at SCN 105, offset 15, then carries DEPT, which the converter can only
    // map if it applied the ALTER text to its schema; '8' becomes the INT64 8L.
    Struct added = (Struct) converter.convert(
        redo((byte) 1, 105,
            "insert into \"HR\".\"EMP\"(\"ID\",\"NAME\",\"DEPT\") values ('8','Bo','R&D');"),
        "group", REDO, new OffsetAndMetadata(15), rps).get(0).value();
    assertEquals(8L, added.get("ID"));
    assertEquals("R&D", added.get("DEPT"));
  }

  @Test
  public void keepsKeyFieldsWithDefaultsInTheStoredTableSchema() {
    Schema value = SchemaBuilder.struct()
        .field("ID", SchemaBuilder.int64().defaultValue(0L).build())
        .field("NAME", Schema.OPTIONAL_STRING_SCHEMA)
        .build();
    TimeZone utc = TimeZone.getTimeZone("UTC");
    // ID is both the key and a field with default 0. toDescription and parseFromDescription must
    // keep the key list and that default for the parsed schema to equal the stored one.
    TableSchema stored = new TableSchema(EMP, List.of("ID"), value);
    TableSchema parsed = TableSchema.parseFromDescription(EMP, stored.toDescription(),
        new StructConverter(utc, utc));
    assertEquals(stored, parsed);
  }

  @Test
  public void writesClobContentAsTheRedoStatementQuotesIt() throws Exception {
    CharacterSet utf8 = CharacterSet.make(CharacterSet.AL32UTF8_CHARSET);
    LobOutputStream clob = LobOutputStream.newLobOutputStream(utf8, utf8);
    // The buffer literal is read from the PL/SQL text with doubled quotes collapsed, so 'it''s'
    // yields it's, the 4 characters named in dbms_lob.write.
    clob.write("buf_c := 'it''s';\n dbms_lob.write(loc_c, 4, 1, buf_c);");
    assertEquals("it's", clob.toString("UTF-8"));
    LobOutputStream empty = LobOutputStream.newLobOutputStream(utf8, utf8);
    // EMPTY_CLOB() with length 0 writes nothing, so the stream stays at size 0.
    empty.write("buf_c := EMPTY_CLOB();\n dbms_lob.write(loc_c, 0, 1, buf_c);");
    assertEquals(0, empty.size());
  }
}
