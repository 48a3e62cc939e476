/*
 * Parses a page of pull request reviews through the base parser, dating each review by
 * submitted_at and giving review records an empty offset map. On the last page it releases the
 * pull-request record that the base parser held back in the context map. That pull request is
 * therefore enqueued after all its reviews.
 */
package io.confluent.connect.github.parsers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.operations.GithubOperationContext;
import io.confluent.connect.github.operations.GithubOperationResult;
import io.confluent.connect.operations.OperationResult;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Record parser for pull request reviews.
 */
public class ReviewResponseParser extends GithubResponseParser {

  public ReviewResponseParser(String repository, GithubEntity entity, int pageNo) {
    super(repository, entity, pageNo);
  }

  @Override
  public void parseResponse(
      HttpRequestBase request,
      HttpEntity responseEntity,
      OperationResult<GithubOperationContext> result
  ) throws IOException, InterruptedException {
    List<ObjectNode> results = responseToObjectNodes(responseEntity);
    GithubOperationResult githubOperationResult = (GithubOperationResult) result;
    githubOperationResult.response(results);
    for (ObjectNode node : results) {
      parseEntity(node, githubOperationResult, this.entity());
    }

    Map<Integer, SourceRecord> pulRequests = githubOperationResult.context().pullRequests();
    if (this.isLastPage()) {
      // The pull number is the second-to-last path segment: a path ending /pulls/17/reviews gives
      // 17. A non-numeric segment makes parseInt throw.
      String[] paths = request.getURI().getPath().split("/");
      int pullNo = Integer.parseInt(paths[paths.length - 2]);
      SourceRecord pullRequest = pulRequests.get(pullNo);
      if (pullRequest != null) {
        githubOperationResult.enqueueRecord(pullRequest);
        // Removing the entry keeps the same record from being enqueued a second time.
        pulRequests.remove(pullNo);
      }
    }
  }

  @Override
  protected String getDate(ObjectNode node) {
    return node.path("submitted_at").textValue();
  }

  @Override
  protected Map<String, ?> offsetsForValue(
      JsonNode node, SchemaAndValue schemaAndValue, GithubOperationResult result
  ) {
    return Collections.emptyMap();
  }

}
