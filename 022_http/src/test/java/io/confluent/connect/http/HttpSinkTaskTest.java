/*
 * Exercises the sink end to end. Each test starts a fresh in-process HTTP server, builds task
 * settings through the connector, puts records, stops the task, and then asserts on the requests
 * the server captured. The shared requests list is the only channel from the server threads to the
 * test, and it is cleared between the scenarios of one test. Error reports are checked by
 * consuming the configured topic from the broker rule.
 */
package io.confluent.connect.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.confluent.connect.http.config.HttpSinkConfig;
import io.confluent.connect.reporter.LocalKafkaBroker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Runs the sink task, with the settings its connector hands it, against an HTTP server started in
 * this test on 127.0.0.1 that records each request. A path /status/N answers status N, /token
 * answers an OAuth2 token, any other path 200. Reports go to a local Kafka broker.
 */
public class HttpSinkTaskTest {

  /**
   * One broker serves the whole class; only the failure test points a reporter at it.
   */
  @ClassRule
  public static final LocalKafkaBroker KAFKA = new LocalKafkaBroker();

  /**
   * ORDER nests CUSTOMER so that a URL can template ${customer.id}.
   */
  private static final Schema CUSTOMER = SchemaBuilder.struct()
      .field("id", Schema.STRING_SCHEMA).build();
  private static final Schema ORDER = SchemaBuilder.struct()
      .field("id", Schema.INT32_SCHEMA).field("customer", CUSTOMER).build();

  /** One received request: method, path with query, headers, body. */
  private static final class Request {
    final String method;
    final String path;
    final Map<String, String> headers = new HashMap<>();
    final String body;

