/*
 * Runs the SFTP sink task against an embedded SFTP server rooted in a temporary directory, then
 * reads the uploaded files straight from that local root. The server is started once for the class
 * and shared by every test, each of which writes under its own subdirectory so outputs cannot
 * collide. The write helpers build the task settings and call start, put, preCommit and stop in
 * that order, returning the committed offsets for the assertions.
 */
package io.confluent.connect.sftp;

import static org.junit.Assert.assertEquals;

import io.confluent.connect.sftp.sink.SftpSinkTask;
import io.confluent.connect.sftp.sink.format.avro.AvroFormat;
import io.confluent.connect.sftp.sink.format.csv.CsvFormat;
import io.confluent.connect.sftp.sink.format.json.JsonFormat;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sink task writes records of two partitions as files on an SFTP server on 127.0.0.1, one file
 * per partition and flush, which the test reads back.
 */
public class SftpSinkTaskTest {
  private static final Schema SCHEMA = SchemaBuilder.struct().name("order")
      .field("id", Schema.INT32_SCHEMA).field("item", Schema.STRING_SCHEMA).build();
  private static EmbeddedSftpServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    // Passes port 0 and later reads the real port back through port() instead of fixing a number.
    server = new EmbeddedSftpServer(0, Files.createTempDirectory("sftp-sink"), "user", "secret");
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.close();
  }

  private Map<TopicPartition, OffsetAndMetadata> write(Class<?> format, String dir) throws Exception {
    List<SinkRecord> records = new ArrayList<>();
    // Alternates records between partitions 0 and 1; the offset 10 * partition + i / 2 gives
    // partition 0 offsets 0, 1, 2 (ids 0, 2, 4) and partition 1 offsets 10, 11 (ids 1, 3).
    for (int i = 0; i < 5; i++) {
      int partition = i % 2;
      Struct value = new Struct(SCHEMA).put("id", i).put("item", "item-" + i);
      records.add(new SinkRecord("orders", partition, null, null, SCHEMA, value, 10 * partition + i / 2));
    }
    return write(format, dir, records);
  }

  private Map<TopicPartition, OffsetAndMetadata> write(Class<?> format, String dir,
      List<SinkRecord> records) throws Exception {
    // The working directory is created ahead of the task, which is pointed at it through
    // sftp.working.dir.
    Files.createDirectories(server.root.resolve(dir));
    Map<String, String> settings = new HashMap<>();
    settings.put("topics", "orders");
    settings.put("sftp.host", "127.0.0.1");
    settings.put("sftp.port", String.valueOf(server.port()));
    settings.put("sftp.username", "user");
    settings.put("sftp.password", "secret");
    settings.put("sftp.working.dir", "/" + dir);
    settings.put("format.class", format.getName());
    // With two records per file, partition 0 flushes ids 0 and 2 and keeps id 4 buffered, while
    // partition 1 flushes ids 1 and 3.
    settings.put("flush.size", "2");
    SftpSinkTask task = new SftpSinkTask();
    task.start(settings);
    task.put(records);
    // preCommit is called before stop so that the offsets reflect only the flushed files.
    Map<TopicPartition, OffsetAndMetadata> offsets = task.preCommit(new HashMap<>());
    task.stop();
    return offsets;
  }

  @Test
  public void writesJsonFilesPerPartition() throws Exception {
    Map<TopicPartition, OffsetAndMetadata> offsets = write(JsonFormat.class, "json");

    // Next offset after the last flushed record: 1 + 1 = 2 for partition 0, and 11 + 1 = 12 for
    // partition 1.
    assertEquals(2L, offsets.get(new TopicPartition("orders", 0)).offset());
    assertEquals(12L, offsets.get(new TopicPartition("orders", 1)).offset());
    // File names carry the topic, the partition and the zero-padded offset of the file's first
    // record, so partition 1 starts at 10.
    Path p0 = server.root.resolve("json/orders/partition=0/orders+0+0000000000.json");
    assertEquals(Arrays.asList("{\"id\":0,\"item\":\"item-0\"}", "{\"id\":2,\"item\":\"item-2\"}"), Files.readAllLines(p0));
    Path p1 = server.root.resolve("json/orders/partition=1/orders+1+0000000010.json");
    assertEquals(Arrays.asList("{\"id\":1,\"item\":\"item-1\"}", "{\"id\":3,\"item\":\"item-3\"}"), Files.readAllLines(p1));
  }

  @Test
  public void writesAvroFilesPerPartition() throws Exception {
    Map<TopicPartition, OffsetAndMetadata> offsets = write(AvroFormat.class, "avro");

    assertEquals(2, offsets.size());
    List<String> items = new ArrayList<>();
    for (String file : new String[]{"partition=0/orders+0+0000000000.avro", "partition=1/orders+1+0000000010.avro"}) {
      try (InputStream in = Files.newInputStream(server.root.resolve("avro/orders/" + file));
           DataFileStream<GenericRecord> reader = new DataFileStream<>(in, new GenericDatumReader<>())) {
        for (GenericRecord record : reader) {
          items.add(record.get("id") + ":" + record.get("item"));
        }
      }
    }
    // Files are read in partition order, so the ids from partition 0 come before those from
    // partition 1.
    assertEquals(Arrays.asList("0:item-0", "2:item-2", "1:item-1", "3:item-3"), items);
  }

  @Test
  public void writesAnArrayFieldOfOtherThanOneElementAsItsJsonTextInCsv() throws Exception {
    Schema schema = SchemaBuilder.struct().name("tagged").field("id", Schema.INT32_SCHEMA)
        .field("tags", SchemaBuilder.array(Schema.INT32_SCHEMA).build()).build();
    List<SinkRecord> records = Arrays.asList(
        new SinkRecord("orders", 0, null, null, schema,
            new Struct(schema).put("id", 0).put("tags", Arrays.asList(1, 2)), 0),
        new SinkRecord("orders", 0, null, null, schema,
            new Struct(schema).put("id", 1).put("tags", Arrays.asList()), 1));
    // Two records at offsets 0 and 1 match the flush size, so they form exactly one file.
    write(CsvFormat.class, "csv", records);

    Path file = server.root.resolve("csv/orders/partition=0/orders+0+0000000000.csv");
    // Starts with a header of field names; the two-element array's text holds a comma and is
    // quoted, while the empty array is written bare.
    assertEquals(Arrays.asList("id,tags", "0,\"[1,2]\"", "1,[]"), Files.readAllLines(file));
  }
}
