/*
 * Starts Azurite once for the class, reading its output until it prints its listen address, and
 * gives every test a new container. The first test writes Avro files for two partitions and
 * expects a task to read all seven records in order. It then expects a stored offset at record b
 * to make a new task resume at c. The second test expects a malformed JSON line under ignore to
 * end that file while the next file is still read, and expects a failure under fail.
 */
package io.confluent.connect.azure.blob.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads blobs laid out as a storage sink writes them, {@code topics/<topic>/partition=<n>/
 * <topic>+<n>+<offset>.<ext>}, from Azurite (npm, installed by the build) on 127.0.0.1.
 */
public class AzureBlobStorageSourceTaskTest {

  // Azurite's published development account.
  private static final String ACCOUNT = "devstoreaccount1";
  private static final String KEY =
      "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
  /**
   * Two required fields; describe reads name back from each record the task returns.
   */
  private static final Schema SCHEMA = SchemaBuilder.record("person").fields()
      .requiredInt("id").requiredString("name").endRecord();
  private static Process azurite;
  private static String endpoint;
  /**
   * Incremented by each props() call, giving containers backup1, backup2 and so on, so tests never
   * see each other's blobs.
   */
  private static int containers;

  @BeforeClass
  public static void startAzurite() throws Exception {
    // Port 0 lets Azurite choose a free port, and in-memory persistence leaves nothing on disk.
    // The executable path comes from the azurite.blob system property.
    azurite = new ProcessBuilder(System.getProperty("azurite.blob"), "--blobHost", "127.0.0.1",
        "--blobPort", "0", "--inMemoryPersistence", "--skipApiVersionCheck", "--disableTelemetry")
        .redirectErrorStream(true).start();
    // Error output is merged into standard output, so the listen line is found whichever stream
    // prints it.
    BufferedReader out = new BufferedReader(
        new InputStreamReader(azurite.getInputStream(), StandardCharsets.UTF_8));
    String line;
    // Blocks until the listen line appears or the process ends. The account name is appended
    // because Azurite serves each account under its own path.
    while ((line = out.readLine()) != null) {
      int at = line.indexOf("listens on ");
      if (at >= 0) {
        endpoint = line.substring(at + "listens on ".length()).trim() + "/" + ACCOUNT;
        break;
      }
    }
    // readLine returns null when Azurite exits before printing the line, leaving endpoint null.
    if (endpoint == null) {
      throw new IllegalStateException("Azurite did not start");
    }
  }

  @AfterClass
  public static void stopAzurite() throws Exception {
    azurite.destroy();
    // Waits up to ten seconds for the process to exit; the returned flag is ignored, so a slower
    // exit does not fail the run.
    azurite.waitFor(10, TimeUnit.SECONDS);
  }

  @Test
  public void readsAvroBlobsOfTwoPartitionsAndResumesAfterTheStoredOffset() throws Exception {
    Map<String, String> props = props("io.confluent.connect.cloud.storage.source.format.CloudStorageAvroFormat");
    BlobContainerClient container = container(props);
    // The first file holds ids 0 to 2 (a, b, c) and the second starts at id 3 (d, e), matching the
    // offsets in their names.
    upload(container, "topics/orders/partition=0/orders+0+0000000000.avro", avro(0, "a", "b", "c"));
    upload(container, "topics/orders/partition=0/orders+0+0000000003.avro", avro(3, "d", "e"));
    upload(container, "topics/orders/partition=1/orders+1+0000000000.avro", avro(0, "x", "y"));

    // No stored offsets, so all seven records come: both files of partition 0 in name order, then
    // partition 1.
    List<SourceRecord> records = poll(props, new HashMap<>(), 7);
    assertEquals(List.of("orders/0/a", "orders/0/b", "orders/0/c", "orders/0/d", "orders/0/e",
        "orders/1/x", "orders/1/y"), describe(records));

    // b is the second record. Storing its partition and offset as if committed makes a new task
    // skip a and b and start at c.
    SourceRecord b = records.get(1);
    Map<Map<String, Object>, Map<String, Object>> stored = new HashMap<>();
    // The reader mock looks this up by map equality with the partition map the task passes to
    // offset().
    stored.put(new HashMap<>(b.sourcePartition()), new HashMap<>(b.sourceOffset()));
    assertEquals(List.of("orders/0/c", "orders/0/d", "orders/0/e", "orders/1/x", "orders/1/y"),
        describe(poll(props, stored, 5)));
  }

