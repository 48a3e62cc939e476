/*
 * Stand-in for the AppDynamics machine agent's HTTP listener (the agent is a vendor download that
 * no registry serves), for the metrics sink in 004_metrics. On the JDK's built-in server:
 *   POST /api/v1/metrics [{"metricName": "...", "aggregatorType": "SUM|AVERAGE|OBSERVATION",
 *        "value": N}, ...] keeps the metrics in arrival order -> 204; a body that is no such array
 *        -> 400 and nothing is kept
 *   GET  /api/v1/metrics -> the kept metrics as a JSON array
 * Run: java MachineAgentServer [port [host]] (default 8293 on 127.0.0.1). See README.md,
 * "Stand-ins".
 */
package io.confluent.connect.stubs.appdynamics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MachineAgentServer implements AutoCloseable {

  private static final Set<String> AGGREGATOR_TYPES = Set.of("SUM", "AVERAGE", "OBSERVATION");

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpServer server;
  private final List<JsonNode> metrics = new ArrayList<>();

  public MachineAgentServer(String host, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/api/v1/metrics", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The metrics received so far, in arrival order. */
  public synchronized List<JsonNode> metrics() {
    return new ArrayList<>(metrics);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String method = exchange.getRequestMethod();
      if ("POST".equals(method)) {
        List<JsonNode> received = parse(exchange);
        if (received == null) {
          send(exchange, 400, "{\"error\":\"expected a JSON array of metrics\"}");
        } else {
          synchronized (this) {
            metrics.addAll(received);
          }
          exchange.sendResponseHeaders(204, -1);
        }
      } else if ("GET".equals(method)) {
        ArrayNode all = mapper.createArrayNode();
        all.addAll(metrics());
        send(exchange, 200, all.toString());
      } else {
        send(exchange, 405, "{\"error\":\"method not allowed\"}");
      }
    }
  }

  /** The metrics of the body, or null when any entry lacks a name, a known type or a number. */
  private List<JsonNode> parse(HttpExchange exchange) {
    JsonNode body;
    try {
      body = mapper.readTree(exchange.getRequestBody());
    } catch (IOException e) {
      return null;
    }
    if (body == null || !body.isArray()) {
      return null;
    }
    List<JsonNode> received = new ArrayList<>();
    for (JsonNode metric : body) {
      if (!metric.path("metricName").isTextual() || metric.path("metricName").asText().isBlank()
          || !AGGREGATOR_TYPES.contains(metric.path("aggregatorType").asText())
          || !metric.path("value").isIntegralNumber()) {
        return null;
      }
      received.add(metric);
    }
    return received;
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8293;
    String host = args.length > 1 ? args[1] : "127.0.0.1";
    MachineAgentServer server = new MachineAgentServer(host, port);
    System.out.println("Machine agent stand-in listening on http://" + host + ":" + server.port());
  }
}
