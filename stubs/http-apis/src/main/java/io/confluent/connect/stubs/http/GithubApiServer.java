/*
 * Stand-in for the GitHub REST API v3, for the GitHub source's tests: repositories and their
 * lists (issues, commits, pulls, pulls/{n}/reviews, issues/comments, pulls/comments, releases,
 * stargazers, assignees, collaborators) hold the JSON objects a test adds.
 *   GET /user, GET /repos/{owner}/{repo}            the user, the repository (404 if unknown)
 *   GET /repos/{owner}/{repo}/{list}[?query]         a page of the list as a JSON array:
 *     since/until  keep entries updated (commits: committed) at or after / before the time;
 *     sort, direction  order by "<sort>_at" (default direction desc); commits newest first;
 *     per_page (default 30, at most maxPerPage), page (default 1);
 *     Link header with next/last/prev/first page URLs, ETag of the body, 304 for If-None-Match.
 * Authorization: "token <t>" or "Bearer <t>" for each accessToken(t). Failures: see
 * JsonApiServer. Run alone: java GithubApiServer [port [owner/repo ...]] (default 8080): the
 * repositories named after the port are created empty.
 */
package io.confluent.connect.stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class GithubApiServer extends JsonApiServer {

  private final Map<String, List<JsonNode>> lists = new HashMap<>();
  private int maxPerPage = 100;

  public GithubApiServer(int port) throws IOException {
    super(port);
  }

  /** Accept this personal access token. */
  public GithubApiServer accessToken(String token) {
    authorize("token " + token);
    authorize("Bearer " + token);
    return this;
  }

  /** Cap the page size below GitHub's 100. */
  public GithubApiServer maxPerPage(int maxPerPage) {
    this.maxPerPage = maxPerPage;
    return this;
  }

  /** Create the repository, if new, and append entries (JSON object texts) to one of its lists. */
  public synchronized GithubApiServer add(String repository, String list, String... entries)
      throws IOException {
    lists.computeIfAbsent(repository, r -> new ArrayList<>());
    List<JsonNode> target = lists.computeIfAbsent(repository + "/" + list, l -> new ArrayList<>());
    for (String entry : entries) {
      target.add(mapper.readTree(entry));
    }
    return this;
  }

  @Override
  protected synchronized Reply answer(String method, String path, Map<String, String> query,
      Map<String, String> headers) {
    if (path.equals("user")) {
      // GET /user always answers the fixed login "connector" with id 1, whatever token is used,
      // while GitHub answers the user the token belongs to.
      return json(mapper.createObjectNode().put("login", "connector").put("id", 1));
    }
    String[] parts = path.split("/", 4);
    if (!"GET".equals(method) || parts.length < 3 || !parts[0].equals("repos")
        || !lists.containsKey(parts[1] + "/" + parts[2])) {
      return error(404, "Not Found");
    }
    String repository = parts[1] + "/" + parts[2];
    if (parts.length == 3) {
      // The repository answers only full_name, where GitHub gives the whole repository object.
      return json(mapper.createObjectNode().put("full_name", repository));
    }
    boolean commits = parts[3].equals("commits");
    Comparator<JsonNode> byTime = Comparator.comparing(e -> time(e, commits ? null : query.get("sort")));
    // Any list name under a known repository, even one GitHub does not serve, answers a page here,
    // empty if nothing was added to it, while GitHub answers 404 for a path it does not know.
    List<JsonNode> entries = lists.getOrDefault(path.substring(6), new ArrayList<>()).stream()
        .filter(e -> !query.containsKey("since")
            || !time(e, "updated").isBefore(Instant.parse(query.get("since"))))
        .filter(e -> !query.containsKey("until")
            || !time(e, "updated").isAfter(Instant.parse(query.get("until"))))
        .collect(Collectors.toList());
    // Without sort, lists other than commits keep the order their entries were added in, while
    // GitHub orders issues and pulls by creation time, newest first.
    if (commits || query.containsKey("sort")) {
      entries.sort("asc".equals(query.get("direction")) ? byTime : byTime.reversed());
    }
    int perPage = Math.min(maxPerPage, Integer.parseInt(query.getOrDefault("per_page", "30")));
    int page = Integer.parseInt(query.getOrDefault("page", "1"));
    int lastPage = Math.max(1, (entries.size() + perPage - 1) / perPage);
    ArrayNode body = mapper.createArrayNode();
    entries.stream().skip((long) (page - 1) * perPage).limit(perPage).forEach(body::add);

    String etag = "\"" + Integer.toHexString(body.toString().hashCode()) + "\"";
    Reply reply = etag.equals(headers.get("if-none-match")) ? new Reply(304, null) : json(body);
    reply.header("ETag", etag);
    StringJoiner links = new StringJoiner(", ");
    if (page < lastPage) {
      links.add(link(path, query, page + 1, "next")).add(link(path, query, lastPage, "last"));
    }
    if (page > 1) {
      links.add(link(path, query, page - 1, "prev")).add(link(path, query, 1, "first"));
    }
    if (links.length() > 0) {
      reply.header("Link", links.toString());
    }
    return reply;
  }

  /** The entry's time: "<sort>_at", or its commit time for commits (sort null). */
  private static Instant time(JsonNode entry, String sort) {
    JsonNode commit = entry.path("commit").path("committer").path("date");
    String text = commit.isTextual() ? commit.asText() : entry.path(sort + "_at").asText(null);
    return text == null ? Instant.EPOCH : Instant.parse(text);
  }

  private String link(String path, Map<String, String> query, int page, String relation) {
    Map<String, String> params = new LinkedHashMap<>(query);
    params.put("page", String.valueOf(page));
    StringJoiner url = new StringJoiner("&", url() + "/" + path + "?", "");
    params.forEach((k, v) -> url.add(k + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
    return "<" + url + ">; rel=\"" + relation + "\"";
  }

  public static void main(String[] args) throws IOException {
    GithubApiServer server = new GithubApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    for (int i = 1; i < args.length; i++) {
      server.add(args[i], "issues");
    }
    System.out.println("GitHub API stand-in listening on " + server.url());
  }
}
