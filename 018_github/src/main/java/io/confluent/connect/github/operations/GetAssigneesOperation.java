/*
 * Lists a repository's assignees as a static entity, 100 per page, starting from a URL built from
 * the context's base URL and repository. Each follow-up copies the previous result's next page
 * URL, last-record offset and response parser, then adds the given request headers.
 */
package io.confluent.connect.github.operations;

import io.confluent.connect.github.GithubEntity;

import java.time.Duration;
import java.util.Map;

public class GetAssigneesOperation extends GithubStaticEntitiesOperation {

  public GetAssigneesOperation(GithubOperationContext context, Map<String, ?> offset) {
    super(
        context,
        GithubEntity.ASSIGNEES,
        String.format(
            "%s/repos/%s/assignees?per_page=%d",
            context.baseUrl(),
            context.repository(),
            100
        ),
        offset
    );
  }

  GetAssigneesOperation(GetAssigneesOperation original, Map<String, String> headers) {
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
  protected GetAssigneesOperation getOperation(Map<String, String> headers, Duration delay) {
    // Builds the follow-up from this operation's result and applies the requested delay before
    // returning it.
    return (GetAssigneesOperation) new GetAssigneesOperation(this, headers).setDelay(delay);
  }
}
