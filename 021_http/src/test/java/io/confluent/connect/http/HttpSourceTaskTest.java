/*
 * Drives the HTTP source task through a harness against a stub server that serves JSON items per
 * entity. It covers the simple incrementing, cursor pagination and chaining offset modes and two
 * failure cases. Each test gets a fresh stub and harness, which are closed after it. Stopping the
 * harness and restarting it with the same settings checks that the new task resumes from the
 * offsets the old one stored.
 */
package io.confluent.connect.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.connect.operations.rest.TaskHarness;
import io.confluent.connect.stubs.http.JsonItemsServer;

import java.util.Collections;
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

public class HttpSourceTaskTest {

  private JsonItemsServer server;
  private TaskHarness harness;

  @Before
  public void setUp() throws Exception {
    server = new JsonItemsServer(0);
    harness = new TaskHarness();
  }

  @After
  public void tearDown() {
    harness.close();
    server.close();
  }

  private Map<String, String> settings(String url, String mode) {
    Map<String, String> settings = new HashMap<>();
    settings.put("name", "http-source");
    settings.put("url", server.url() + url);
    // Without entity.names the placeholder adds nothing, which is why the cursor test expects the
    // topic http-.
    settings.put("topic.name.pattern", "http-${entityName}");
    settings.put("http.offset.mode", mode);
    // Every response is read from its data field; the last test points elsewhere to show that a
    // missing field fails the task.
    settings.put("http.response.data.json.pointer", "/data");
    settings.put("request.interval.ms", "50");
    settings.put("retry.backoff.ms", "50");
    settings.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return settings;
  }

  private static List<Object> ids(List<SourceRecord> records) {
    return records.stream().map(r -> ((Struct) r.value()).get("id")).collect(Collectors.toList());
  }

  @Test
  public void simpleIncrementingPollsEntitiesWithOAuth2AndResumes() throws Exception {
    server.oauth2Client("app", "secret");
    server.add("orders", "{\"id\":1,\"item\":\"a\"}", "{\"id\":2,\"item\":\"b\"}",
        "{\"id\":3,\"item\":\"c\"}");
    server.add("refunds", "{\"id\":7,\"item\":\"r\"}");
    // ${offset} is replaced by the entity's last offset, so with limit 2, reading ids 1 and 2
    // makes the next request start=2, as checked below.
    Map<String, String> settings = settings("/${entityName}?start=${offset}&limit=2",
        "simple_incrementing");
    settings.put("entity.names", "orders,refunds");
    settings.put("http.initial.offset", "0");
    settings.put("auth.type", "oauth2");
    settings.put("oauth2.token.url", server.url() + "/oauth/token");
    settings.put("oauth2.client.id", "app");
    settings.put("oauth2.client.secret", "secret");

    // start() parses the settings before the licence check refuses; the tasks get what
    // taskConfigs hands out from them.
    HttpSourceConnector connector = new HttpSourceConnector();
    ConnectException refused = assertThrows(ConnectException.class, () -> connector.start(settings));
    assertTrue(refused.getMessage(), refused.getMessage().contains("license"));
    // Two tasks get one entity each, orders then refunds; a single task gets both.
    List<Map<String, String>> taskConfigs = connector.taskConfigs(2);
    assertEquals(2, taskConfigs.size());
    assertEquals("refunds", taskConfigs.get(1).get("entity.names"));
    Map<String, String> taskConfig = connector.taskConfigs(1).get(0);

    harness.start(new HttpSourceTask(), taskConfig);
    // Four records: ids 1 to 3 from orders and 7 from refunds.
    List<SourceRecord> records = harness.poll(4, 10_000);
    List<SourceRecord> orders = records.stream()
        .filter(r -> r.topic().equals("http-orders")).collect(Collectors.toList());
    assertEquals(4, records.size());
    assertEquals(List.of(1L, 2L, 3L), ids(orders));
    assertEquals("c", ((Struct) orders.get(2).value()).get("item"));
    // Records are partitioned by entity and carry the last id as a string offset, with no key.
    assertEquals(Collections.singletonMap("entity", "orders"), orders.get(2).sourcePartition());
    assertEquals(Collections.singletonMap("offset", "3"), orders.get(2).sourceOffset());
    assertNull(orders.get(0).key());
    assertTrue(server.requests().contains("GET /orders?start=2&limit=2"));

    // An expired token gets a 401; the operation is retried with a new token.
    server.expireTokens();
    server.add("orders", "{\"id\":4,\"item\":\"d\"}");
    // The retry stays hidden from the caller: only the new record 4 comes back.
    assertEquals(List.of(4L), ids(harness.poll(1, 10_000)));
    harness.stop();

    // A new task starts from the committed offset.
    server.add("orders", "{\"id\":5,\"item\":\"e\"}");
    harness.start(new HttpSourceTask(), taskConfig);
    List<SourceRecord> resumed = harness.poll(1, 10_000);
    assertEquals(List.of(5L), ids(resumed));
    // The offset follows the id of the record, here 5.
    assertEquals(Collections.singletonMap("offset", "5"), resumed.get(0).sourceOffset());
  }

