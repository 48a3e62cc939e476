/*
 * Runs the ServiceNow source and sink tasks against a local in-process table server, and against a
 * raw JDK HTTP server for a non-JSON error page. An embedded Kafka broker receives the sink's
 * success and error reports. The source test checks paging and resuming from a stored offset. The
 * sink tests check create, update, delete and error reporting. Each test gets a fresh table server
 * with one table.
 */
package io.confluent.connect.servicenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.confluent.connect.reporter.LocalKafkaBroker;
import io.confluent.connect.stubs.servicenow.ServiceNowServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The ServiceNow tasks against the Table API stand-in on 127.0.0.1; the connectors themselves stop
 * at the licence check.
 */
public class ServiceNowTaskTest {
  /**
   * One broker serves the whole class, and each sink test reads report topics named after its own
   * connector name.
   */
  @ClassRule
  public static final LocalKafkaBroker KAFKA = new LocalKafkaBroker();

  private ServiceNowServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the OS choose a free port; server.url() then supplies the address the settings
    // use.
    server = new ServiceNowServer(0, "admin", "secret");
    server.createTable("incident");
  }

  @After
  public void stopServer() {
    server.close();
  }

  /**
   * These settings are shared by the source and sink tasks. With batch.max.rows at 2, five rows
   * take three polls (2, 2, then 1), and retry.max.times allows a single retry.
   */
  private Map<String, String> settings() {
    Map<String, String> settings = new HashMap<>();
    settings.put("name", "snow");
    settings.put("servicenow.url", server.url());
    settings.put("servicenow.table", "incident");
    settings.put("servicenow.user", "admin");
    settings.put("servicenow.password", "secret");
    settings.put("kafka.topic", "incidents");
    settings.put("servicenow.since", "2024-01-01");
    settings.put("batch.max.rows", "2");
    settings.put("retry.max.times", "1");
    settings.put("confluent.topic.bootstrap.servers", KAFKA.bootstrapServers());
    return settings;
  }

  /**
   * The mocked reader returns the given map for any partition, and null means no offset has been
   * stored.
   */
  private ServiceNowSourceTask sourceTask(Map<String, Object> storedOffset) {
    OffsetStorageReader reader = mock(OffsetStorageReader.class);
    when(reader.offset(any())).thenReturn(storedOffset);
    SourceTaskContext context = mock(SourceTaskContext.class);
    when(context.offsetStorageReader()).thenReturn(reader);
    ServiceNowSourceTask task = new ServiceNowSourceTask();
    task.initialize(context);
    task.start(settings());
    return task;
  }

  @Test
  public void sourceReadsTheTableAcrossPagesAndResumesFromItsOffset() {
    // Five rows one second apart give each row a distinct update time and a fixed order.
    for (int i = 1; i <= 5; i++) {
      server.insert("incident", Collections.singletonMap("short_description", "issue " + i),
          LocalDateTime.of(2024, 3, 1, 10, 0, i));
    }
    // start has to throw ConnectException, and any other outcome fails the test. The tasks below
    // are started directly, without going through the connector.
    try {
      new ServiceNowSourceConnector().start(settings());
      fail("the licence check must refuse");
    } catch (ConnectException expected) {
    }

    ServiceNowSourceTask task = sourceTask(null);
    List<SourceRecord> records = new ArrayList<>();
    // Three polls at two rows a batch collect all five rows.
    for (int i = 0; i < 3; i++) {
      records.addAll(task.poll());
    }
    task.stop();

    assertEquals(5, records.size());
    Struct last = (Struct) records.get(4).value();
    assertEquals("issue 5", last.get("short_description"));
    // Each record's key equals the row's sys_id field.
    assertEquals(last.get("sys_id"), records.get(4).key());
    assertEquals("incidents", records.get(4).topic());

    // This row's update time is later than all five earlier rows.
    server.insert("incident", Collections.singletonMap("short_description", "issue 6"),
        LocalDateTime.of(2024, 3, 1, 10, 0, 9));
    @SuppressWarnings("unchecked")
    ServiceNowSourceTask resumed = sourceTask((Map<String, Object>) records.get(4).sourceOffset());
    List<SourceRecord> more = resumed.poll();
    resumed.stop();
    assertEquals(Arrays.asList("issue 5", "issue 6"), Arrays.asList(
        ((Struct) more.get(0).value()).get("short_description"),
        ((Struct) more.get(1).value()).get("short_description")));
  }

  @Test
  public void sinkCreatesUpdatesDeletesAndReportsARejectedRecord() {
    // kept and gone are the sys_ids that insert returns.
    String kept = server.insert("incident", Collections.singletonMap("short_description", "old"), LocalDateTime.of(2024, 3, 1, 10, 0));
    String gone = server.insert("incident", Collections.singletonMap("short_description", "bye"), LocalDateTime.of(2024, 3, 1, 10, 0));
    Map<String, String> settings = settings();
    settings.put("reporter.bootstrap.servers", KAFKA.bootstrapServers());
    Schema schema = SchemaBuilder.struct().field("short_description", Schema.STRING_SCHEMA).build();

    ServiceNowSinkTask task = new ServiceNowSinkTask();
    task.start(settings);
    // These four records cover four outcomes. A null key creates a row, the kept key with a value
    // updates it, and the gone key with a null value deletes it. An unknown key is rejected with
    // 404.
    task.put(Arrays.asList(
        new SinkRecord("in", 0, null, null, schema, new Struct(schema).put("short_description", "new"), 0),
        new SinkRecord("in", 0, Schema.STRING_SCHEMA, kept, schema, new Struct(schema).put("short_description", "changed"), 1),
        new SinkRecord("in", 0, Schema.STRING_SCHEMA, gone, null, null, 2),
        new SinkRecord("in", 0, Schema.STRING_SCHEMA, "no-such-id", schema, new Struct(schema).put("short_description", "x"), 3)));
    task.stop();

    // Only the updated row and the created row remain, with the updated one first.
    List<JsonNode> rows = server.records("incident");
    assertEquals(2, rows.size());
    assertEquals("changed", rows.get(0).get("short_description").asText());
    assertEquals("new", rows.get(1).get("short_description").asText());

    // The three successful operations are reported to "snow-success"; the 404 goes to "snow-error"
    // together with its status and message.
    assertEquals(3, KAFKA.consume("snow-success", 3).size());
    List<ConsumerRecord<byte[], byte[]>> errors = KAFKA.consume("snow-error", 1);
    assertEquals(1, errors.size());
    String error = new String(errors.get(0).value(), StandardCharsets.UTF_8);
    assertTrue(error, error.contains("404") && error.contains("No Record found"));
  }

  @Test
  public void sinkReportsAnErrorPageThatIsNotJsonAndGoesOn() throws Exception {
    // GET receives an empty JSON result list, and every other method receives a 502 HTML page.
    // This checks that a non-JSON error body is still reported and that put returns normally.
    HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    gateway.createContext("/", exchange -> {
      boolean get = "GET".equals(exchange.getRequestMethod());
      byte[] body = (get ? "{\"result\":[]}" : "<html><body>Bad Gateway</body></html>")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", get ? "application/json" : "text/html");
      exchange.sendResponseHeaders(get ? 200 : 502, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    gateway.start();
    Map<String, String> settings = settings();
    // A distinct name gives this test its own error topic, apart from the other sink test's.
    settings.put("name", "snow-gateway");
    settings.put("servicenow.url", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
    settings.put("reporter.bootstrap.servers", KAFKA.bootstrapServers());
    Schema schema = SchemaBuilder.struct().field("short_description", Schema.STRING_SCHEMA).build();

    ServiceNowSinkTask task = new ServiceNowSinkTask();
    try {
      task.start(settings);
      task.put(Collections.singletonList(
          new SinkRecord("in", 0, null, null, schema, new Struct(schema).put("short_description", "new"), 0)));
    } finally {
      // Runs even if start or put throws, so the task and the HTTP server are always shut down.
      task.stop();
      gateway.stop(0);
    }

    // The error report must carry both the 502 status and the HTML text.
    String error = new String(KAFKA.consume("snow-gateway-error", 1).get(0).value(), StandardCharsets.UTF_8);
    assertTrue(error, error.contains("502") && error.contains("Bad Gateway"));
  }
}
