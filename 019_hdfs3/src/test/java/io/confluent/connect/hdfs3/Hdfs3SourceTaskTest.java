/*
 * Drives the HDFS 3 source task over files written into a temporary folder. Helpers write Avro,
 * Parquet or raw text files under names that carry the topic, partition and start and end offsets,
 * build settings for a format class, and run one task over every partition folder on disk, with
 * stored offsets looked up in a map, until an expected number of records arrive or a poll returns
 * null. The tests check record order across files and partitions, resuming after a stored offset,
 * both error behaviours on malformed JSON, an empty Parquet file, and how the generic reader
 * treats an empty file.
 */
package io.confluent.connect.hdfs3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.connect.cloud.storage.source.GenericOffset;
import io.confluent.connect.cloud.storage.source.StorageObjectMetadata;
import io.confluent.connect.cloud.storage.source.util.FileListConverter;
import io.confluent.connect.cloud.storage.source.util.SourceRecordOffset;
import io.confluent.connect.cloud.storage.source.util.StorageObjectSourceReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads files laid out as an HDFS sink writes them, {@code topics/<topic>/partition=<n>/
 * <topic>+<n>+<start>+<end>.<ext>}, from a local Hadoop file system ({@code file:} URL).
 */
public class Hdfs3SourceTaskTest {

  /**
   * The Avro writer, the Parquet writer and person() all share this schema: a required int id and
   * a required string name.
   */
  private static final Schema SCHEMA = SchemaBuilder.record("person").fields()
      .requiredInt("id").requiredString("name").endRecord();

  /**
   * Each test gets a fresh folder, so no files are left over from another test.
   */
  @Rule
  public final TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void readsAvroFilesOfTwoPartitionsAndResumesAfterTheStoredOffset() throws Exception {
    // Partition 0 gets two files: a, b, c with offsets 0 to 2, then d, e with offsets 3 to 4.
    writeAvro("orders", 0, 0, "a", "b", "c");
    writeAvro("orders", 0, 3, "d", "e");
    writeAvro("orders", 1, 0, "x", "y");
    Map<String, String> props = props("io.confluent.connect.hdfs3.format.avro.AvroFormat");

    // An empty map of stored offsets makes every partition start from its first file.
    List<SourceRecord> records = poll(props, new HashMap<>(), 7);
    assertEquals(List.of("orders/0/a", "orders/0/b", "orders/0/c", "orders/0/d", "orders/0/e",
        "orders/1/x", "orders/1/y"), describe(records));

    // The offset stored with "d" leads to "e", in the second file of partition 0.
    SourceRecord d = records.get(3);
    Map<Map<String, Object>, Map<String, Object>> stored = new HashMap<>();
    stored.put(new HashMap<>(d.sourcePartition()), new HashMap<>(d.sourceOffset()));
    // x and y are read again because their partition has no stored offset, so it starts over.
    assertEquals(List.of("orders/0/e", "orders/1/x", "orders/1/y"),
        describe(poll(props, stored, 3)));
  }

  @Test
  public void skipsTheRestOfAJsonFileAfterAMalformedRecordOrFails() throws Exception {
    // The second line, {"name":, is cut off; with "log" the rest of that file, including c, is
    // skipped and reading goes on with the next file, so a and d come through.
    write("logs", 0, 0, "json", "{\"name\":\"a\"}\n{\"name\":\n{\"name\":\"c\"}\n");
    write("logs", 0, 3, "json", "{\"name\":\"d\"}\n");
    Map<String, String> props = props("io.confluent.connect.hdfs3.format.json.JsonFormat");
    props.put("behavior.on.error", "log");
    assertEquals(List.of("logs/0/a", "logs/0/d"), describe(poll(props, new HashMap<>(), 2)));

    props.put("behavior.on.error", "fail");
    // With "fail", the same malformed line makes poll throw ConnectException.
    assertThrows(ConnectException.class, () -> poll(props, new HashMap<>(), 2));
  }

  @Test
  public void readsParquetFiles() throws Exception {
    String name = "topics/sales/partition=2/sales+2+0000000000+0000000001.parquet";
    File file = new File(temp.getRoot(), name);
    file.getParentFile().mkdirs();
    // AvroParquetWriter writes through a Hadoop Path made from the file's URI, that is, through
    // the local file system.
    try (ParquetWriter<GenericRecord> writer = AvroParquetWriter
        .<GenericRecord>builder(new Path(file.toURI()))
        .withSchema(SCHEMA).withConf(new Configuration()).build()) {
      writer.write(person(1, "p"));
      writer.write(person(2, "q"));
    }
    Map<String, String> props = props("io.confluent.connect.hdfs3.format.parquet.ParquetFormat");
    assertEquals(List.of("sales/2/p", "sales/2/q"), describe(poll(props, new HashMap<>(), 2)));
  }

  @Test
  public void skipsAnEmptyParquetFile() throws Exception {
    try (ParquetWriter<GenericRecord> writer = AvroParquetWriter
        .<GenericRecord>builder(new Path(file("sales", 2, 0, 0, "parquet").toURI()))
        .withSchema(SCHEMA).withConf(new Configuration()).build()) {
      writer.write(person(0, "p"));
    }
    // This second file, for offsets 1 to 1, is built and closed without a row, which leaves a
    // Parquet file that holds no records.
    AvroParquetWriter.<GenericRecord>builder(new Path(file("sales", 2, 1, 1, "parquet").toURI()))
        .withSchema(SCHEMA).withConf(new Configuration()).build().close();
    Map<String, String> props = props("io.confluent.connect.hdfs3.format.parquet.ParquetFormat");
    // The task goes on to the empty file after the first one.
    assertEquals(List.of("sales/2/p"), describe(poll(props, new HashMap<>(), 2)));
  }