    Request(HttpExchange exchange) throws IOException {
      method = exchange.getRequestMethod();
      // The raw path keeps percent escapes, so assertions can check %20 exactly as it was sent.
      path = exchange.getRequestURI().getRawPath();
      // Header names are lower-cased for case-free lookup, and only the first value of each header
      // is kept.
      exchange.getRequestHeaders().forEach((name, values) ->
          headers.put(name.toLowerCase(), values.get(0)));
      // Read fully before answering, so the body is complete when the request is recorded.
      body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private HttpServer server;
  /**
   * Synchronized because the server's handler threads add to it while the test thread reads it.
   */
  private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
  private String base;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system choose a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      Request request = new Request(exchange);
      requests.add(request);
      int status = 200;
      String body = "ok";
      if (request.path.startsWith("/status/")) {
        // The rest of the path is the status, e.g. /status/503 answers 503 with the body refused
        // with 503.
        status = Integer.parseInt(request.path.substring("/status/".length()));
        body = "refused with " + status;
      } else if (request.path.equals("/token")) {
        // Shaped for the default token property access_token, which yields tok-1.
        body = "{\"access_token\":\"tok-1\",\"token_type\":\"bearer\"}";
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // The length is the byte count rather than the character count, since the two can differ in
      // UTF-8.
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    // Zero delay, so the server shuts down at once after each test.
    server.stop(0);
  }

  /**
   * Extra arguments come as name, value pairs and can override the base settings, because they are
   * put last.
   */
  private Map<String, String> settings(String url, String... more) {
    Map<String, String> props = new HashMap<>();
    props.put("name", "http-sink");
    props.put("connector.class", HttpSinkConnector.class.getName());
    props.put("topics", "orders");
    props.put("http.api.url", url);
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    for (int i = 0; i < more.length; i += 2) {
      props.put(more[i], more[i + 1]);
    }
    return props;
  }

  /** Starts a task with the settings the connector hands it, as Connect does. */
  private static HttpSinkTask startTask(Map<String, String> props) {
    HttpSinkConnector connector = new HttpSinkConnector();
    connector.config = new HttpSinkConfig(props); // start() stops at the licence check
    // Both tasks must receive the settings unchanged, compared as a list of two equal maps.
    List<Map<String, String>> taskConfigs = connector.taskConfigs(2);
    assertEquals(Arrays.asList(props, props), taskConfigs);
    HttpSinkTask task = new HttpSinkTask();
    // Only the first copy is started; both copies are identical anyway.
    task.start(taskConfigs.get(0));
    return task;
  }

  private static SinkRecord order(String key, int id, String customer, long offset) {
    // A null customer gives a null value, i.e. a tombstone, which the delete behavior turns into a
    // DELETE.
    Struct value = customer == null ? null
        : new Struct(ORDER).put("id", id).put("customer", new Struct(CUSTOMER).put("id", customer));
    return new SinkRecord("orders", 0, Schema.STRING_SCHEMA, key, ORDER, value, offset);
  }

  private static SinkRecord text(String key, String value, long offset) {
    return new SinkRecord("orders", 0, Schema.STRING_SCHEMA, key, Schema.STRING_SCHEMA, value,
        offset);
  }

  @Test
  public void sendsRecordsSinglyBatchedAndToTemplatedUrls() {
    // One record a request to a URL with topic and key, JSON bodies, basic auth, configured
    // headers; a tombstone becomes a DELETE.
    HttpSinkTask task = startTask(settings(base + "/items/${topic}/${key}",
        "request.method", "put", "request.body.format", "json",
        "headers", "X-Source:kafka|Accept:application/json",
        "auth.type", "basic", "connection.user", "u", "connection.password", "p",
        "behavior.on.null.values", "delete"));
    // Key k 1 has a space, which is checked in encoded form below; the third record is k2's
    // tombstone.
    task.put(Arrays.asList(order("k 1", 1, "c1", 0), order("k2", 2, "c2", 1),
        order("k2", 0, null, 2)));
    task.stop();
    // Batch size defaults to 1, so three records give three requests.
    assertEquals(3, requests.size());
    // u:p encodes to dTpw, so the expected header is Basic dTpw.
    String basic = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes());
    Request first = requests.get(0);
    assertEquals("PUT", first.method);
    assertEquals("/items/orders/k%201", first.path);
    assertEquals("{\"id\":1,\"customer\":{\"id\":\"c1\"}}", first.body);
    assertEquals("kafka", first.headers.get("x-source"));
    assertEquals("application/json", first.headers.get("accept"));
    assertEquals(basic, first.headers.get("authorization"));
    assertEquals("/items/orders/k2", requests.get(1).path);
    assertEquals("DELETE", requests.get(2).method);
    assertEquals("/items/orders/k2", requests.get(2).path);
    assertEquals(basic, requests.get(2).headers.get("authorization"));
    // The list is shared by all scenarios of this test, so it is emptied before each new one.
    requests.clear();

    // Batches of up to three records in one body, with prefix, separator, suffix and a regex
    // replacement on each record's text.
    task = startTask(settings(base + "/batch", "batch.max.size", "3",
        "batch.prefix", "[", "batch.suffix", "]", "batch.separator", ";",
        "regex.patterns", "^b$", "regex.replacements", "B-${key}"));
    task.put(Arrays.asList(text("k1", "a", 0), text("k2", "b", 1), text("k3", "c", 2),
        text("k4", "d", 3)));
    task.stop();
    // Four records with at most three per request give a, b, c and then d. Only b matches ^b$, so
    // it becomes B-k2 with its key.
    assertEquals(Arrays.asList("[a;B-k2;c]", "[d]"),
        requests.stream().map(r -> r.body).collect(Collectors.toList()));
    // No request.method is set here, so the POST default applies.
    assertEquals("POST", requests.get(0).method);
    requests.clear();

    // A URL templated with a field of the record, behind an OAuth2 token.
    task = startTask(settings(base + "/customers/${customer.id}/orders",
        "request.body.format", "json", "auth.type", "oauth2",
        "oauth2.token.url", base + "/token", "oauth2.client.id", "cid",
        "oauth2.client.secret", "secret"));
    task.put(Collections.singletonList(order("k1", 7, "c 7", 0)));
    task.stop();
    // One token request comes first, then the record's own request.
    assertEquals(2, requests.size());
    Request token = requests.get(0);
    assertEquals("/token", token.path);
    // The default header auth mode sends the client id and secret as Basic cid:secret.
    assertEquals("Basic " + Base64.getEncoder().encodeToString("cid:secret".getBytes()),
        token.headers.get("authorization"));
    assertTrue(token.body, token.body.contains("grant_type=client_credentials"));
    // The field customer.id is c 7, encoded as one path segment to c%207.
    assertEquals("/customers/c%207/orders", requests.get(1).path);
    // The token taken from the /token response is sent as a bearer header.
    assertEquals("Bearer tok-1", requests.get(1).headers.get("authorization"));
  }