  @Test
  public void skipsTheRestOfAJsonBlobAfterAMalformedRecordOrFails() throws Exception {
    Map<String, String> props = props("io.confluent.connect.cloud.storage.source.format.CloudStorageJsonFormat");
    BlobContainerClient container = container(props);
    // The second line stops mid-object and cannot be parsed. Under ignore, c after it is not read
    // either, but the next file's d is, giving a then d.
    upload(container, "topics/logs/partition=0/logs+0+0000000000.json",
        "{\"name\":\"a\"}\n{\"name\"\n{\"name\":\"c\"}\n".getBytes(StandardCharsets.UTF_8));
    upload(container, "topics/logs/partition=0/logs+0+0000000003.json",
        "{\"name\":\"d\"}\n".getBytes(StandardCharsets.UTF_8));
    props.put("behavior.on.error", "ignore");
    assertEquals(List.of("logs/0/a", "logs/0/d"), describe(poll(props, new HashMap<>(), 2)));

    props.put("behavior.on.error", "fail");
    // Under fail, the same malformed line makes a poll throw, and poll() still stops the task in
    // its finally block.
    assertThrows(ConnectException.class, () -> poll(props, new HashMap<>(), 2));
  }

  private static Map<String, String> props(String format) {
    Map<String, String> props = new HashMap<>();
    props.put("azblob.account.name", ACCOUNT);
    props.put("azblob.account.key", KEY);
    props.put("azblob.container.name", "backup" + (++containers));
    props.put("store.url", endpoint);
    props.put("format.class", format);
    // At most two records per poll, so every test needs several polls to collect its records.
    props.put("record.batch.max.size", "2");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9");
    // The connector refuses to start without a licence; the task runs as Connect drives it.
    assertThrows(ConnectException.class, () -> new AzureBlobStorageSourceConnector().start(props));
    return props;
  }

  private static BlobContainerClient container(Map<String, String> props) {
    BlobContainerClient container = new BlobServiceClientBuilder().endpoint(endpoint)
        .credential(new StorageSharedKeyCredential(ACCOUNT, KEY)).buildClient()
        .getBlobContainerClient(props.get("azblob.container.name"));
    // Creating fails if the container already exists, so each test depends on the fresh name
    // props() gave it.
    container.create();
    return container;
  }

  private static void upload(BlobContainerClient container, String name, byte[] content) {
    container.getBlobClient(name).upload(BinaryData.fromBytes(content));
  }

  /**
   * Runs one task over the partition folders the storage lists, until the given number of
   * records came.
   */
  private static List<SourceRecord> poll(Map<String, String> connectorProps,
      Map<Map<String, Object>, Map<String, Object>> stored, int expected) {
    // Gives the task its folders as a connector would: topic folders one level under topics.dir,
    // then the partition folders one level under each, such as topics/orders/partition=0/.
    AzureBlobSourceStorage storage =
        new AzureBlobSourceStorage(new AzureBlobStorageSourceConnectorConfig(connectorProps));
    List<String> folders = new ArrayList<>();
    for (String topic : storage.getPartitions()) {
      folders.addAll(storage.listFolders(topic, 1));
    }
    Map<String, String> props = new HashMap<>(connectorProps);
    props.put("folders", String.join(",", folders));
    props.put("task.id", "0");
    SourceTaskContext context = mock(SourceTaskContext.class);
    OffsetStorageReader reader = mock(OffsetStorageReader.class);
    when(context.offsetStorageReader()).thenReturn(reader);
    // Answers from the stored map. An unknown partition gets null, which the task sees as nothing
    // stored.
    when(reader.offset(any())).thenAnswer(call -> stored.get(call.getArgument(0)));
    AzureBlobStorageSourceTask task = new AzureBlobStorageSourceTask();
    task.initialize(context);
    task.start(props);
    List<SourceRecord> records = new ArrayList<>();
    try {
      List<SourceRecord> batch;
      // Ends once enough records came or poll returns null, so expected must match what the blobs
      // hold.
      while (records.size() < expected && (batch = task.poll()) != null) {
        records.addAll(batch);
      }
    } finally {
      // The task is stopped even when poll throws, as it does in the fail case.
      task.stop();
    }
    return records;
  }

  private static List<String> describe(List<SourceRecord> records) {
    List<String> described = new ArrayList<>();
    for (SourceRecord record : records) {
      Object value = record.value();
      // Avro values come back as Struct and JSON values as Map; either way the name field is read.
      Object name = value instanceof Struct ? ((Struct) value).get("name") : ((Map<?, ?>) value).get("name");
      described.add(record.topic() + "/" + record.kafkaPartition() + "/" + name);
    }
    return described;
  }

  private static byte[] avro(int firstId, String... names) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Writes an Avro container file with the schema in its header. Closing the writer flushes the
    // last block into out before toByteArray copies it.
    try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(SCHEMA))) {
      writer.create(SCHEMA, out);
      for (int i = 0; i < names.length; i++) {
        GenericData.Record record = new GenericData.Record(SCHEMA);
        record.put("id", firstId + i);
        record.put("name", names[i]);
        writer.append(record);
      }
    }
    return out.toByteArray();
  }
}
