/*
 * Runs the Zendesk source task against a local Zendesk API server through TaskHarness. The server
 * pages at two entries and can fail a request on demand. QuickTask shortens the wait between an
 * entity's requests so polls finish quickly. The single test reads three tables and stops the
 * task. It then restarts the task after a rate limit and checks it resumes from the offsets the
 * harness kept.
 */
package io.confluent.connect.zendesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.connect.operations.rest.TaskHarness;
import io.confluent.connect.stubs.http.ZendeskApiServer;
import io.confluent.connect.zendesk.internal.BasicDelayHandler;
import io.confluent.connect.zendesk.internal.entities.ZDEntity;
import io.confluent.connect.zendesk.internal.entities.ZDEntityAccessor;
import io.confluent.connect.zendesk.internal.entities.ZDEntityAccessorFactory;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZendeskSourceTaskTest {

  /** The task with 50 ms between the requests of an entity instead of minutes. */
  static class QuickTask extends ZendeskSourceTask {
    @Override
    protected ZDEntityAccessorFactory zdEntityAccessorFactory() {
      return new ZDEntityAccessorFactory() {
        @Override
        protected ZDEntityAccessor.Builder createBuilder(ZDEntity entity) {
          // Keeps the builder the factory would make for the entity and changes only its delay
          // handler.
          return super.createBuilder(entity).delayer(new BasicDelayHandler(50));
        }
      };
    }
  }

  private ZendeskApiServer server;
  private TaskHarness harness;

  @Before
  public void setUp() throws Exception {
    server = new ZendeskApiServer(0);
    // A page size of 2 means any table holding three entries needs a second page request.
    server.user("agent@example.com", "pw").pageSize(2);
    harness = new TaskHarness();
  }

  @After
  public void tearDown() {
    harness.close();
    server.close();
  }

  private Map<String, String> settings() {
    Map<String, String> settings = new HashMap<>();
    settings.put("name", "zendesk-source");
    settings.put("zendesk.url", server.url());
    settings.put("zendesk.tables", "tickets,groups,satisfaction_ratings");
    settings.put("zendesk.auth.type", "basic");
    settings.put("zendesk.user", "agent@example.com");
    settings.put("zendesk.password", "pw");
    settings.put("zendesk.since", "2024-01-01T00:00:00");
    settings.put("topic.name.pattern", "zendesk-${entityName}");
    settings.put("retry.backoff.ms", "50");
    settings.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return settings;
  }

  private static String entry(int id, String updatedAt) {
    return String.format("{\"id\":%d,\"subject\":\"s%d\",\"status\":\"open\","
        + "\"created_at\":\"%s\",\"updated_at\":\"%s\"}", id, id, updatedAt, updatedAt);
  }

  private static List<Object> ids(List<SourceRecord> records, String topic) {
    return records.stream().filter(r -> r.topic().equals(topic))
        .map(r -> ((Struct) r.value()).get("id")).collect(Collectors.toList());
  }

  @Test
  public void pollsIncrementalAndPagedTablesAndResumesAfterARateLimit() throws Exception {
    // groups 10 and rating 20 are dated before zendesk.since. The first run should therefore yield
    // 3 tickets, 2 groups and 1 rating, the 6 records polled below.
    server.add("tickets", entry(1, "2024-01-02T00:00:01Z"), entry(2, "2024-01-02T00:00:02Z"),
        entry(3, "2024-01-02T00:00:03Z"));
    server.add("groups", entry(10, "2023-05-01T00:00:00Z"), entry(11, "2024-01-05T00:00:00Z"),
        entry(12, "2024-01-06T00:00:00Z"));
    server.add("satisfaction_ratings", entry(20, "2023-12-01T00:00:00Z"),
        entry(21, "2024-01-04T00:00:00Z"));

    ZendeskSourceConnector connector = new ZendeskSourceConnector();
    ConnectException refused = assertThrows(ConnectException.class,
        () -> connector.start(settings()));
    assertTrue(refused.getMessage(), refused.getMessage().contains("license"));
    // taskConfigs still answers after the refused start, so the connector keeps the settings it
    // was given. Split over two tasks, the three tables leave only groups to the second.
    assertEquals("groups", connector.taskConfigs(2).get(1).get("zendesk.tables"));

    // A single task config holds all three tables.
    harness.start(new QuickTask(), connector.taskConfigs(1).get(0));
    List<SourceRecord> records = harness.poll(6, 10_000);
    assertEquals(List.of(1L, 2L, 3L), ids(records, "zendesk-tickets"));
    assertEquals(List.of(11L, 12L), ids(records, "zendesk-groups"));
    assertEquals(List.of(21L), ids(records, "zendesk-satisfaction_ratings"));
    SourceRecord ticket = records.stream().filter(r -> r.topic().equals("zendesk-tickets"))
        .reduce((a, b) -> b).get();
    Instant updated = Instant.parse("2024-01-02T00:00:03Z");
    assertEquals(Date.from(updated), ((Struct) ticket.value()).get("updated_at"));
    assertEquals(Map.of("name", "tickets"), ticket.sourcePartition());
    // The offset is the last ticket's updated_at in epoch seconds: 2024-01-02T00:00:03Z is
    // 1704153603.
    assertEquals(Map.of("updated_at", updated.getEpochSecond()), ticket.sourceOffset());
    // The third group needs page 2 at page size 2, which shows groups is read page by page.
    assertTrue(server.requests().contains("GET /api/v2/groups.json?per_page=2&page=2"));
    harness.stop();

    // A restarted task goes on from the stored offsets, after waiting out a rate limit. The
    // first request of an incremental table reads the entries at the stored offset again.
    server.add("tickets", entry(4, "2024-01-03T00:00:00Z"));
    server.add("groups", entry(13, "2024-01-07T00:00:00Z"));
    // The next request fails with 429 and Retry-After: 1, so the resumed task must wait at least
    // 1000 ms, as checked at the end.
    server.failNext(429, "Retry-After", "1");
    long start = System.currentTimeMillis();
    harness.start(new QuickTask(), connector.taskConfigs(1).get(0));
    List<SourceRecord> resumed = harness.poll(4, 10_000);
    assertEquals(List.of(3L, 4L), ids(resumed, "zendesk-tickets"));
    // groups yields only the new entry 13, past its stored offset. satisfaction_ratings delivers
    // 21 again.
    assertEquals(List.of(13L), ids(resumed, "zendesk-groups"));
    assertEquals(List.of(21L), ids(resumed, "zendesk-satisfaction_ratings"));
    assertTrue(System.currentTimeMillis() - start >= 1000);
  }
}
