/*
 * Drives the Salesforce Bulk API source and sink tasks against a SalesforceServer started for each
 * test on a free port, with one Lead object whose LastName is required. Each test first checks
 * that the connector refuses to start without a licence, then runs the task directly. The source
 * tests poll in batches and restart tasks from a stored offset. The sink tests write records, then
 * check the rows the server stored and the success and error reports on the local Kafka broker.
 */
package io.confluent.connect.salesforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.connect.reporter.LocalKafkaBroker;
import io.confluent.connect.stubs.salesforce.SalesforceServer;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.connect.connector.Connector;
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
 * The Bulk API tasks against the Salesforce stand-in on 127.0.0.1; the connectors themselves stop
 * at the licence check.
 */
public class SalesforceBulkApiTaskTest {
  @ClassRule
  public static final LocalKafkaBroker KAFKA = new LocalKafkaBroker();

  private SalesforceServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 asks for a free port; the server checks the password with the token appended, which
    // the settings below give as two separate parts.
    server = new SalesforceServer(0, "user@example.com", "secretTOKEN");
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("LastName", "string");
    fields.put("Amount", "double");
    // LinkedHashMap keeps the field order LastName then Amount; the last argument names the
    // required field, which the sink test leaves null once.
    server.defineObject("Lead", fields, "LastName");
  }

  @After
  public void stopServer() {
    server.close();
  }

  private Map<String, String> settings() {
    Map<String, String> settings = new HashMap<>();
    settings.put("name", "sf");
    settings.put("salesforce.instance", server.url());
    settings.put("salesforce.username", "user@example.com");
    settings.put("salesforce.password", "secret");
    settings.put("salesforce.password.token", "TOKEN");
    settings.put("salesforce.object", "Lead");
    settings.put("confluent.topic.bootstrap.servers", KAFKA.bootstrapServers());
    return settings;
  }

  /**
   * Only the refusal is checked; a ConnectException with any message passes.
   */
  private static void assertLicenceRefused(Connector connector, Map<String, String> settings) {
    try {
      connector.start(settings);
      fail("the licence check must refuse");
    } catch (ConnectException expected) {
    }
  }

  /**
   * Builds and starts a source task whose offset reader returns storedOffset for every partition;
   * null stands for a first run with nothing stored.
   */
  private SalesforceBulkApiSourceTask sourceTask(Map<String, String> settings, Map<String, Object> storedOffset) {
    OffsetStorageReader reader = new OffsetStorageReader() {
      @Override
      public <T> Map<String, Object> offset(Map<String, T> partition) {
        return storedOffset;
      }

      @Override
      public <T> Map<Map<String, T>, Map<String, Object>> offsets(Collection<Map<String, T>> partitions) {
        // Only the single-partition lookup is expected; the bulk lookup fails loudly if a task
        // calls it.
        throw new UnsupportedOperationException();
      }
    };
    SalesforceBulkApiSourceTask task = new SalesforceBulkApiSourceTask();
    task.initialize(new SourceTaskContext() {
      @Override
      public Map<String, String> configs() {
        return settings;
      }

      @Override
      public OffsetStorageReader offsetStorageReader() {
        return reader;
      }
    });
    task.start(settings);
    return task;
  }

  private static List<Object> names(List<SourceRecord> records) {
    return records.stream().map(r -> ((Struct) r.value()).get("LastName")).collect(Collectors.toList());
  }

  @Test
  public void sourceReadsTheQueryAcrossTwoBatchesAndResumesFromItsOffset() {
    // Rows are modified one second apart, so lead 4 has the latest time, the one asserted for
    // LastModifiedDate; Amount is i times 1.5, giving 6.0 for lead 4.
    for (int i = 1; i <= 4; i++) {
      Map<String, Object> row = new HashMap<>();
      row.put("LastName", "lead " + i);
      row.put("Amount", i * 1.5);
      server.insert("Lead", row, Instant.parse("2024-03-01T10:00:00Z").plusSeconds(i));
    }
    Map<String, String> settings = settings();
    settings.put("kafka.topic", "leads");
    settings.put("salesforce.since", "2024-01-01");
    // Two rows per batch, so four rows arrive over two polls: lead 1 and 2, then lead 3 and 4.
    settings.put("batch.max.rows", "2");
    assertLicenceRefused(new SalesforceBulkApiSourceConnector(), settings);

    SalesforceBulkApiSourceTask task = sourceTask(settings, null);
    List<SourceRecord> first = task.poll();
    List<SourceRecord> second = task.poll();
    task.stop();

    assertEquals(Arrays.asList("lead 1", "lead 2"), names(first));
    assertEquals(Arrays.asList("lead 3", "lead 4"), names(second));
    SourceRecord last = second.get(1);
    assertEquals("leads", last.topic());
    // The source partition is keyed by the object name, under table.
    assertEquals(Collections.singletonMap("table", "Lead"), last.sourcePartition());
    Struct value = (Struct) last.value();
    assertEquals(6.0, value.get("Amount"));
    assertEquals(java.util.Date.from(Instant.parse("2024-03-01T10:00:04Z")), value.get("LastModifiedDate"));

    // Inserted a second after now, so it is newer than the stored offset and is the only row the
    // resumed task reads.
    server.insert("Lead", Collections.singletonMap("LastName", "lead 5"), Instant.now().plusSeconds(1));
    @SuppressWarnings("unchecked")
    SalesforceBulkApiSourceTask resumed = sourceTask(settings, (Map<String, Object>) last.sourceOffset());
    List<SourceRecord> more = resumed.poll();
    resumed.stop();
    assertEquals(Collections.singletonList("lead 5"), names(more));
  }

  @Test
  public void sourceResumedInTheMiddleOfAJobReadsItsRestAgain() {
    for (int i = 1; i <= 4; i++) {
      server.insert("Lead", Collections.singletonMap("LastName", "lead " + i),
          Instant.parse("2024-03-01T10:00:00Z").plusSeconds(i));
    }
    Map<String, String> settings = settings();
    settings.put("kafka.topic", "leads");
    settings.put("salesforce.since", "2024-01-01");
    settings.put("batch.max.rows", "2");

    SalesforceBulkApiSourceTask task = sourceTask(settings, null);
    List<SourceRecord> first = task.poll();
    task.stop();
    assertEquals(Arrays.asList("lead 1", "lead 2"), names(first));

    @SuppressWarnings("unchecked")
    SalesforceBulkApiSourceTask resumed = sourceTask(settings, (Map<String, Object>) first.get(1).sourceOffset());
    List<SourceRecord> again = new ArrayList<>(resumed.poll());
    again.addAll(resumed.poll());
    resumed.stop();
    assertEquals(Arrays.asList("lead 1", "lead 2", "lead 3", "lead 4"), names(again));
  }

  @Test
  public void sinkInsertsRecordsAndReportsARejectedOne() {
    Map<String, String> settings = settings();
    settings.put("topics", "in");
    settings.put("override.event.type", "true");
    settings.put("salesforce.sink.object.operation", "insert");
    settings.put("reporter.bootstrap.servers", KAFKA.bootstrapServers());
    assertLicenceRefused(new SalesforceBulkApiSinkConnector(), settings);

    Schema schema = SchemaBuilder.struct()
        .field("LastName", Schema.OPTIONAL_STRING_SCHEMA)
        .field("Amount", Schema.OPTIONAL_FLOAT64_SCHEMA).build();
    List<SinkRecord> records = new ArrayList<>();
    // The third record has a null LastName, the required field, so the server rejects only that
    // row; offsets run 0 to 3 from the list size.
    for (String name : Arrays.asList("ann", "bob", null, "cy")) {
      Struct value = new Struct(schema).put("LastName", name).put("Amount", 2.5);
      records.add(new SinkRecord("in", 0, null, null, schema, value, records.size()));
    }
    SalesforceBulkApiSinkTask task = new SalesforceBulkApiSinkTask();
    task.start(settings);
    task.put(records);
    task.stop();

    List<JsonNode> rows = server.records("Lead");
    // Only the three accepted rows are stored, in put order.
    assertEquals(Arrays.asList("ann", "bob", "cy"),
        rows.stream().map(r -> r.get("LastName").asText()).collect(Collectors.toList()));
    assertEquals(2.5, rows.get(2).get("Amount").asDouble(), 0.0);

    // One success report per stored row, and one error report whose value holds the server's error
    // code and the missing field's name.
    assertEquals(3, KAFKA.consume("sf-success", 3).size());
    List<ConsumerRecord<byte[], byte[]>> errors = KAFKA.consume("sf-error", 1);
    assertEquals(1, errors.size());
    String error = new String(errors.get(0).value(), StandardCharsets.UTF_8);
    assertTrue(error, error.contains("REQUIRED_FIELD_MISSING") && error.contains("LastName"));
  }

  @Test
  public void sinkLogsInAgainWhenTheSessionHasExpired() {
    Map<String, String> settings = settings();
    settings.put("topics", "in");
    settings.put("override.event.type", "true");
    Schema schema = SchemaBuilder.struct().field("LastName", Schema.STRING_SCHEMA).build();
    SalesforceBulkApiSinkTask task = new SalesforceBulkApiSinkTask();
    task.start(settings);
    // Expiring the sessions after start forces the put to log in again; the row is stored only if
    // it does.
    server.expireSessions();
    task.put(Collections.singletonList(
        new SinkRecord("in", 0, null, null, schema, new Struct(schema).put("LastName", "dee"), 0)));
    task.stop();

    assertEquals("dee", server.records("Lead").get(0).get("LastName").asText());
  }
}
