/*
 * Base JSON parser for Zendesk responses that holds the entity handler, the page's record count
 * and the latest update time seen. Subclasses register field handlers and may override the count
 * parsing.
 */
package io.confluent.connect.zendesk.internal.operations;

import com.fasterxml.jackson.core.JsonParser;

import io.confluent.connect.operations.OperationResult;
import io.confluent.connect.operations.http.operation.JsonResponseParser;
import io.confluent.connect.zendesk.internal.ZDContext;
import io.confluent.connect.zendesk.internal.ZDEntityHandler;

import java.io.IOException;

public class ZDResponseParser extends JsonResponseParser<ZDContext> {
  protected ZDEntityHandler handler;

  int remainingCount;
  int count;
  /**
   * Only ever grows: setMostRecentUpdateEpoch keeps the larger value, so 2000 then 1500 leaves
   * 2000.
   */
  private long mostRecentUpdateMs;

  ZDResponseParser(ZDEntityHandler handler) {
    this.handler = handler;
    this.mostRecentUpdateMs = 0L;
  }

  public long getMostRecentUpdateMs() {
    return mostRecentUpdateMs;
  }

  public void setMostRecentUpdateEpoch(Long timestamp) {
    mostRecentUpdateMs = Math.max(mostRecentUpdateMs, timestamp);
  }


  public int count() {
    return count;
  }

  protected void parseCount(String fieldName,
                            JsonParser parser,
                            OperationResult<ZDContext> result
  ) throws IOException {
    // nextIntValue returns -1 when the next token is not an integer.
    count = parser.nextIntValue(-1);
    remainingCount = count;
  }
}
