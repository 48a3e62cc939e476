/*
 * Drives an FTPS source task against an embedded server in the way Connect does: the task is
 * initialised with a mocked context whose offset reader supplies stored offsets, started with
 * settings, and polled until the expected files leave the input folder or a 20-second deadline
 * passes, then stopped. One test reads CSV and JSON files and checks record order, topic and
 * source partition, and that each file ends up in the finished or error folder. The other tests
 * resume a CSV file after a stored offset and take record timestamps from a column.
 */
package io.confluent.connect.ftps.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.connect.ftps.EmbeddedFtpsServer;
import io.confluent.connect.ftps.FtpsSourceConnector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.junit.ClassRule;
import org.junit.Test;

public class FtpsSourceTaskTest {

  /**
   * The server is a class rule, so every test shares it; each test therefore works in folders
   * whose names no other test uses.
   */
  @ClassRule
  public static final EmbeddedFtpsServer server = new EmbeddedFtpsServer();

  @Test
  public void readsCsvAndJsonFilesThenMovesThemAndSetsAsideAMalformedOne() throws Exception {
    Path in = server.dir("in");
    Path done = server.dir("done");
    Path error = server.dir("error");
    write(in.resolve("a.csv"), "id,name\n1,alice\n2,bob\n3,carol\n");
    write(in.resolve("b.json"), "{\"id\":4,\"name\":\"dave\"}\n{\"id\":5,\"name\":\"eve\"}\n");
    // The second line of c.json is not valid JSON, and the assertions below expect none of that
    // file's records, not even the valid first one, and expect the file itself in the error
    // folder.
    write(in.resolve("c.json"), "{\"id\":6,\"name\":\"fred\"}\n{\"id\":7,\"name\":}\n");

    Map<String, String> props = server.connectionSettings();
    props.put("kafka.topic", "ftps-topic");
    props.put("ftps.input.path", "/in");
    props.put("ftps.finished.path", "/done");
    props.put("ftps.error.path", "/error");
    props.put("ftps.cleanup.policy", "MOVE");
    // With IGNORE, the malformed file is set aside in the error path and polling goes on with the
    // next file instead of failing the task.
    props.put("ftps.behavior.on.error", "IGNORE");
    // The header line gives the field names, so "id,name" yields no record and each later row
    // becomes a struct with the fields id and name that the assertions read.
    props.put("ftps.csv.first.row.as.header", "true");
    props.put("empty.poll.wait.ms", "10");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9");

    // The connector refuses to start without a licence; the task runs as Connect drives it.
    FtpsSourceConnector connector = new FtpsSourceConnector();
    // start is expected to throw ConnectException; the task is then started directly, so task.id
    // and tasks.max are added to the same settings by hand.
    assertThrows(() -> connector.start(props));
    props.put("task.id", "0");
    props.put("tasks.max", "1");

    FtpsSourceTask task = new FtpsSourceTask();
    SourceTaskContext context = mock(SourceTaskContext.class);
    OffsetStorageReader offsets = mock(OffsetStorageReader.class);
    when(context.offsetStorageReader()).thenReturn(offsets);
    // A null offset for every partition means each file is read from its start.
    when(offsets.offset(any())).thenReturn(null);
    task.initialize(context);
    task.start(props);
    List<SourceRecord> records = new ArrayList<>();
    try {
      long deadline = System.currentTimeMillis() + 20_000;
      // The loop stops once the last good file and the malformed one have both been moved, or once
      // the deadline passes; in the second case the assertions fail instead of the test hanging.
      while (System.currentTimeMillis() < deadline
          && !(Files.exists(done.resolve("b.json")) && Files.exists(error.resolve("c.json")))) {
        List<SourceRecord> batch = task.poll();
        if (batch != null) {
          records.addAll(batch);
        }
      }
    } finally {
      // stop runs in finally, so the task is shut down even when poll throws.
      task.stop();
    }

    List<String> names = records.stream()
        .map(r -> ((Struct) r.value()).get("name").toString())
        .collect(Collectors.toList());
    // The order follows the files a, b, c, and it holds none of fred's records from the malformed
    // c.json.
    assertEquals(List.of("alice", "bob", "carol", "dave", "eve"), names);
    assertEquals("ftps-topic", records.get(0).topic());
    // The source partition is keyed by "fileName" and holds the full remote path; the resume test
    // stubs its stored offset with the same key.
    assertEquals("/in/a.csv", records.get(0).sourcePartition().get("fileName"));
    assertTrue(Files.exists(done.resolve("a.csv")));
    assertTrue(Files.exists(error.resolve("c.json")));
    assertFalse(Files.exists(in.resolve("a.csv")));
  }

