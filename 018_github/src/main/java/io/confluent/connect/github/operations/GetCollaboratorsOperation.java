/*
 * Lists a repository's collaborators as a static entity, 100 per page, from a URL built with the
 * context's base URL and repository. A follow-up reuses the previous result's next page URL,
 * last-record offset and response parser, and gets the passed headers added.
 */
package io.confluent.connect.github.operations;

import io.confluent.connect.github.GithubEntity;

import java.time.Duration;
import java.util.Map;

public class GetCollaboratorsOperation extends GithubStaticEntitiesOperation {

  public GetCollaboratorsOperation(GithubOperationContext context, Map<String, ?> offset) {
    super(
        context,
        GithubEntity.COLLABORATORS,
        String.format(
            "%s/repos/%s/collaborators?per_page=%d",
            context.baseUrl(),
            context.repository(),
            100
        ),
        offset
    );
  }

  GetCollaboratorsOperation(GetCollaboratorsOperation original, Map<String, String> headers) {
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
  protected GetCollaboratorsOperation getOperation(Map<String, String> headers, Duration delay) {
    // Derives the next request from this operation's result, then sets the delay it must wait.
    return (GetCollaboratorsOperation) new GetCollaboratorsOperation(this, headers)
        .setDelay(delay);
  }
}
