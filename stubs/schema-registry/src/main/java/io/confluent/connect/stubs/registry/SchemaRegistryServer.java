/*
 * Stand-in for a schema registry server (none is served by a registry reachable here), for the
 * Avro converter in stubs/avro. JSON over HTTP on the JDK's built-in server, schemas kept in
 * memory:
 *   POST /subjects/{subject}/versions {"schema": "..."} registers the schema -> {"id": N}
 *        (a schema the subject already holds keeps its id; one schema text has one id)
 *   POST /subjects/{subject} {"schema": "..."} looks the schema up -> {"subject","version","id","schema"}
 *   GET  /schemas/ids/{id} -> {"schema": "..."}
 * Errors answer {"error_code": N, "message": "..."}. Run: java SchemaRegistryServer [port [host]]
 * (default 8081 on 127.0.0.1). See README.md, "Stand-ins".
 */
package io.confluent.connect.stubs.registry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchemaRegistryServer implements AutoCloseable {

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpServer server;
  private final Map<String, Integer> idsBySchema = new HashMap<>();
  private final List<String> schemasById = new ArrayList<>();
  /** Per subject, the ids of its versions in order (version = index + 1). */
  private final Map<String, List<Integer>> subjects = new HashMap<>();

  public SchemaRegistryServer(String host, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String url() {
    return "http://" + server.getAddress().getHostString() + ":" + port();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String method = exchange.getRequestMethod();
      String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
      ObjectNode answer;
      if ("GET".equals(method) && path.length == 3 && path[0].equals("schemas")
          && path[1].equals("ids")) {
        answer = schemaById(path[2]);
      } else if ("POST".equals(method) && path.length == 3 && path[0].equals("subjects")
          && path[2].equals("versions")) {
        answer = register(path[1], schemaOf(exchange));
      } else if ("POST".equals(method) && path.length == 2 && path[0].equals("subjects")) {
        answer = lookup(path[1], schemaOf(exchange));
      } else {
        answer = error(40400, "Not found: " + method + " " + exchange.getRequestURI());
      }
      int status = answer.has("error_code") ? answer.get("error_code").asInt() / 100 : 200;
      byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/vnd.schemaregistry.v1+json");
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  private String schemaOf(HttpExchange exchange) throws IOException {
    JsonNode schema = mapper.readTree(exchange.getRequestBody()).get("schema");
    return schema == null || !schema.isTextual() ? null : schema.asText();
  }

  private synchronized ObjectNode register(String subject, String schema) {
    // Any text is accepted as a schema here, while the real registry parses it and answers 42201
    // for a schema that is not valid for its type.
    if (schema == null) {
      return error(42201, "Invalid schema: the request has no schema");
    }
    // Schemas are matched by their exact text here, so two texts that differ only in whitespace or
    // field layout get two ids; the real registry parses the schema and compares a normalized
    // form.
    Integer id = idsBySchema.get(schema);
    if (id == null) {
      schemasById.add(schema);
      id = schemasById.size();
      idsBySchema.put(schema, id);
    }
    List<Integer> versions = subjects.computeIfAbsent(subject, s -> new ArrayList<>());
    if (!versions.contains(id)) {
      versions.add(id);
    }
    return mapper.createObjectNode().put("id", id);
  }

  private synchronized ObjectNode lookup(String subject, String schema) {
    List<Integer> versions = subjects.get(subject);
    if (versions == null) {
      return error(40401, "Subject '" + subject + "' not found.");
    }
    Integer id = idsBySchema.get(schema);
    if (id == null || !versions.contains(id)) {
      return error(40403, "Schema not found");
    }
    return mapper.createObjectNode().put("subject", subject)
        .put("version", versions.indexOf(id) + 1).put("id", id).put("schema", schema);
  }

  private synchronized ObjectNode schemaById(String idText) {
    int id;
    try {
      id = Integer.parseInt(idText);
    } catch (NumberFormatException e) {
      id = 0;
    }
    if (id < 1 || id > schemasById.size()) {
      return error(40403, "Schema " + idText + " not found");
    }
    return mapper.createObjectNode().put("schema", schemasById.get(id - 1));
  }

  /** The HTTP status is the first three digits of the error code. */
  private ObjectNode error(int code, String message) {
    return mapper.createObjectNode().put("error_code", code).put("message", message);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
    String host = args.length > 1 ? args[1] : "127.0.0.1";
    SchemaRegistryServer server = new SchemaRegistryServer(host, port);
    System.out.println("Schema registry stand-in listening on " + server.url());
  }
}