  @Test
  public void resumesACsvFileWithAHeaderAfterTheStoredOffset() throws Exception {
    Path in = server.dir("resume");
    Path done = server.dir("resumed");
    server.dir("resume-error");
    write(in.resolve("a.csv"), "id,name\n1,alice\n2,bob\n3,carol\n");

    // Only a partition map equal to this one gets the stored offset; for any other map, Mockito
    // returns null.
    OffsetStorageReader offsets = mock(OffsetStorageReader.class);
    // alice, at offset 0, was sent before the task stopped.
    when(offsets.offset(Map.of("fileName", "/resume/a.csv")))
        .thenReturn(Map.<String, Object>of("offset", 0L));
    List<SourceRecord> records = pollUntilMoved(
        csvSettings("/resume", "/resumed", "/resume-error"), offsets, done.resolve("a.csv"));

    // The stored offset is that of the last record sent, and the header is not counted, so offset
    // 0 is alice and reading resumes at bob.
    assertEquals(List.of("bob", "carol"), records.stream()
        .map(r -> ((Struct) r.value()).get("name").toString())
        .collect(Collectors.toList()));
  }

  @Test
  public void csvInFieldTimestampModeTakesEachRecordsTimeFromItsTimestampColumn() throws Exception {
    Path in = server.dir("field");
    Path done = server.dir("field-done");
    server.dir("field-error");
    write(in.resolve("a.csv"), "id,at\n1,2024-01-01 10:00:00\n2,2024-01-02 10:00:00\n");

    Map<String, String> props = csvSettings("/field", "/field-done", "/field-error");
    // With schema generation turned off, the given value.schema is used; it declares "at" as the
    // Timestamp logical type over INT64, so the CSV text must be parsed into a time.
    props.put("schema.generation.enabled", "false");
    props.put("value.schema", "{\"name\":\"reading\",\"type\":\"STRUCT\",\"isOptional\":false,"
        + "\"fieldSchemas\":{\"id\":{\"type\":\"STRING\",\"isOptional\":false},"
        + "\"at\":{\"name\":\"org.apache.kafka.connect.data.Timestamp\",\"type\":\"INT64\","
        + "\"version\":1,\"isOptional\":false}}}");
    // FIELD mode takes each record's timestamp from the field named by ftps.timestamp.field
    // instead of another source.
    props.put("ftps.timestamp.mode", "FIELD");
    props.put("ftps.timestamp.field", "at");
    List<SourceRecord> records =
        pollUntilMoved(props, mock(OffsetStorageReader.class), done.resolve("a.csv"));

    // Each expected value is the row's text read as a UTC time ten hours into its day; the two
    // values are 86,400,000 ms (one day) apart, just as the rows are.
    assertEquals(List.of(1704103200000L, 1704189600000L),
        records.stream().map(SourceRecord::timestamp).collect(Collectors.toList()));
  }

  /**
   * The task settings for csv files with a header, moved from the input path to the finished one.
   */
  private static Map<String, String> csvSettings(String input, String finished, String error) {
    Map<String, String> props = server.connectionSettings();
    props.put("kafka.topic", "ftps-topic");
    props.put("ftps.input.path", input);
    props.put("ftps.finished.path", finished);
    props.put("ftps.error.path", error);
    props.put("ftps.cleanup.policy", "MOVE");
    props.put("ftps.csv.first.row.as.header", "true");
    props.put("empty.poll.wait.ms", "10");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9");
    // No connector runs here, so the task settings carry task.id and tasks.max themselves.
    props.put("task.id", "0");
    props.put("tasks.max", "1");
    return props;
  }

  /**
   * Runs the task as Connect drives it, with the given stored offsets, until the file is moved.
   */
  private static List<SourceRecord> pollUntilMoved(Map<String, String> props,
      OffsetStorageReader offsets, Path moved) throws Exception {
    FtpsSourceTask task = new FtpsSourceTask();
    SourceTaskContext context = mock(SourceTaskContext.class);
    when(context.offsetStorageReader()).thenReturn(offsets);
    task.initialize(context);
    task.start(props);
    List<SourceRecord> records = new ArrayList<>();
    try {
      long deadline = System.currentTimeMillis() + 20_000;
      // Polling ends when the given file shows up in its new folder or when 20 seconds have
      // passed.
      while (System.currentTimeMillis() < deadline && !Files.exists(moved)) {
        List<SourceRecord> batch = task.poll();
        if (batch != null) {
          records.addAll(batch);
        }
      }
    } finally {
      task.stop();
    }
    return records;
  }

  private static void write(Path file, String content) throws Exception {
    Files.write(file, content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Returns only when the runnable throws ConnectException; any other exception propagates as it
   * is, and a normal return becomes an AssertionError.
   */
  private static void assertThrows(Runnable runnable) {
    try {
      runnable.run();
    } catch (ConnectException e) {
      return;
    }
    throw new AssertionError("the connector started without a licence");
  }
}
