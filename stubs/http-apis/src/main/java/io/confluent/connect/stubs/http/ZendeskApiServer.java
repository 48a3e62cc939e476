/*
 * Stand-in for the Zendesk Support REST API v2, for the Zendesk source's tests: each table
 * holds the JSON objects (with "id", "created_at", "updated_at" as ISO-8601 UTC) a test adds.
 *   GET /api/v2/users/me.json                      the signed-in user
 *   GET /api/v2/incremental/{table}.json?start_time=S
 *       the entries updated at or after S (epoch seconds), oldest first, one page of at most
 *       pageSize: {"<table>": [...], "next_page": url, "count": n, "end_of_stream": bool,
 *       "end_time": <updated_at of the page's last entry, or S>}
 *   GET /api/v2/{table}.json?per_page=K[&page=N][&start_time=S]
 *       the entries (created at or after S, if given) in order, page N of at most
 *       min(K, pageSize): {"<table>": [...], "next_page": url|null, "previous_page": url|null,
 *       "count": total}
 * Authorization: user(email, password) for Basic, authorize("Bearer <t>") or oauth2Client for
 * tokens. Failures: see JsonApiServer. Run alone: java ZendeskApiServer [port [table ...]] (default
 * 8090): the tables named after the port are created empty.
 */
package io.confluent.connect.stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ZendeskApiServer extends JsonApiServer {

  private final Map<String, List<JsonNode>> tables = new HashMap<>();
  private int pageSize = 100;

  public ZendeskApiServer(int port) throws IOException {
    super(port);
  }

  /** Accept Basic authentication of this user. */
  public ZendeskApiServer user(String email, String password) {
    authorize("Basic " + Base64.getEncoder()
        .encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
    return this;
  }

  /** The largest page the API answers. */
  public ZendeskApiServer pageSize(int pageSize) {
    this.pageSize = pageSize;
    return this;
  }

  /** Append entries (JSON object texts) to a table. */
  public synchronized ZendeskApiServer add(String table, String... entries) throws IOException {
    List<JsonNode> list = tables.computeIfAbsent(table, t -> new ArrayList<>());
    for (String entry : entries) {
      list.add(mapper.readTree(entry));
    }
    return this;
  }

  @Override
  protected synchronized Reply answer(String method, String path, Map<String, String> query,
      Map<String, String> headers) {
    if (path.equals("api/v2/users/me.json")) {
      ObjectNode body = mapper.createObjectNode();
      body.putObject("user").put("id", 1).put("email", "agent@example.com");
      return json(body);
    }
    boolean incremental = path.startsWith("api/v2/incremental/");
    String table = path.replaceFirst("^api/v2/(incremental/)?", "").replaceFirst("\\.json$", "");
    if (!"GET".equals(method) || !path.endsWith(".json") || !tables.containsKey(table)) {
      return error(404, "InvalidEndpoint");
    }
    String link = url() + "/" + path + "?";
    ObjectNode body = mapper.createObjectNode();
    ArrayNode page = body.putArray(table);
    if (incremental) {
      // A missing start_time counts as 0 here, while Zendesk's incremental export requires it.
      long start = Long.parseLong(query.getOrDefault("start_time", "0"));
      List<JsonNode> entries = tables.get(table).stream()
          .filter(e -> seconds(e, "updated_at") >= start)
          .sorted(Comparator.comparingLong(e -> seconds(e, "updated_at")))
          .limit(pageSize).collect(Collectors.toList());
      entries.forEach(page::add);
      long end = entries.isEmpty() ? start : seconds(entries.get(entries.size() - 1), "updated_at");
      body.put("next_page", link + "start_time=" + end);
      body.put("count", entries.size());
      // A page holds at most pageSize entries, 100 unless set, and end_of_stream is true just when
      // it holds fewer, while Zendesk's time-based export pages hold up to 1000.
      body.put("end_of_stream", entries.size() < pageSize);
      body.put("end_time", end);
      return json(body);
    }
    long start = Long.parseLong(query.getOrDefault("start_time", "0"));
    List<JsonNode> entries = tables.get(table).stream()
        .filter(e -> seconds(e, "created_at") >= start).collect(Collectors.toList());
    int perPage = Math.min(pageSize, Integer.parseInt(query.getOrDefault("per_page", "100")));
    int number = Integer.parseInt(query.getOrDefault("page", "1"));
    entries.stream().skip((long) (number - 1) * perPage).limit(perPage).forEach(page::add);
    String pageLink = link + "per_page=" + perPage
        + (query.containsKey("start_time") ? "&start_time=" + start : "") + "&page=";
    body.put("next_page", number * perPage < entries.size() ? pageLink + (number + 1) : null);
    body.put("previous_page", number > 1 ? pageLink + (number - 1) : null);
    body.put("count", entries.size());
    return json(body);
  }

  private static long seconds(JsonNode entry, String field) {
    String text = entry.path(field).asText(null);
    return text == null ? 0 : Instant.parse(text).getEpochSecond();
  }

  public static void main(String[] args) throws IOException {
    ZendeskApiServer server = new ZendeskApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    for (int i = 1; i < args.length; i++) {
      server.add(args[i]);
    }
    System.out.println("Zendesk API stand-in listening on " + server.url());
  }
}