  @Test
  public void genericReaderSendsNoRecordForAnEmptyFile() throws Exception {
    // The file name is built by file() with start 0 and end 1, the same name that is spelled out a
    // few lines below.
    write("logs", 0, 0, "json", "");
    Map<String, String> props = props("io.confluent.connect.hdfs3.format.json.JsonFormat");
    Hdfs3SourceConnectorConfig config = new Hdfs3SourceConnectorConfig(props);
    String path = storeUrl() + "topics/logs/partition=0/logs+0+0000000000+0000000001.json";
    StorageObjectMetadata metadata = new StorageObjectMetadata(path, Instant.EPOCH);
    // The completed list starts empty and must be mutable, because nextGenericRecord adds the
    // file's metadata to it.
    GenericOffset offset = new GenericOffset(Instant.EPOCH, new ArrayList<>());

    // Offset 0 reads from the start without a skip; an empty file is at its end at once, so the
    // reader returns no record and marks the file completed.
    SourceRecordOffset next = new StorageObjectSourceReader(config, new FileListConverter())
        .nextGenericRecord(new Hdfs3Storage(config).open(path), metadata, 0, "logs", null,
            "task-0", offset, "dead-letters");
    assertNull(next.getRecord());
    assertTrue(next.isEof());
    assertEquals(List.of(metadata), offset.completed());
  }

  private Map<String, String> props(String format) {
    Map<String, String> props = new HashMap<>();
    props.put("store.url", storeUrl());
    props.put("format.class", format);
    props.put("record.batch.max.size", "2");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9");
    // The connector refuses to start without a licence; the task runs as Connect drives it.
    assertThrows(ConnectException.class, () -> new Hdfs3SourceConnector().start(props));
    return props;
  }

  /**
   * Runs one task over every partition folder, as the connector assigns them, until the given
   * number of records came.
   */
  private List<SourceRecord> poll(Map<String, String> connectorProps,
      Map<Map<String, Object>, Map<String, Object>> stored, int expected) throws Exception {
    // One folder URL per topic/partition directory that exists on disk, each ending in a slash, in
    // the order listFiles returns them.
    List<String> folders = new ArrayList<>();
    for (File topic : new File(temp.getRoot(), "topics").listFiles()) {
      for (File partition : topic.listFiles()) {
        folders.add(storeUrl() + "topics/" + topic.getName() + "/" + partition.getName() + "/");
      }
    }
    Map<String, String> props = new HashMap<>(connectorProps);
    props.put("folders", String.join(",", folders));
    props.put("task.id", "0");
    SourceTaskContext context = mock(SourceTaskContext.class);
    OffsetStorageReader reader = mock(OffsetStorageReader.class);
    when(context.offsetStorageReader()).thenReturn(reader);
    // A stored offset is found by a partition map equal to the one the task asks for; any other
    // map gets null.
    when(reader.offset(any())).thenAnswer(call -> stored.get(call.getArgument(0)));
    Hdfs3SourceTask task = new Hdfs3SourceTask();
    task.initialize(context);
    task.start(props);
    List<SourceRecord> records = new ArrayList<>();
    try {
      // Polling stops at the expected count or at a null batch; the whole of the last batch is
      // kept even if it goes past the count.
      while (records.size() < expected) {
        List<SourceRecord> batch = task.poll();
        if (batch == null) {
          break;
        }
        records.addAll(batch);
      }
    } finally {
      task.stop();
    }
    return records;
  }

  private static List<String> describe(List<SourceRecord> records) {
    List<String> described = new ArrayList<>();
    for (SourceRecord record : records) {
      Object value = record.value();
      // Depending on the format, a value comes either as a Struct or as a Map; both are read by
      // the key "name".
      Object name = value instanceof Struct ? ((Struct) value).get("name") : ((Map<?, ?>) value).get("name");
      described.add(record.topic() + "/" + record.kafkaPartition() + "/" + name);
    }
    return described;
  }

  private String storeUrl() {
    // The trailing slash lets relative paths such as "topics/..." be appended directly.
    return "file:" + temp.getRoot().getAbsolutePath() + "/";
  }

  private void writeAvro(String topic, int partition, int start, String... names) throws Exception {
    // The end offset is the start plus the count minus one: start 3 with d and e gives 3 to 4.
    File file = file(topic, partition, start, start + names.length - 1, "avro");
    try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(SCHEMA))) {
      writer.create(SCHEMA, file);
      for (int i = 0; i < names.length; i++) {
        // Each record's id equals its offset.
        writer.append(person(start + i, names[i]));
      }
    }
  }

  private void write(String topic, int partition, int start, String ext, String content)
      throws Exception {
    // The end in the name is always start + 1, whatever the content holds.
    Files.write(file(topic, partition, start, start + 1, ext).toPath(),
        content.getBytes(StandardCharsets.UTF_8));
  }

  private File file(String topic, int partition, int start, int end, String ext) {
    // Offsets are zero-padded to ten digits, so start 3 becomes 0000000003.
    File file = new File(temp.getRoot(), String.format("topics/%s/partition=%d/%s+%d+%010d+%010d.%s",
        topic, partition, topic, partition, start, end, ext));
    file.getParentFile().mkdirs();
    return file;
  }

  private static GenericRecord person(int id, String name) {
    GenericData.Record record = new GenericData.Record(SCHEMA);
    record.put("id", id);
    record.put("name", name);
    return record;
  }
}
