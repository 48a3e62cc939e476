/*
 * Runs the GitHub source task against an in-process stub API through a task harness. It checks
 * which entries become records, their keys, partitions and offsets, paging, recovery from a rate
 * limit and a refused token. Each test starts with a fresh stub and harness, and both are closed
 * afterwards. The first test runs two tasks in turn with the same task config, so the second run
 * depends on the offsets the first run left behind.
 */
package io.confluent.connect.github;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.connect.operations.rest.TaskHarness;
import io.confluent.connect.stubs.http.GithubApiServer;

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

public class GithubSourceTaskTest {

  private static final String REPO = "acme/widgets";

  private GithubApiServer server;
  private TaskHarness harness;

  @Before
  public void setUp() throws Exception {
    server = new GithubApiServer(0);
    // Two entries per page puts the three stargazers on two pages, which the page=2 request check
    // relies on.
    server.accessToken("s3cret").maxPerPage(2);
    harness = new TaskHarness();
  }

  @After
  public void tearDown() {
    harness.close();
    server.close();
  }

  private Map<String, String> settings() {
    Map<String, String> settings = new HashMap<>();
    settings.put("name", "github-source");
    settings.put("github.service.url", server.url());
    settings.put("github.repositories", REPO + ",acme/gadgets");
    settings.put("github.resources", "issues,stargazers");
    settings.put("github.access.token", "s3cret");
    settings.put("github.since", "2024-01-01T00:00:00Z");
    settings.put("topic.name.pattern", "github-${resourceName}");
    settings.put("request.interval.ms", "100");
    settings.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return settings;
  }

  /**
   * Builds issue JSON whose id is also its number and title suffix, so issue(14, ...) has the
   * title "issue 14".
   */
  private static String issue(int id, String updatedAt) {
    return String.format("{\"id\":%d,\"number\":%d,\"title\":\"issue %d\",\"state\":\"open\","
        + "\"created_at\":\"2023-12-01T00:00:00Z\",\"updated_at\":\"%s\"}", id, id, id, updatedAt);
  }

  /**
   * Collects the id field of each record key on one topic, keeping poll order.
   */
  private static List<String> keys(List<SourceRecord> records, String topic) {
    return records.stream().filter(r -> r.topic().equals(topic))
        .map(r -> ((Struct) r.key()).getString("id")).collect(Collectors.toList());
  }

  @Test
  public void pollsIssuesAndStargazersAcrossPagesAndResumesAfterARateLimit() throws Exception {
    // Issue 11 was updated before github.since, and the entry carrying a pull_request field is not
    // an issue, so only 12, 13 and 14 are expected as records.
    server.add(REPO, "issues", issue(11, "2023-06-01T00:00:00Z"), issue(12, "2024-02-01T10:00:00Z"),
        issue(13, "2024-02-02T10:00:00Z"),
        "{\"id\":90,\"pull_request\":{},\"updated_at\":\"2024-02-02T11:00:00Z\"}",
        issue(14, "2024-02-03T10:00:00Z"));
    server.add(REPO, "stargazers", "{\"login\":\"ann\",\"id\":1}", "{\"login\":\"bob\",\"id\":2}",
        "{\"login\":\"cy\",\"id\":3}");

    GithubSourceConnector connector = new GithubSourceConnector();
    // start() refuses for lack of a licence, yet taskConfigs still splits the two repositories one
    // per task, as the next assertions check.
    ConnectException refused = assertThrows(ConnectException.class,
        () -> connector.start(settings()));
    assertTrue(refused.getMessage(), refused.getMessage().contains("license"));
    List<Map<String, String>> taskConfigs = connector.taskConfigs(2);
    assertEquals(2, taskConfigs.size());
    Map<String, String> taskConfig = taskConfigs.get(0);
    assertEquals(REPO, taskConfig.get("github.repositories"));

    harness.start(new GithubSourceTask(), taskConfig);
    // Six records are three issues and three stargazers.
    List<SourceRecord> records = harness.poll(6, 10_000);
    assertEquals(List.of(REPO + "_ISSUES_12", REPO + "_ISSUES_13", REPO + "_ISSUES_14"),
        keys(records, "github-issues"));
    assertEquals(List.of(REPO + "_STARGAZERS_1", REPO + "_STARGAZERS_2", REPO + "_STARGAZERS_3"),
        keys(records, "github-stargazers"));
    // Takes the last issue record in poll order, i.e. issue 14.
    SourceRecord last = records.stream().filter(r -> r.topic().equals("github-issues"))
        .reduce((a, b) -> b).get();
    Struct value = (Struct) last.value();
    assertEquals("ISSUES", value.get("type"));
    assertEquals("issue 14", value.getStruct("data").get("title"));
    // The partition names the repository and the resource; the offset keeps the last id and its
    // update time as the point to resume from.
    assertEquals(Map.of("name", REPO + "_issues"), last.sourcePartition());
    assertEquals("14", last.sourceOffset().get("id"));
    assertEquals("2024-02-03T10:00:00Z", last.sourceOffset().get("since"));
    assertTrue(server.requests().stream().anyMatch(r -> r.contains("/stargazers?") && r.contains("page=2")));
    harness.stop();

    // A restarted task reads issues from the stored offset on; its first request hits the rate
    // limit and is retried once the limit resets.
    server.add(REPO, "issues", issue(15, "2024-02-04T10:00:00Z"));
    // The reset header is in epoch seconds, two seconds ahead, so a task that waits for it cannot
    // return before reset * 1000 ms.
    long reset = System.currentTimeMillis() / 1000 + 2;
    server.failNext(403, "X-RateLimit-Remaining", "0", "X-RateLimit-Reset", String.valueOf(reset));
    harness.start(new GithubSourceTask(), taskConfig);
    List<SourceRecord> resumed = harness.poll(4, 10_000);
    assertEquals(List.of(REPO + "_ISSUES_15"), keys(resumed, "github-issues"));
    assertTrue(System.currentTimeMillis() >= reset * 1000);
  }

  @Test
  public void aRevokedTokenFailsTheTask() throws Exception {
    server.add(REPO, "issues", issue(12, "2024-02-01T10:00:00Z"));
    Map<String, String> settings = settings();
    // The stub accepts only the token set in setUp, so any other token is refused with status 401,
    // which the failure message must carry.
    settings.put("github.access.token", "revoked");
    harness.start(new GithubSourceTask(), settings);
    ConnectException e = assertThrows(ConnectException.class, () -> harness.poll(1, 10_000));
    assertTrue(e.getMessage(), e.getMessage().contains("401"));
  }
}
