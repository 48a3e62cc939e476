/*
 * Stand-in for a plain paged JSON API (any service the generic HTTP source may poll). Each
 * collection is a list of JSON objects that a test adds. GET /{collection} answers
 * {"data": [...], "next": <cursor>|null}; the query selects the items:
 *   start=N    from the N-th item (0-based);
 *   after=ID   the items whose numeric "id" is greater than ID;
 *   cursor=C   from the page that cursor C names (the "next" of a former answer; empty:
 *              the first page);
 *   limit=K    at most K items (default: all).
 * "next" names the page after the answered one when more items follow it. Auth, OAuth2 token,
 * failures: see JsonApiServer. Run alone: java JsonItemsServer [port [collection ...]] (default
 * 3000): the collections named after the port are created empty.
 */
package io.confluent.connect.stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonItemsServer extends JsonApiServer {

  private final Map<String, List<JsonNode>> collections = new HashMap<>();

  public JsonItemsServer(int port) throws IOException {
    super(port);
  }

  /** Append items, given as JSON object texts, to a collection. */
  public synchronized JsonItemsServer add(String collection, String... items) throws IOException {
    List<JsonNode> list = collections.computeIfAbsent(collection, c -> new ArrayList<>());
    for (String item : items) {
      list.add(mapper.readTree(item));
    }
    return this;
  }

  @Override
  protected synchronized Reply answer(String method, String path, Map<String, String> query,
      Map<String, String> headers) {
    List<JsonNode> items = collections.get(path);
    if (items == null || !"GET".equals(method)) {
      return error(404, "Not Found");
    }
    int from = 0;
    if (query.containsKey("start")) {
      from = Integer.parseInt(query.get("start"));
    } else if (query.containsKey("cursor") && !query.get("cursor").isEmpty()) {
      from = Integer.parseInt(new String(Base64.getUrlDecoder().decode(query.get("cursor")),
          StandardCharsets.UTF_8));
    } else if (query.containsKey("after")) {
      long after = Long.parseLong(query.get("after"));
      while (from < items.size() && items.get(from).path("id").asLong() <= after) {
        from++;
      }
    }
    from = Math.min(from, items.size());
    int to = query.containsKey("limit")
        ? Math.min(items.size(), from + Integer.parseInt(query.get("limit"))) : items.size();
    ObjectNode body = mapper.createObjectNode();
    ArrayNode data = body.putArray("data");
    items.subList(from, to).forEach(data::add);
    body.put("next", to < items.size()
        ? Base64.getUrlEncoder().encodeToString(String.valueOf(to).getBytes(StandardCharsets.UTF_8))
        : null);
    return json(body);
  }

  public static void main(String[] args) throws IOException {
    JsonItemsServer server = new JsonItemsServer(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
    for (int i = 1; i < args.length; i++) {
      server.add(args[i]);
    }
    System.out.println("JSON items API stand-in listening on " + server.url());
  }
}
