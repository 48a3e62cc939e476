package io.confluent.connect.ftps.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.connect.ftps.EmbeddedFtpsServer;
import io.confluent.connect.ftps.FtpsSinkConnector;
import io.confluent.connect.ftps.sink.format.avro.AvroFormat;
import io.confluent.connect.ftps.sink.format.csv.CsvFormat;
import io.confluent.connect.ftps.sink.format.parquet.ParquetFormat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTaskContext;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.junit.ClassRule;
import org.junit.Test;

public class FtpsSinkTaskTest {

  @ClassRule
  public static final EmbeddedFtpsServer server = new EmbeddedFtpsServer();

  private static final Schema SCHEMA = SchemaBuilder.struct().name("person")
      .field("id", Schema.INT32_SCHEMA).field("name", Schema.STRING_SCHEMA).build();
  private static final TopicPartition P0 = new TopicPartition("people", 0);
  private static final TopicPartition P1 = new TopicPartition("people", 1);

  @Test
  public void writesRecordsOfTwoPartitionsAsCsvAvroAndParquetFiles() throws Exception {
    Path csvDir = server.dir("csv");
    Map<TopicPartition, OffsetAndMetadata> offsets = run(CsvFormat.class, "/csv");
    assertEquals(3L, offsets.get(P0).offset());
    assertEquals(13L, offsets.get(P1).offset());
    assertEquals("0,p0-0\n1,p0-1\n2,p0-2\n", read(
        csvDir.resolve("people/partition=0/people+0+0000000000.csv")));
    assertEquals("10,p1-10\n11,p1-11\n12,p1-12\n", read(
        csvDir.resolve("people/partition=1/people+1+0000000010.csv")));

    Path avroDir = server.dir("avro");
    run(AvroFormat.class, "/avro");
    List<String> names = new ArrayList<>();
    try (DataFileReader<GenericRecord> reader = new DataFileReader<>(
        avroDir.resolve("people/partition=1/people+1+0000000010.avro").toFile(),
        new GenericDatumReader<>())) {
      for (GenericRecord record : reader) {
        names.add(record.get("id") + ":" + record.get("name"));
      }
    }
    assertEquals(List.of("10:p1-10", "11:p1-11", "12:p1-12"), names);

    // Parquet writes its footer when the file is committed.
    Path parquetDir = server.dir("parquet");
    run(ParquetFormat.class, "/parquet");
    names.clear();
    try (ParquetReader<GenericRecord> reader = AvroParquetReader.<GenericRecord>builder(
        HadoopInputFile.fromPath(new org.apache.hadoop.fs.Path(parquetDir.resolve(
            "people/partition=0/people+0+0000000000.parquet").toUri()), new Configuration()))
        .build()) {
      for (GenericRecord record = reader.read(); record != null; record = reader.read()) {
        names.add(record.get("id") + ":" + record.get("name"));
      }
    }
    assertEquals(List.of("0:p0-0", "1:p0-1", "2:p0-2"), names);
  }

  @Test
  public void keepsTheWriterOfAPartitionThatStaysAssignedOnARebalance() throws Exception {
    Path dir = server.dir("rebalance");
    FtpsSinkTask task = startCsvTask("/rebalance", Set.of(P0));
    task.put(List.of(record(P0, 0), record(P0, 1)));
    // P1 comes and goes while two records of P0 are not in a file yet.
    task.open(Set.of(P1));
    task.close(Set.of(P1));
    task.put(List.of(record(P0, 2)));
    assertEquals(3L, task.preCommit(Map.of()).get(P0).offset());
    task.close(Set.of(P0));
    task.stop();
    assertEquals("0,p0-0\n1,p0-1\n2,p0-2\n", read(
        dir.resolve("people/partition=0/people+0+0000000000.csv")));
  }

  @Test
  public void writesANullOptionalFieldAsAnEmptyCsvColumn() throws Exception {
    Path dir = server.dir("nulls");
    Schema schema = SchemaBuilder.struct().name("person").field("id", Schema.INT32_SCHEMA)
        .field("name", Schema.OPTIONAL_STRING_SCHEMA).build();
    FtpsSinkTask task = startCsvTask("/nulls", Set.of(P0));
    List<SinkRecord> records = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      records.add(new SinkRecord("people", 0, null, null, schema, new Struct(schema).put("id", i), i));
    }
    task.put(records);
    task.close(Set.of(P0));
    task.stop();
    assertEquals("0,\n1,\n2,\n", read(
        dir.resolve("people/partition=0/people+0+0000000000.csv")));
  }

  private static FtpsSinkTask startCsvTask(String dir, Set<TopicPartition> assignment) {
    Map<String, String> props = server.connectionSettings();
    props.put("topics", "people");
    props.put("ftps.working.dir", dir);
    props.put("format.class", CsvFormat.class.getName());
    props.put("flush.size", "3");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9");
    FtpsSinkTask task = new FtpsSinkTask();
    SinkTaskContext context = mock(SinkTaskContext.class);
    when(context.assignment()).thenReturn(assignment);
    task.initialize(context);
    task.start(props);
    return task;
  }

  @Test
  public void validationReportsAMissingWorkingDirectory() throws Exception {
    server.dir("present");
    Map<String, String> props = server.connectionSettings();
    props.put("topics", "people");
    props.put("format.class", CsvFormat.class.getName());
    props.put("flush.size", "3");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9");
    props.put("ftps.working.dir", "/present");
    assertEquals(List.of(), errors(props, "ftps.working.dir"));
    props.put("ftps.working.dir", "/absent");
    assertEquals(1, errors(props, "ftps.working.dir").size());
  }

  private static List<String> errors(Map<String, String> props, String key) {
    return new FtpsSinkConnector().validate(props).configValues().stream()
        .filter(value -> value.name().equals(key))
        .flatMap(value -> value.errorMessages().stream())
        .collect(Collectors.toList());
  }

  private Map<TopicPartition, OffsetAndMetadata> run(Class<?> format, String dir) {
    Map<String, String> props = server.connectionSettings();
    props.put("topics", "people");
    props.put("ftps.working.dir", dir);
    props.put("format.class", format.getName());
    props.put("flush.size", "3");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9");

    // The connector refuses to start without a licence; the task runs as Connect drives it.
    try {
      new FtpsSinkConnector().start(props);
      fail("the connector started without a licence");
    } catch (ConnectException expected) {
      // refused
    }

    FtpsSinkTask task = new FtpsSinkTask();
    SinkTaskContext context = mock(SinkTaskContext.class);
    when(context.assignment()).thenReturn(Set.of(P0, P1));
    task.initialize(context);
    task.start(props);
    List<SinkRecord> records = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      records.add(record(P0, i));
      records.add(record(P1, 10 + i));
    }
    task.put(records);
    Map<TopicPartition, OffsetAndMetadata> offsets = task.preCommit(Map.of());
    task.close(Set.of(P0, P1));
    task.stop();
    return offsets;
  }

  private static SinkRecord record(TopicPartition tp, int offset) {
    Struct value = new Struct(SCHEMA).put("id", offset).put("name", "p" + tp.partition() + "-" + offset);
    return new SinkRecord(tp.topic(), tp.partition(), null, null, SCHEMA, value, offset);
  }

  private static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }
}
