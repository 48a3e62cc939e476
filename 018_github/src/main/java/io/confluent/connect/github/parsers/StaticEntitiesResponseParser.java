package io.confluent.connect.github.parsers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.operations.GetReleasesOperation;
import io.confluent.connect.github.operations.GithubOperationContext;
import io.confluent.connect.github.operations.GithubOperationResult;
import io.confluent.connect.operations.OperationResult;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Record parsers for entities we always parse in full.
 *
 * <p>Checks that we haven't parsed it already before processing in case these records appear again.
 */
public class StaticEntitiesResponseParser extends GithubResponseParser {

  public StaticEntitiesResponseParser(String repository, GithubEntity entity, int pageNo) {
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
    // Counts every entry, including duplicates that are skipped below.
    githubOperationResult.totalRecords(results.size());
    // This is a set of id's for entities of the parsed type (if we are parsing stargazers,
    // then these are stargazers).
    Set<Integer> uniqueIdentifiers = (
        (GithubOperationContext) githubOperationResult.context()
    ).uniqueIdentifiers();
    // The identifier set lives in the context, so it spans pages. An entry already seen is not
    // parsed again, and an identifier is added only after its entity is parsed.
    for (ObjectNode node : results) {
      int uniqueIdentifier = getUniqueIdentifier(node);
      if (!uniqueIdentifiers.contains(uniqueIdentifier)) {
        parseEntity(node, githubOperationResult, this.entity());
        uniqueIdentifiers.add(uniqueIdentifier);
      }
    }
  }

  @Override
  protected String getDate(ObjectNode node) {
    // Falls back to created_at when published_at is absent.
    String date = node.path("published_at").textValue();
    return date == null
        ? node.path("created_at").textValue()
        : date;
  }

  /**
   * Assignees, collaborators and stargazers use their numeric id, and releases use
   * GetReleasesOperation.hashcode. Every other entity maps to 0, so only its first entry per
   * context is parsed.
   */
  private int getUniqueIdentifier(ObjectNode node) {
    switch (this.entity()) {
      case ASSIGNEES:
      case COLLABORATORS:
      case STARGAZERS:
        return node.path("id").intValue();
      case RELEASES:
        return GetReleasesOperation.hashcode(node);
      default:
        return 0;
    }
  }

}