  @Test
  public void cursorPaginationFollowsPagesThenPollsTheLastPage() throws Exception {
    server.add("events", "{\"id\":1}", "{\"id\":2}", "{\"id\":3}");
    Map<String, String> settings = settings("/events?limit=2&cursor=${offset}", "cursor_pagination");
    settings.put("http.next.page.json.pointer", "/next");

    harness.start(new HttpSourceTask(), settings);
    List<SourceRecord> records = harness.poll(3, 10_000);
    assertEquals(List.of(1L, 2L, 3L), ids(records));
    assertEquals("http-", records.get(0).topic());
    Object secondPage = records.get(1).sourceOffset().get("offset");
    // Record 2, the last on the first page, carries the cursor of the next page; record 3, on that
    // last page, keeps the same cursor and counts one record read there.
    assertEquals(Map.of("offset", secondPage, "last_page_record_count", 1),
        records.get(2).sourceOffset());

    // The last page grows by one; a restarted task skips what it read there before.
    harness.stop();
    server.add("events", "{\"id\":4}");
    harness.start(new HttpSourceTask(), settings);
    List<SourceRecord> resumed = harness.poll(1, 10_000);
    assertEquals(List.of(4L), ids(resumed));
    // Reading the last page again, the task skips the one record it already had and counts two.
    assertEquals(2, resumed.get(0).sourceOffset().get("last_page_record_count"));
  }

  @Test
  public void chainingTakesTheOffsetFromEachRecordAndFailsOnANonRetriableStatus()
      throws Exception {
    server.add("users", "{\"id\":10}", "{\"id\":20}");
    Map<String, String> settings = settings("/users?after=${offset}&limit=1", "chaining");
    settings.put("http.initial.offset", "0");
    // Each record's id becomes the next offset, so 10 leads to the after=10 request.
    settings.put("http.offset.json.pointer", "/id");
    // Only status 500 and above are retried, so the 404 below fails the poll.
    settings.put("retry.on.status.codes", "500-");

    harness.start(new HttpSourceTask(), settings);
    List<SourceRecord> records = harness.poll(2, 10_000);
    assertEquals(List.of(10L, 20L), ids(records));
    assertEquals(Collections.singletonMap("offset", "20"), records.get(1).sourceOffset());
    assertTrue(server.requests().contains("GET /users?after=10&limit=1"));

    server.failNext(404);
    assertThrows(ConnectException.class, () -> harness.poll(1, 10_000));
  }

  @Test
  public void aResponseWithoutTheDataPointerFailsTheTask() throws Exception {
    server.add("users", "{\"id\":10}");
    Map<String, String> settings = settings("/users", "simple_incrementing");
    settings.put("http.initial.offset", "0");
    // The responses hold their items under data, so pointing at items finds nothing and the task
    // must fail.
    settings.put("http.response.data.json.pointer", "/items");

    harness.start(new HttpSourceTask(), settings);
    ConnectException e = assertThrows(ConnectException.class, () -> harness.poll(1, 10_000));
    assertTrue(e.getMessage(), e.getMessage().contains("http.response.data.json.pointer is invalid"));
  }
}
