package io.confluent.connect.github;

import io.confluent.connect.operations.rest.TaskHarness;
import io.confluent.connect.stubs.http.GithubApiServer;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;

public class ScratchTest {
  @Test
  public void all() throws Exception {
    try (GithubApiServer server = new GithubApiServer(0); TaskHarness harness = new TaskHarness()) {
      server.accessToken("t").maxPerPage(2);
      String r = "acme/w";
      for (int i = 1; i <= 3; i++) {
        String t = "2024-02-0" + i + "T10:00:00Z";
        server.add(r, "commits", "{\"sha\":\"s" + i + "\",\"commit\":{\"committer\":{\"date\":\"" + t + "\"}}}");
        server.add(r, "pulls", "{\"id\":" + (100 + i) + ",\"number\":" + i + ",\"created_at\":\"" + t + "\",\"updated_at\":\"" + t + "\"}");
        server.add(r, "pulls/" + i + "/reviews", "{\"id\":" + (200 + i) + ",\"submitted_at\":\"" + t + "\"}");
        server.add(r, "issues/comments", "{\"id\":" + (300 + i) + ",\"created_at\":\"" + t + "\",\"updated_at\":\"" + t + "\"}");
        server.add(r, "pulls/comments", "{\"id\":" + (400 + i) + ",\"created_at\":\"" + t + "\",\"updated_at\":\"" + t + "\"}");
        server.add(r, "releases", "{\"id\":" + (500 + i) + ",\"name\":\"n" + i + "\",\"tag_name\":\"v" + i + "\",\"target_commitish\":\"main\",\"body\":\"b\",\"draft\":false,\"prerelease\":false,\"created_at\":\"" + t + "\",\"published_at\":\"" + t + "\"}");
        server.add(r, "assignees", "{\"id\":" + (600 + i) + ",\"login\":\"a" + i + "\"}");
        server.add(r, "collaborators", "{\"id\":" + (700 + i) + ",\"login\":\"c" + i + "\"}");
      }
      Map<String, String> s = new HashMap<>();
      s.put("name", "g"); s.put("github.service.url", server.url()); s.put("github.repositories", r);
      s.put("github.resources", "commits,pull_requests,reviews,comments,review_comments,releases,assignees,collaborators");
      s.put("github.access.token", "t"); s.put("github.since", "2024-01-01");
      s.put("request.interval.ms", "100"); s.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
      harness.start(new GithubSourceTask(), s);
      try {
        var recs = harness.poll(24, 8000);
        System.out.println("SCRATCH " + recs.stream().collect(Collectors.groupingBy(x -> x.topic(), Collectors.counting())));
      } catch (Exception e) {
        System.out.println("SCRATCH thrown " + e);
      }
      System.out.println("SCRATCH req " + server.requests().stream().limit(60).collect(Collectors.joining("\n")));
    }
  }
}
