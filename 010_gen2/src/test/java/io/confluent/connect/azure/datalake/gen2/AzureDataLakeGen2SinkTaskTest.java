/*
 * Tests the Gen2 sink task end to end against a local DFS server on a temporary directory. The
 * server starts once for the class, and its key store is set as the JVM trust store so the task's
 * TLS client accepts it. Each test builds settings for one format and topics directory and runs a
 * task through start, open, put, preCommit and stop. It then reads the written files directly from
 * the server's directory.
 */
package io.confluent.connect.azure.datalake.gen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.connect.azure.storage.format.avro.AvroFormat;
import io.confluent.connect.azure.storage.format.json.JsonFormat;
import io.confluent.connect.stubs.adls.DfsServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Behind the licence check, the Gen2 sink task writes records of two partitions as files into the
 * DFS stand-in on 127.0.0.1, rotating at the flush size; the test reads the files back.
 */
public class AzureDataLakeGen2SinkTaskTest {
  /**
   * The struct value schema of every record; its fields become the JSON keys and the Avro record
   * fields checked below.
   */
  private static final Schema SCHEMA = SchemaBuilder.struct().name("order")
      .field("id", Schema.INT32_SCHEMA).field("item", Schema.STRING_SCHEMA).build();
  private static final TopicPartition P0 = new TopicPartition("orders", 0);
  private static final TopicPartition P1 = new TopicPartition("orders", 1);
  private static Path root;
  private static DfsServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    // The server stores files under root, so the tests read them at root plus the path the task
    // wrote, such as json/orders/partition=0/...
    root = Files.createTempDirectory("adls").resolve("data");
    server = new DfsServer(root, 0);
    // These are JVM-wide settings, in place before any task opens a TLS connection.
    System.setProperty("javax.net.ssl.trustStore", server.keyStore().toString());
    System.setProperty("javax.net.ssl.trustStorePassword", DfsServer.STORE_PASSWORD);
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  @AfterClass
  public static void stopServer() {
    server.close();
  }

  private static Map<String, String> settings(Class<?> format, String topicsDir) {
    Map<String, String> settings = new HashMap<>();
    settings.put("name", "adls-sink");
    settings.put("topics", "orders");
    settings.put("azure.datalake.gen2.account.name", "devaccount");
    settings.put("azure.datalake.gen2.access.key",
        Base64.getEncoder().encodeToString("local-account-key".getBytes()));
    settings.put("store.url", server.hostAndPort());
    settings.put("topics.dir", topicsDir);
    settings.put("format.class", format.getName());
    // With two records per file, a partition's file is committed once it holds two records.
    settings.put("flush.size", "2");
    settings.put("confluent.topic.bootstrap.servers", "127.0.0.1:9");
    return settings;
  }

  private static Map<TopicPartition, OffsetAndMetadata> write(Map<String, String> settings) {
    AzureDataLakeGen2SinkTask task = new AzureDataLakeGen2SinkTask();
    task.start(settings);
    task.open(Arrays.asList(P0, P1));
    List<SinkRecord> records = new ArrayList<>();
    // For i = 0..4 the partition is i % 2 and the offset is 10 * partition + i / 2. That gives P0
    // offsets 0, 1, 2 (ids 0, 2, 4) and P1 offsets 10, 11 (ids 1, 3).
    for (int i = 0; i < 5; i++) {
      int partition = i % 2;
      Struct value = new Struct(SCHEMA).put("id", i).put("item", "item-" + i);
      records.add(new SinkRecord("orders", partition, null, null, SCHEMA, value,
          10 * partition + i / 2));
    }
    task.put(records);
    // The map passed in is empty; the result is what the writers report, taken before stop closes
    // them.
    Map<TopicPartition, OffsetAndMetadata> offsets = task.preCommit(new HashMap<>());
    task.stop();
    return offsets;
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    ConnectException e = assertThrows(ConnectException.class,
        () -> new AzureDataLakeGen2SinkConnector().start(settings(JsonFormat.class, "licence")));
    // Checking for "licen" after lowercasing accepts both the licence and license spellings in any
    // case.
    assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("licen"));
  }

  @Test
  public void writesJsonFilesPerPartitionAtTheFlushSize() throws Exception {
    Map<TopicPartition, OffsetAndMetadata> offsets = write(settings(JsonFormat.class, "json"));

    // P0 committed offsets 0 and 1, so its next offset is 2; P1 committed 10 and 11, giving 12.
    assertEquals(2L, offsets.get(P0).offset());
    assertEquals(12L, offsets.get(P1).offset());
    // File names carry the first offset padded to ten digits: 0 for P0 and 10 for P1.
    assertEquals(Arrays.asList("{\"id\":0,\"item\":\"item-0\"}", "{\"id\":2,\"item\":\"item-2\"}"),
        Files.readAllLines(root.resolve("json/orders/partition=0/orders+0+0000000000.json")));
    assertEquals(Arrays.asList("{\"id\":1,\"item\":\"item-1\"}", "{\"id\":3,\"item\":\"item-3\"}"),
        Files.readAllLines(root.resolve("json/orders/partition=1/orders+1+0000000010.json")));
    // The fifth record's file is not full: it was dropped at stop, to come again from Kafka.
    assertEquals(0L, Files.size(root.resolve("json/orders/partition=0/orders+0+0000000002.json")));
  }

  @Test
  public void writesAvroFilesPerPartition() throws Exception {
    write(settings(AvroFormat.class, "avro"));

    List<String> items = new ArrayList<>();
    for (String file : new String[]{"partition=0/orders+0+0000000000.avro",
        "partition=1/orders+1+0000000010.avro"}) {
      try (InputStream in = Files.newInputStream(root.resolve("avro/orders/" + file));
           DataFileStream<GenericRecord> reader =
               new DataFileStream<>(in, new GenericDatumReader<>())) {
        for (GenericRecord record : reader) {
          items.add(record.get("id") + ":" + record.get("item"));
        }
      }
    }
    // The files are read P0 then P1, so the ids come out 0, 2 from the first file and then 1, 3.
    assertEquals(Arrays.asList("0:item-0", "2:item-2", "1:item-1", "3:item-3"), items);
  }
}
