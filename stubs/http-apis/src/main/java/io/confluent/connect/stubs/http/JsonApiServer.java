/*
 * Base of the stand-in HTTP JSON APIs in this folder (see README.md, "Stand-ins"): a JDK
 * HttpServer on a loopback port that answers from the data a test gives it. Shared parts:
 *   - Authorization: once authorize(value) or oauth2Client(id, secret) is called, every API
 *     request must carry an accepted Authorization header, else 401;
 *   - POST /oauth/token (form grant_type=client_credentials, the client's id and secret as
 *     Basic header or as client_id/client_secret fields) -> {"access_token","token_type"};
 *     expireTokens() makes the tokens handed out so far invalid;
 *   - failNext(status, headers...) answers the next API request with that status;
 *   - requests() lists "METHOD uri" of every API request.
 */
package io.confluent.connect.stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class JsonApiServer implements AutoCloseable {

  /** An answer: status, headers and a JSON body (null for none). */
  protected static class Reply {
    final int status;
    final Map<String, String> headers = new LinkedHashMap<>();
    final JsonNode body;

    Reply(int status, JsonNode body) {
      this.status = status;
      this.body = body;
    }

    Reply header(String name, String value) {
      headers.put(name, value);
      return this;
    }
  }

  protected final ObjectMapper mapper = new ObjectMapper();
  private final HttpServer server;
  private final Set<String> acceptedAuthorizations = new HashSet<>();
  private final Set<String> clients = new HashSet<>();
  private final Deque<Reply> failures = new ArrayDeque<>();
  private final List<String> requests = new ArrayList<>();
  private boolean authRequired;

  protected JsonApiServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** Accept this exact Authorization header value from now on. */
  public synchronized JsonApiServer authorize(String authorizationHeader) {
    authRequired = true;
    acceptedAuthorizations.add(authorizationHeader);
    return this;
  }

  /** Register an OAuth2 client that may fetch tokens from POST /oauth/token. */
  public synchronized JsonApiServer oauth2Client(String clientId, String clientSecret) {
    authRequired = true;
    clients.add(clientId + ":" + clientSecret);
    return this;
  }

  /** Tokens handed out so far stop being accepted. */
  public synchronized void expireTokens() {
    acceptedAuthorizations.removeIf(a -> a.startsWith("Bearer oauth-"));
  }

  /** Answer the next API request with this status and the headers given as name, value pairs. */
  public synchronized void failNext(int status, String... headerNamesAndValues) {
    Reply reply = new Reply(status, mapper.createObjectNode().put("message", "Failure " + status));
    for (int i = 0; i + 1 < headerNamesAndValues.length; i += 2) {
      reply.header(headerNamesAndValues[i], headerNamesAndValues[i + 1]);
    }
    failures.add(reply);
  }

  public synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  /** Answer an API request; the path has no leading or trailing slash. */
  protected abstract Reply answer(String method, String path, Map<String, String> query,
      Map<String, String> headers) throws IOException;

  protected Reply json(JsonNode body) {
    return new Reply(200, body);
  }

  protected Reply error(int status, String message) {
    return new Reply(status, mapper.createObjectNode().put("message", message));
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
      Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
      Map<String, String> headers = new LinkedHashMap<>();
      exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
      Reply reply;
      if ("POST".equals(exchange.getRequestMethod()) && path.equals("oauth/token")) {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        reply = token(parseForm(form), headers.get("authorization"));
      } else {
        synchronized (this) {
          requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
          reply = failures.poll();
          if (reply == null && authRequired
              && !acceptedAuthorizations.contains(headers.get("authorization"))) {
            reply = error(401, "Bad credentials");
          }
        }
        if (reply == null) {
          reply = answer(exchange.getRequestMethod(), path, query, headers);
        }
      }
      reply.headers.forEach(exchange.getResponseHeaders()::set);
      if (reply.body == null) {
        exchange.sendResponseHeaders(reply.status, -1);
        return;
      }
      byte[] body = mapper.writeValueAsBytes(reply.body);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(reply.status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  private synchronized Reply token(Map<String, String> form, String authorization) {
    String client = form.get("client_id") + ":" + form.get("client_secret");
    if (authorization != null && authorization.startsWith("Basic ")) {
      client = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
    }
    if (!"client_credentials".equals(form.get("grant_type")) || !clients.contains(client)) {
      return error(401, "invalid_client");
    }
    String token = "oauth-" + UUID.randomUUID();
    acceptedAuthorizations.add("Bearer " + token);
    return json(mapper.createObjectNode().put("access_token", token).put("token_type", "bearer"));
  }

  static Map<String, String> parseForm(String raw) {
    Map<String, String> values = new LinkedHashMap<>();
    if (raw != null && !raw.isEmpty()) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        String name = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        values.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
            URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return values;
  }
}
