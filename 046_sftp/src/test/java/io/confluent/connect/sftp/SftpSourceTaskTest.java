package io.confluent.connect.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.connect.sftp.source.AbstractSftpSourceTask;
import io.confluent.connect.sftp.source.SftpBinaryFileSourceTask;
import io.confluent.connect.sftp.source.SftpCsvSourceTask;
import io.confluent.connect.sftp.source.SftpJsonSourceTask;
import io.confluent.connect.sftp.source.SftpSchemaLessJsonSourceTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each source task against an SFTP server on 127.0.0.1: files uploaded to the input folder become
 * records, and once the records are committed the file is moved to the finished (or error) folder.
 */
public class SftpSourceTaskTest {
  private static EmbeddedSftpServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new EmbeddedSftpServer(0, Files.createTempDirectory("sftp-source"), "user", "secret");
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.close();
  }

  @Before
  public void folders() throws Exception {
    for (String dir : new String[]{"in", "done", "error"}) {
      Path path = server.root.resolve(dir);
      Files.createDirectories(path);
      try (java.util.stream.Stream<Path> files = Files.list(path)) {
        for (Path file : (Iterable<Path>) files::iterator) {
          Files.delete(file);
        }
      }
    }
  }

  static Map<String, String> settings(String pattern) {
    Map<String, String> settings = new HashMap<>();
    settings.put("sftp.host", "127.0.0.1");
    settings.put("sftp.port", String.valueOf(server.port()));
    settings.put("sftp.username", "user");
    settings.put("sftp.password", "secret");
    settings.put("input.path", "/in");
    settings.put("finished.path", "/done");
    settings.put("error.path", "/error");
    settings.put("input.file.pattern", pattern);
    settings.put("kafka.topic", "files");
    settings.put("empty.poll.wait.ms", "10");
    settings.put("behavior.on.error", "IGNORE");
    return settings;
  }

  private void upload(String name, String content) throws Exception {
    Files.write(server.root.resolve("in").resolve(name), content.getBytes(StandardCharsets.UTF_8));
  }

  /** Polls until the file is moved out of the input folder, committing every record on the way. */
  private List<SourceRecord> run(AbstractSftpSourceTask<?> task, Map<String, String> settings, String file) throws Exception {
    return run(task, settings, file, mock(OffsetStorageReader.class));
  }

  private List<SourceRecord> run(AbstractSftpSourceTask<?> task, Map<String, String> settings, String file,
      OffsetStorageReader offsets) throws Exception {
    SourceTaskContext context = mock(SourceTaskContext.class);
    when(context.offsetStorageReader()).thenReturn(offsets);
    task.initialize(context);
    task.start(settings);
    List<SourceRecord> all = new ArrayList<>();
    try {
      for (int i = 0; i < 50 && Files.exists(server.root.resolve("in").resolve(file)); i++) {
        List<SourceRecord> records = task.poll();
        if (records != null) {
          all.addAll(records);
          for (SourceRecord record : records) {
            task.commitRecord(record, null);
          }
        }
      }
    } finally {
      task.stop();
      task.poll();
    }
    return all;
  }

  @Test
  public void csvRowsBecomeRecordsAndTheFileIsMoved() throws Exception {
    upload("people.csv", "id,name\n1,ann\n2,bob\n3,cy\n");
    Map<String, String> settings = settings(".*\\.csv");
    settings.put("schema.generation.enabled", "true");
    settings.put("schema.generation.key.fields", "id");
    settings.put("csv.first.row.as.header", "true");

    List<SourceRecord> records = run(new SftpCsvSourceTask(), settings, "people.csv");

    assertEquals(3, records.size());
    Struct value = (Struct) records.get(1).value();
    assertEquals("2", value.get("id"));
    assertEquals("bob", value.get("name"));
    assertEquals("2", ((Struct) records.get(1).key()).get("id"));
    assertEquals("files", records.get(1).topic());
    assertTrue(Files.exists(server.root.resolve("done/people.csv")));
  }

  @Test
  public void csvFileWithAShortRowGoesToTheErrorFolder() throws Exception {
    upload("bad.csv", "1,ann\n2\n");
    Map<String, String> settings = settings(".*\\.csv");
    settings.put("key.schema", "{\"name\":\"k\",\"type\":\"STRUCT\",\"isOptional\":false,\"fieldSchemas\":{}}");
    settings.put("value.schema", "{\"name\":\"v\",\"type\":\"STRUCT\",\"isOptional\":false,\"fieldSchemas\":"
        + "{\"id\":{\"type\":\"INT32\",\"isOptional\":false},\"name\":{\"type\":\"STRING\",\"isOptional\":true}}}");
    settings.put("csv.prevalidate.entire.file.schema", "true");

    List<SourceRecord> records = run(new SftpCsvSourceTask(), settings, "bad.csv");

    assertTrue(records.isEmpty());
    assertTrue(Files.exists(server.root.resolve("error/bad.csv")));
    assertFalse(Files.exists(server.root.resolve("done/bad.csv")));
  }

  @Test
  public void csvWithSeparatorZeroResumedAtOffsetZeroSplitsAndKeepsEveryRow() throws Exception {
    upload("rfc.csv", "1,ann\n2,bob\n");
    Map<String, String> settings = settings(".*\\.csv");
    settings.put("schema.generation.enabled", "true");
    settings.put("csv.separator.char", "0");
    OffsetStorageReader offsets = mock(OffsetStorageReader.class);
    when(offsets.offset(any())).thenReturn(Map.of("offset", 0L));

    List<SourceRecord> records = run(new SftpCsvSourceTask(), settings, "rfc.csv", offsets);

    assertEquals(2, records.size());
    Struct value = (Struct) records.get(0).value();
    assertEquals("1", value.get("column01"));
    assertEquals("ann", value.get("column02"));
  }

  @Test
  public void jsonArrayFieldPassesTheMaxRecordSizeCheck() throws Exception {
    upload("tags.json", "{\"id\":1,\"tags\":[\"a\",\"b\"]}\n");
    Map<String, String> settings = settings(".*\\.json");
    settings.put("sftp.max.record.size", "1000");
    settings.put("key.schema", "{\"name\":\"k\",\"type\":\"STRUCT\",\"isOptional\":false,\"fieldSchemas\":{}}");
    settings.put("value.schema", "{\"name\":\"v\",\"type\":\"STRUCT\",\"isOptional\":false,\"fieldSchemas\":"
        + "{\"id\":{\"type\":\"INT64\",\"isOptional\":false},\"tags\":{\"type\":\"ARRAY\",\"isOptional\":false,"
        + "\"valueSchema\":{\"type\":\"STRING\",\"isOptional\":false}}}}");

    List<SourceRecord> records = run(new SftpJsonSourceTask(), settings, "tags.json");

    assertEquals(1, records.size());
    assertEquals(List.of("a", "b"), ((Struct) records.get(0).value()).get("tags"));
    assertTrue(Files.exists(server.root.resolve("done/tags.json")));
  }

  @Test
  public void jsonObjectsBecomeTypedRecords() throws Exception {
    upload("orders.json", "{\"id\":7,\"item\":\"pen\",\"price\":1.5}\n{\"id\":8,\"item\":\"ink\",\"price\":2.25}\n");
    Map<String, String> settings = settings(".*\\.json");
    settings.put("schema.generation.enabled", "true");
    settings.put("schema.generation.key.fields", "id");

    List<SourceRecord> records = run(new SftpJsonSourceTask(), settings, "orders.json");

    assertEquals(2, records.size());
    Struct value = (Struct) records.get(1).value();
    assertEquals(8L, value.get("id"));
    assertEquals("ink", value.get("item"));
    assertEquals(2.25, value.get("price"));
    assertEquals(8L, ((Struct) records.get(1).key()).get("id"));
    assertTrue(Files.exists(server.root.resolve("done/orders.json")));
  }

  @Test
  public void schemalessJsonValuesBecomeStrings() throws Exception {
    upload("events.json", "{\"a\":{\"b\":1}}\n[1,2]\n");

    List<SourceRecord> records = run(new SftpSchemaLessJsonSourceTask(), settings(".*\\.json"), "events.json");

    assertEquals(2, records.size());
    assertEquals("{\"a\":{\"b\":1}}", records.get(0).value());
    assertEquals("[1,2]", records.get(1).value());
    assertTrue(Files.exists(server.root.resolve("done/events.json")));
  }

  @Test
  public void genericConnectorRunsTheTaskOfItsFormat() {
    Map<String, String> settings = settings(".*");
    settings.put("input.file.parser.format", "csv");
    SftpGenericSourceConnector connector = new SftpGenericSourceConnector();
    connector.initialize(mock(org.apache.kafka.connect.source.SourceConnectorContext.class));
    connector.start(settings);

    assertEquals(SftpCsvSourceTask.class, connector.taskClass());
    assertEquals(java.util.Collections.singletonList(settings), connector.taskConfigs(3));
  }

  @Test
  public void binaryFileBecomesOneRecordAndIsDeleted() throws Exception {
    upload("blob.bin", "\u0001\u0002abc");
    Map<String, String> settings = settings(".*\\.bin");
    settings.put("cleanup.policy", "DELETE");

    List<SourceRecord> records = run(new SftpBinaryFileSourceTask(), settings, "blob.bin");

    assertEquals(1, records.size());
    assertArrayEquals("\u0001\u0002abc".getBytes(StandardCharsets.UTF_8), (byte[]) records.get(0).value());
    assertFalse(Files.exists(server.root.resolve("done/blob.bin")));
  }
}