  @Test
  public void regexReplacementKeepsDollarSignsAndBackslashesOfTheKey() {
    HttpSinkTask task = startTask(settings(base + "/batch",
        "regex.patterns", "^b$", "regex.replacements", "B-${key}"));
    // The Java text $1\\k is the key $1\k; it must appear literally, not be read as a group
    // reference or an escape in the replacement.
    task.put(Collections.singletonList(text("$1\\k", "b", 0)));
    task.stop();
    assertEquals("B-$1\\k", requests.get(0).body);
  }

  @Test
  public void failedRequestsAreRetriedOnlyOnRetriableCodesThenReported() {
    // The key picks the status the server answers. Only 503 is retriable, with two retries and a
    // first wait of 5 ms.
    HttpSinkTask task = startTask(settings(base + "/status/${key}",
        "retry.on.status.codes", "503", "max.retries", "2", "retry.backoff.ms", "5",
        "reporter.bootstrap.servers", KAFKA.bootstrapServers(),
        "reporter.error.topic.name", "http-errors", "reporter.error.topic.value.format", "string"));
    // behavior.on.error defaults to fail: the task stops once the failure is reported.
    ConnectException e = assertThrows(ConnectException.class,
        () -> task.put(Collections.singletonList(text("503", "a", 5))));
    // The failure message must mention the 503 status.
    assertTrue(e.getMessage(), e.getMessage().contains("503"));
    assertEquals(3, requests.size()); // the request and two retries
    assertThrows(ConnectException.class,
        () -> task.put(Collections.singletonList(text("400", "b", 6))));
    assertEquals(4, requests.size()); // 400 is not retried
    task.stop();

    // Waits for the two reports, one for each failed record, on the error topic.
    List<ConsumerRecord<byte[], byte[]>> errors = KAFKA.consume("http-errors", 2);
    assertEquals(2, errors.size());
    ConsumerRecord<byte[], byte[]> error = errors.get(0);
    assertEquals("503", header(error, "status_code"));
    assertEquals(base + "/status/503", header(error, "url"));
    assertEquals("a", header(error, "payload"));
    assertEquals("refused with 503", header(error, "response_content"));
    // 5 is the offset the failing record was given.
    assertEquals("5", header(error, "input_record_offset"));
    String value = new String(error.value(), StandardCharsets.UTF_8);
    // Retries ran out for 503, so its report value starts with the retry-exhaustion message.
    assertTrue(value, value.startsWith("Retry time lapsed, unable to process HTTP request."));
    // The 400 failure is reported as well, without any retries.
    assertEquals("400", header(errors.get(1), "status_code"));
  }

  private static String header(ConsumerRecord<byte[], byte[]> record, String name) {
    // lastHeader is null when the header is missing, which ends the test with a
    // NullPointerException.
    return new String(record.headers().lastHeader(name).value(), StandardCharsets.UTF_8);
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    ConnectException e = assertThrows(ConnectException.class,
        () -> new HttpSinkConnector().start(settings(base + "/items")));
    assertTrue(e.getMessage(), e.getMessage().contains("license"));
  }

  @Test
  public void validationChecksTemplateDepthAndJwtAuthMode() {
    HttpSinkConnector connector = new HttpSinkConnector();
    // A two-level field template with default auth settings passes with no errors.
    assertEquals(Collections.emptyMap(), errors(connector.validate(settings(base + "/${a.b}"))));
    // An eleven-level template plus a JWT with the default header auth mode fails on three keys.
    Map<String, List<String>> errors = errors(connector.validate(settings(
        base + "/${a.b.c.d.e.f.g.h.i.j.k}", "oauth2.jwt.enabled", "true")));
    assertEquals(Arrays.asList("http.api.url", "oauth2.client.auth.mode", "oauth2.jwt.enabled"),
        errors.keySet().stream().sorted().collect(Collectors.toList()));
  }

  private static Map<String, List<String>> errors(Config config) {
    // Keeps only the keys that have error messages, by name; a name appearing twice would make
    // toMap throw.
    return config.configValues().stream().filter(v -> !v.errorMessages().isEmpty())
        .collect(Collectors.toMap(v -> v.name(), v -> v.errorMessages()));
  }
}
