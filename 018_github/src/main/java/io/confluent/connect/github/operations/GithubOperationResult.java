/*
 * Extends the generic operation result with what one GitHub page request produced: the parsed JSON
 * records, the response ETag, a record count and the last-page link. response(List) appends rather
 * than replaces, so repeated calls accumulate, and the getter returns the live list. Static-entity
 * operations save a page's etag only when totalRecords is nonzero.
 */
package io.confluent.connect.github.operations;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.connect.operations.OperationResult;
import io.confluent.connect.operations.OperationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GithubOperationResult
    extends OperationResult<GithubOperationContext>
    implements OperationStatus {

  private final List<ObjectNode> response;
  private String etag;
  /**
   * Zero until a caller sets it.
   */
  private int totalRecords;
  private String lastPage;

  public GithubOperationResult(
      GithubOperationContext context,
      Map<String, ?> initialOffset,
      RecordFilter recordFilter
  ) {
    super(context, initialOffset, recordFilter);
    this.response = new ArrayList<>();
  }

  public void response(List<ObjectNode> response) {
    this.response.addAll(response);
  }

  public List<ObjectNode> response() {
    return response;
  }

  public String etag() {
    return etag;
  }

  public void etag(String etag) {
    this.etag = etag;
  }

  public int totalRecords() {
    return totalRecords;
  }

  public void totalRecords(int totalRecords) {
    this.totalRecords = totalRecords;
  }

  public String lastPage() {
    return lastPage;
  }

  public void lastPage(String lastPage) {
    this.lastPage = lastPage;
  }
}
