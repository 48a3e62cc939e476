/*
 * Parses a page of pull requests with its own de-duplication and offsets. Every object is counted
 * into totalRecords. Objects already emitted are then filtered out, using a context map of the
 * last timestamp seen per pull request and falling back to the base since check. Only the
 * surviving objects become the response list and are turned into records. Each offset stores the
 * pull request's created_at, except for the last record on the last page, which stores the newest
 * timestamp this parser has seen.
 */
package io.confluent.connect.github.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.GithubParserUtil;
import io.confluent.connect.github.GithubSourceRecord;
import io.confluent.connect.github.operations.GithubOperationContext;
import io.confluent.connect.github.operations.GithubOperationResult;
import io.confluent.connect.operations.OperationResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.kafka.connect.data.SchemaAndValue;

/**
 * Record parser for pull requests.
 */
public class PullRequestResponseParser extends GithubResponseParser {

  public PullRequestResponseParser(String repository, GithubEntity entity, int pageNo) {
    super(repository, entity, pageNo);
  }

  @Override
  public void parseResponse(
      HttpRequestBase request,
      HttpEntity responseEntity,
      OperationResult<GithubOperationContext> result
  ) throws IOException, InterruptedException {
    final List<ObjectNode> results = responseToObjectNodes(responseEntity);
    final GithubOperationResult githubOperationResult = (GithubOperationResult) result;
    githubOperationResult.totalRecords(results.size());
    final List<ObjectNode> pullRequests = new ArrayList<>();
    for (ObjectNode node : results) {
      Date updatedAt = DatatypeConverter.parseDateTime(
          node.path("updated_at").textValue()
      ).getTime();
      if (
          this.hasBeenSavedBefore(
              githubOperationResult,
              updatedAt,
              String.valueOf(node.path("id").longValue()),
              this.entity()
          )
      ) {
        continue;
      }
      pullRequests.add(node);
    }
    // totalRecords counted the unfiltered page, while response holds only the kept objects;
    // offsetsForValue compares against the kept count.
    githubOperationResult.response(pullRequests);
    for (ObjectNode node : pullRequests) {
      parsePullRequest(node, githubOperationResult);
    }
  }

  /**
   * There is no saved check here because parseResponse already filtered. The date comes from
   * getDate, which is updated_at unless a subclass overrides it.
   */
  protected void parsePullRequest(
      ObjectNode node,
      GithubOperationResult result
  ) throws IOException, InterruptedException {
    // Make record
    GithubSourceRecord record = new GithubSourceRecord().id(getId(node))
        .type(GithubEntity.PULL_REQUESTS).data(node);
    String date = getDate(node);
    record.createdAt(date != null ? DatatypeConverter.parseDateTime(date).getTime() : null);
    JsonParser parser = this.jsonFactory.createParser(this.mapper.writeValueAsString(record));
    this.parseObject(record.getType(), parser, result);
  }

  @Override
  protected boolean hasBeenSavedBefore(
      GithubOperationResult result,
      Date updatedAt,
      String id,
      GithubEntity entityName
  ) {
    // Map values are the createdAt values stored by offsetsForValue, which hold the updated_at
    // time. A timestamp equal to or before the stored one is skipped: with 2000 ms stored, 2000 is
    // skipped and 2500 is kept. Unknown ids fall through to the base check.
    Map<String, Long> pullRequestUpdatedDate =
        (result.context()).pullRequestUpdatedDates();
    Long lastUpdated = pullRequestUpdatedDate.get(id);
    return lastUpdated != null
        ? updatedAt.getTime() <= lastUpdated
        : super.hasBeenSavedBefore(
            result, updatedAt, id, entityName
        );
  }

  @Override
  protected Map<String, ?> offsetsForValue(JsonNode node, SchemaAndValue schemaAndValue,
      GithubOperationResult result) {
    setMostRecentUpdateEpoch(schemaAndValue.schema(), schemaAndValue.value());
    // This is the pull request's own created_at text, passed through unparsed.
    String updateAt = node.path("data").path("created_at").textValue();
    int size = result.response().size();
    // recordNum was already incremented for this record, so equality with the kept count marks the
    // final record, for example the third of three.
    if (this.isLastPage() && this.recordNum() == size) {
      updateAt = GithubParserUtil.getIsoString(this.mostRecentUpdateMillis());
    }
    String id = getId((ObjectNode) node.get("data"));
    // Stores this pull request's timestamp so that later pages and polls can skip it when it is
    // unchanged.
    result.context().pullRequestUpdatedDates().put(id, node.get("createdAt").longValue());
    return offsetMap(id, result.etag(), updateAt);
  }
}
