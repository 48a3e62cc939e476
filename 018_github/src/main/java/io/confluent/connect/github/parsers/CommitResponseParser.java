/*
 * Turns a page of commit JSON into records through the base parser, with two commit-specific
 * changes. A page-1 response that reports a last page, while the context flag is off, is not
 * parsed; the flag is switched on instead. Every page that is parsed is reversed before records
 * are built. Commits are dated by their committer date and keyed by sha.
 */
package io.confluent.connect.github.parsers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.operations.GithubOperationContext;
import io.confluent.connect.github.operations.GithubOperationResult;
import io.confluent.connect.operations.OperationResult;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Record parser for commits.
 */
public class CommitResponseParser extends GithubResponseParser {

  public CommitResponseParser(String repository, GithubEntity entity, int pageNo) {
    super(repository, entity, pageNo);
  }

  @Override
  public void parseResponse(
      HttpRequestBase request,
      HttpEntity responseEntity,
      OperationResult<GithubOperationContext> result
  ) throws IOException, InterruptedException {
    final GithubOperationResult githubOperationResult = (GithubOperationResult) result;
    // This applies only on page 1, with the flag off and a non-null last page. The flag is turned
    // on and the call returns, so neither a response list nor any records come from this response.
    if (
        !(((GithubOperationContext) githubOperationResult.context()).parseCommitsFromLastPage())
            && this.pageNum() == 1
            && githubOperationResult.lastPage() != null
    ) {
      // Get the last page.
      ((GithubOperationContext) result.context()).parseCommitsFromLastPage(true);
      return;
    }
    // Any page-1 parse that gets this far clears the flag, so a later page-1 response can switch
    // it on again.
    if (this.pageNum() == 1) {
      // Reset the variable
      ((GithubOperationContext) result.context()).parseCommitsFromLastPage(false);
    }
    // Response is an array of commits.
    List<ObjectNode> results = responseToObjectNodes(responseEntity);
    Collections.reverse(results);
    githubOperationResult.response(results);
    for (ObjectNode node : results) {
      parseEntity(node, githubOperationResult, this.entity());
    }
  }

  @Override
  protected String getDate(ObjectNode node) {
    // A missing path yields null, which leaves the record's createdAt null in parseEntity.
    return node.path("commit").path("committer").path("date").textValue();
  }

  @Override
  protected String getId(ObjectNode node) {
    return node.path("sha").textValue();
  }

}
