/*
 * Lists a repository's releases as a static entity, 100 per page; follow-ups copy the previous
 * result's next page URL, last-record offset and parser, add the given headers and take the
 * requested delay.
 */
package io.confluent.connect.github.operations;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.connect.github.GithubEntity;

import java.time.Duration;
import java.util.Map;

public class GetReleasesOperation extends GithubStaticEntitiesOperation {

  /**
   * Reduces a release to one int by concatenating the text of name, tag_name, target_commitish,
   * body, draft and prerelease and hashing that string; e.g. draft changing from true to false
   * changes the concatenated text, so the hash usually changes too.
   */
  public static int hashcode(ObjectNode record) {
    return record.get("name").asText()
        .concat(record.get("tag_name").asText())
        .concat(record.get("target_commitish").asText())
        .concat(record.get("body").asText())
        .concat(record.get("draft").asText())
        .concat(record.get("prerelease").asText())
        .hashCode();
  }

  public GetReleasesOperation(GithubOperationContext context, Map<String, ?> offset) {
    super(
        context,
        GithubEntity.RELEASES,
        String.format(
            "%s/repos/%s/releases?per_page=%d",
            context.baseUrl(),
            context.repository(),
            100
        ),
        offset
    );
  }

  GetReleasesOperation(GetReleasesOperation original, Map<String, String> headers) {
    super(
        original.context,
        original.name,
        original.result().nextPageUrl(),
        original.result().offsetFromLastRecord(),
        original.responseParser()
    );
    headers.forEach(this::addRequestHeader);
  }

  @Override
  protected GetReleasesOperation getOperation(Map<String, String> headers, Duration delay) {
    return (GetReleasesOperation) new GetReleasesOperation(this, headers).setDelay(delay);
  }
}
