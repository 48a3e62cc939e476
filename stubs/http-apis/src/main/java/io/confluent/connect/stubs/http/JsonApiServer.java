/*
 * Base of the stand-in HTTP JSON APIs in this folder (see README.md, "Stand-ins"): a Jetty
 * server (Maven Central; it keeps the case of header names, as GitHub's ETag and
 * X-RateLimit-* need) on a loopback port that answers from the data a test gives it. Shared
 * parts:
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
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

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
  private final Server server;
  private final Set<String> acceptedAuthorizations = new HashSet<>();
  private final Set<String> clients = new HashSet<>();
  private final Deque<Reply> failures = new ArrayDeque<>();
  private final List<String> requests = new ArrayList<>();
  private boolean authRequired;

  protected JsonApiServer(int port) throws IOException {
    server = new Server(new InetSocketAddress("127.0.0.1", port));
    server.setHandler(new AbstractHandler() {
      @Override
      public void handle(String target, Request base, HttpServletRequest request,
          HttpServletResponse response) throws IOException {
        base.setHandled(true);
        JsonApiServer.this.handle(request, response);
      }
    });
    try {
      server.start();
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  public String url() {
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @Override
  public void close() {
    try {
      server.stop();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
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

  private void handle(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    String path = request.getRequestURI().replaceAll("^/+|/+$", "");
    String uri = request.getRequestURI()
        + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
    Map<String, String> query = parseForm(request.getQueryString());
    Map<String, String> headers = new LinkedHashMap<>();
    Collections.list(request.getHeaderNames())
        .forEach(name -> headers.put(name.toLowerCase(), request.getHeader(name)));
    Reply reply;
    if ("POST".equals(request.getMethod()) && path.equals("oauth/token")) {
      String form = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      reply = token(parseForm(form), headers.get("authorization"));
    } else {
      synchronized (this) {
        requests.add(request.getMethod() + " " + uri);
        reply = failures.poll();
        if (reply == null && authRequired
            && !acceptedAuthorizations.contains(headers.get("authorization"))) {
          reply = error(401, "Bad credentials");
        }
      }
      if (reply == null) {
        reply = answer(request.getMethod(), path, query, headers);
      }
    }
    response.setStatus(reply.status);
    reply.headers.forEach(response::setHeader);
    if (reply.body != null) {
      byte[] body = mapper.writeValueAsBytes(reply.body);
      response.setHeader("Content-Type", "application/json; charset=utf-8");
      response.setContentLength(body.length);
      response.getOutputStream().write(body);
    }
  }

  private synchronized Reply token(Map<String, String> form, String authorization) {
    String client = form.get("client_id") + ":" + form.get("client_secret");
    if (authorization != null && authorization.startsWith("Basic ")) {
      // The decoded Basic value is compared whole as "id:secret" with no URL-decoding, while
      // OAuth2 form-encodes the id and secret before Base64, so an id or secret with reserved
      // characters will not match here.
      client = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
    }
    if (!"client_credentials".equals(form.get("grant_type")) || !clients.contains(client)) {
      // A wrong grant_type and an unknown client both get 401 with {"message": "invalid_client"},
      // while an OAuth2 token endpoint puts the code in an "error" field and answers
      // unsupported_grant_type for a wrong grant.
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
