package io.confluent.connect.databricks.deltalake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectTaggingRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.Tag;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
 * The Delta Lake task stages records as Parquet objects tagged with their end offset on an S3
 * server on 127.0.0.1 (S3Mock), loads them with COPY INTO into a table of the warehouse stand-in
 * that the test reads back, and on a restart skips the records already staged.
 */
public class DatabricksDeltaLakeSinkTaskTest {
  private static final Schema SCHEMA = SchemaBuilder.struct().name("order")
      .field("id", Schema.INT32_SCHEMA).field("item", Schema.OPTIONAL_STRING_SCHEMA).build();
  private static final TopicPartition P0 = new TopicPartition("orders", 0);
  private static final String BUCKET = "staging";
  private static Process s3mock;
  private static String endpoint;
  private static AmazonS3 s3;

  @BeforeClass
  public static void startS3() throws Exception {
    int port;
    // Binding port 0 makes the OS choose a free port. The socket is closed again so the mock can
    // bind that number.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Path dir = Files.createTempDirectory("s3mock");
    // The same JVM binary that runs the test starts the mock jar. Its HTTP port is the one chosen
    // above, its data goes under the temp directory, and its output goes to s3mock.log there for
    // diagnosis.
    s3mock = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx256m", "-jar",
        System.getProperty("s3mock.jar"), "--server.port=0", "--server.address=127.0.0.1",
        "--com.adobe.testing.s3mock.httpPort=" + port,
        "--com.adobe.testing.s3mock.root=" + dir.resolve("data"),
        "--spring.main.banner-mode=off", "--logging.level.root=WARN")
        .redirectErrorStream(true).redirectOutput(dir.resolve("s3mock.log").toFile()).start();
    endpoint = "http://127.0.0.1:" + port;
    // Allows up to 120 s for the mock to start before giving up.
    long deadline = System.currentTimeMillis() + 120_000;
    while (true) {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/").openConnection();
        // A 200 on the root path means the server accepts requests.
        if (connection.getResponseCode() == 200) {
          break;
        }
      } catch (java.io.IOException notYet) {
        // A refused connection is retried every 200 ms until the deadline passes or the process
        // exits, and the failure message points to the log file.
        if (System.currentTimeMillis() > deadline || !s3mock.isAlive()) {
          throw new AssertionError("S3Mock did not start: " + dir.resolve("s3mock.log"));
        }
        Thread.sleep(200);
      }
    }
    // Test-side client with the same key and secret and path-style endpoint as the task settings,
    // used to create the bucket and inspect what the task staged.
    s3 = AmazonS3ClientBuilder.standard()
        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("key", "secret")))
        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-west-2"))
        .withPathStyleAccessEnabled(true).build();
    s3.createBucket(BUCKET);
    // Any code in this JVM that reads this property reaches the same mock server.
    System.setProperty("databricks.standin.s3.endpoint", endpoint);
  }

  @AfterClass
  public static void stopS3() {
    if (s3mock != null) {
      s3mock.destroy();
    }
  }

  private static Map<String, String> settings() {
    Map<String, String> settings = new HashMap<>();
    settings.put("name", "delta-sink");
    settings.put("topics", "orders");
    settings.put("delta.lake.host.name", "dbc-local.cloud.databricks.com");
    settings.put("delta.lake.http.path", "sql/protocolv1/o/0/0000-000000-local");
    settings.put("delta.lake.token", "token");
    settings.put("delta.lake.table.auto.create", "true");
    // The topic fills in ${topic}, so topic orders maps to table kafka_orders, the table tableRows
    // queries.
    settings.put("delta.lake.table.format", "kafka_${topic}");
    settings.put("staging.s3.access.key.id", "key");
    settings.put("staging.s3.secret.access.key", "secret");
    settings.put("staging.bucket.name", BUCKET);
    settings.put("store.url", endpoint);
    // run sleeps 300 ms, longer than this 200 ms interval, so the interval has passed by the next
    // put.
    settings.put("flush.interval.ms", "200");
    settings.put("confluent.topic.bootstrap.servers", "127.0.0.1:9");
    return settings;
  }

  private static List<SinkRecord> records(int from, int to) {
    List<SinkRecord> records = new ArrayList<>();
    for (int i = from; i < to; i++) {
      Struct value = new Struct(SCHEMA).put("id", i).put("item", "item-" + i);
      // Key and key schema are null, partition is 0, and the offset equals the id, so records(2,
      // 5) gives offsets and ids 2, 3 and 4.
      records.add(new SinkRecord("orders", 0, null, null, SCHEMA, value, i));
    }
    return records;
  }

  /**
   * Starts a task, puts the records, waits out the flush interval so the staged file is put, and
   * puts again so COPY INTO loads it.
   */
  private static Map<TopicPartition, OffsetAndMetadata> run(List<SinkRecord> records)
      throws InterruptedException {
    DatabricksDeltaLakeSinkTask task = new DatabricksDeltaLakeSinkTask();
    task.start(settings());
    task.open(Collections.singletonList(P0));
    task.put(records);
    // Longer than flush.interval.ms, so the staged file is due by the next put.
    Thread.sleep(300);
    task.put(Collections.emptyList());
    task.put(Collections.emptyList());
    // An empty map is passed, so the offsets returned are whatever the task reports.
    Map<TopicPartition, OffsetAndMetadata> offsets = task.preCommit(new HashMap<>());
    task.stop();
    return offsets;
  }

  private static List<String> tableRows() throws Exception {
    List<String> rows = new ArrayList<>();
    // Identifiers are quoted so H2 keeps their lower case; each row reads as id:item:partition,
    // for example 0:item-0:0.
    try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:databricks");
         ResultSet rs = connection.createStatement().executeQuery(
             "SELECT \"id\", \"item\", \"partition\" FROM \"default\".\"kafka_orders\" "
                 + "ORDER BY \"id\"")) {
      while (rs.next()) {
        rows.add(rs.getInt(1) + ":" + rs.getString(2) + ":" + rs.getInt(3));
      }
    }
    return rows;
  }

  @Test
  public void connectorStartsWithoutLicenceCheck() {
    DatabricksDeltaLakeSinkConnector connector = new DatabricksDeltaLakeSinkConnector();
    connector.start(settings());
    // The connector must start with these settings alone and split into as many task configs as
    // requested.
    assertEquals(2, connector.taskConfigs(2).size());
  }

  @Test
  public void stagesTaggedParquetAndCopiesIntoTheTableSkippingStagedRecordsOnRestart()
      throws Exception {
    Map<TopicPartition, OffsetAndMetadata> offsets = run(records(0, 3));

    List<S3ObjectSummary> staged = s3.listObjects(BUCKET, "topics").getObjectSummaries();
    // The first object's key is the topics prefix, the partition path, and the topic, partition
    // and start offset padded to ten digits, followed by .snappy.parquet.
    assertEquals("topics/orders/partition=0/orders+0+0000000000.snappy.parquet",
        staged.get(0).getKey());
    Map<String, String> tags = s3.getObjectTagging(
        new GetObjectTaggingRequest(BUCKET, staged.get(0).getKey())).getTagSet().stream()
        .collect(Collectors.toMap(Tag::getKey, Tag::getValue));
    // Records 0 to 2 were staged, so the last offset in the object is 2.
    assertEquals("2", tags.get("endOffset"));
    assertEquals(2L, offsets.get(P0).offset());
    // All three records reach the table, each with Kafka partition 0.
    assertEquals(List.of("0:item-0:0", "1:item-1:0", "2:item-2:0"), tableRows());

    // Kafka redelivers from the committed offset 2: record 2 is staged already and skipped.
    run(records(2, 5));

    // Five rows, not six: record 2 came again but was not loaded a second time.
    assertEquals(List.of("0:item-0:0", "1:item-1:0", "2:item-2:0", "3:item-3:0", "4:item-4:0"),
        tableRows());
    // The second object starts at offset 3, which confirms the redelivered record 2 was not staged
    // again.
    assertTrue(s3.doesObjectExist(BUCKET,
        "topics/orders/partition=0/orders+0+0000000003.snappy.parquet"));
  }

  @Test
  public void aFileStagedByOnePutIsCopiedBeforeTheNextBatchCleansItUp() throws Exception {
    // A separate topic and table keep this test apart from the rows the other test loaded.
    TopicPartition returns = new TopicPartition("returns", 0);
    Map<String, String> settings = settings();
    settings.put("topics", "returns");
    DatabricksDeltaLakeSinkTask task = new DatabricksDeltaLakeSinkTask();
    task.start(settings);
    task.open(Collections.singletonList(returns));
    List<SinkRecord> records = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      Struct value = new Struct(SCHEMA).put("id", i).put("item", "item-" + i);
      records.add(new SinkRecord("returns", 0, null, null, SCHEMA, value, i));
    }
    // Offsets 0 to 2 go in first, then the sleep passes the flush interval so their file gets
    // staged.
    task.put(records.subList(0, 3));
    Thread.sleep(300);
    // Stages offsets 0 to 2; the next batch starts past them, so cleanup removes their file.
    task.put(Collections.emptyList());
    // This batch begins at offset 3, past the staged file's range.
    task.put(records.subList(3, 4));
    task.stop();

    List<Integer> ids = new ArrayList<>();
    try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:databricks");
         ResultSet rs = connection.createStatement().executeQuery(
             "SELECT \"id\" FROM \"default\".\"kafka_returns\" ORDER BY \"id\"")) {
      while (rs.next()) {
        ids.add(rs.getInt(1));
      }
    }
    // Only ids 0 to 2 are in the table: the staged file was loaded before it was cleaned up, and
    // record 3 does not appear.
    assertEquals(List.of(0, 1, 2), ids);
  }
}
