/*
 * Stand-in for a ServiceNow instance, which can't run here: its Table API on 127.0.0.1, over
 * tables held in memory. Basic auth is challenged (401 with WWW-Authenticate) as the real service
 * does; GET filters by "<column>>=<value>", orders by "ORDERBY<column>" and pages with
 * sysparm_limit/sysparm_offset and a Link rel="next" header; POST creates, PUT updates and DELETE
 * removes a record, each with the system columns (sys_id, sys_created_on/by, sys_updated_on/by,
 * sys_mod_count) kept here.
 * main(port, user, password, table...) runs it alone.
 */
package io.confluent.connect.stubs.servicenow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class ServiceNowServer implements AutoCloseable {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final String PREFIX = "/api/now/table/";

  private final HttpServer server;
  private final String user;
  private final String authorization;
  private final Map<String, List<ObjectNode>> tables = new LinkedHashMap<>();

  public ServiceNowServer(int port, String user, String password) throws IOException {
    this.user = user;
    this.authorization = "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The instance URL, as the connectors' servicenow.url takes it. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public synchronized void createTable(String table) {
    tables.putIfAbsent(table, new ArrayList<>());
  }

  /** Adds a record updated at the given time; returns its sys_id. */
  public synchronized String insert(String table, Map<String, String> fields, LocalDateTime updatedOn) {
    ObjectNode record = MAPPER.createObjectNode();
    fields.forEach(record::put);
    stamp(record, updatedOn.format(TIME));
    tables.get(table).add(record);
    return record.get("sys_id").asText();
  }

  /** The system columns of a new record. */
  private void stamp(ObjectNode record, String now) {
    record.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
    record.put("sys_created_on", now);
    record.put("sys_created_by", user);
    record.put("sys_updated_on", now);
    record.put("sys_updated_by", user);
    record.put("sys_mod_count", "0");
  }

  /** A copy of the table's records, in insertion order. */
  public synchronized List<JsonNode> records(String table) {
    return tables.get(table).stream().map(ObjectNode::deepCopy).collect(Collectors.toList());
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Service-now\"");
        error(exchange, 401, "User Not Authenticated", "Required to provide Auth information");
        return;
      }
      String path = exchange.getRequestURI().getPath();
      String[] parts = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/") : new String[]{""};
      List<ObjectNode> table = tables.get(parts[0]);
      if (table == null) {
        error(exchange, 400, "Invalid table " + parts[0], null);
        return;
      }
      String method = exchange.getRequestMethod();
      if (parts.length == 1 && method.equals("GET")) {
        list(exchange, parts[0], table);
      } else if (parts.length == 1 && method.equals("POST")) {
        ObjectNode record = (ObjectNode) MAPPER.readTree(exchange.getRequestBody());
        stamp(record, LocalDateTime.now(ZoneOffset.UTC).format(TIME));
        table.add(record);
        send(exchange, 201, MAPPER.createObjectNode().set("result", record));
      } else if (parts.length == 2) {
        ObjectNode record = table.stream().filter(r -> r.path("sys_id").asText().equals(parts[1]))
            .findFirst().orElse(null);
        if (record == null) {
          error(exchange, 404, "No Record found", "Record doesn't exist or ACL restricts the record retrieval");
        } else if (method.equals("PUT") || method.equals("PATCH")) {
          record.setAll((ObjectNode) MAPPER.readTree(exchange.getRequestBody()));
          record.put("sys_id", parts[1]);
          record.put("sys_updated_on", LocalDateTime.now(ZoneOffset.UTC).format(TIME));
          record.put("sys_updated_by", user);
          record.put("sys_mod_count", String.valueOf(record.path("sys_mod_count").asInt() + 1));
          send(exchange, 200, MAPPER.createObjectNode().set("result", record));
        } else if (method.equals("DELETE")) {
          table.remove(record);
          exchange.sendResponseHeaders(204, -1);
        } else {
          send(exchange, 200, MAPPER.createObjectNode().set("result", record));
        }
      } else {
        error(exchange, 405, "Method not supported", method);
      }
    } finally {
      exchange.close();
    }
  }

  private void list(HttpExchange exchange, String tableName, List<ObjectNode> table) throws IOException {
    Map<String, String> params = new LinkedHashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    String query = params.getOrDefault("sysparm_query", "");
    String condition = query;
    String orderBy = null;
    int order = query.indexOf("^ORDERBY");
    if (order >= 0) {
      condition = query.substring(0, order);
      orderBy = query.substring(order + "^ORDERBY".length());
    }
    List<ObjectNode> rows = new ArrayList<>(table);
    // Only a single <column>>=<value> term is understood. A query with no ">=" filters nothing,
    // and in "a>=5^b=1" the bound becomes "5^b=1". ServiceNow applies every encoded-query term and
    // operator. Values compare as text here, so numbers sort as strings ("10" before "9").
    int ge = condition.indexOf(">=");
    if (ge > 0) {
      String column = condition.substring(0, ge);
      String bound = condition.substring(ge + 2);
      rows.removeIf(r -> r.path(column).asText().compareTo(bound) < 0);
    }
    if (orderBy != null) {
      // "ORDERBYDESC" is not recognized here, so "ORDERBYDESCx" sorts ascending by a column named
      // "DESCx", unlike ServiceNow, which sorts descending by x.
      String column = orderBy;
      rows.sort(Comparator.comparing(r -> r.path(column).asText()));
    }
    // Only sysparm_query, sysparm_limit and sysparm_offset are read. Other Table API parameters,
    // such as sysparm_fields or sysparm_display_value, are ignored and every column is returned.
    int limit = Integer.parseInt(params.getOrDefault("sysparm_limit", "10000"));
    int offset = Integer.parseInt(params.getOrDefault("sysparm_offset", "0"));
    List<ObjectNode> page = rows.subList(Math.min(offset, rows.size()), Math.min(offset + limit, rows.size()));
    // Only a rel="next" link is sent, and only when more rows follow. ServiceNow also sends first,
    // prev and last links and an X-Total-Count header.
    if (offset + limit < rows.size()) {
      String next = url() + PREFIX.substring(1) + tableName + "?sysparm_query="
          + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&sysparm_limit=" + limit
          + "&sysparm_offset=" + (offset + limit);
      exchange.getResponseHeaders().add("Link", "<" + next + ">;rel=\"next\"");
    }
    ObjectNode body = MAPPER.createObjectNode();
    body.putArray("result").addAll(page);
    send(exchange, 200, body);
  }

  private void error(HttpExchange exchange, int status, String message, String detail) throws IOException {
    ObjectNode body = MAPPER.createObjectNode();
    body.putObject("error").put("message", message).put("detail", detail);
    body.put("status", "failure");
    send(exchange, status, body);
  }

  private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
    byte[] bytes = MAPPER.writeValueAsBytes(body);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    ServiceNowServer server = new ServiceNowServer(Integer.parseInt(args[0]), args[1], args[2]);
    for (int i = 3; i < args.length; i++) {
      server.createTable(args[i]);
    }
    System.out.println("ServiceNow stand-in on " + server.url());
    Thread.currentThread().join();
  }
}
