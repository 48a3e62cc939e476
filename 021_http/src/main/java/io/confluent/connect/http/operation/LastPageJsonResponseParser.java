package io.confluent.connect.http.operation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.confluent.connect.http.config.HttpSourceConnectorConfig;
import io.confluent.connect.operations.OperationResult;

import java.io.IOException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A response parser that parses JSON response data and specifically in the last page. This parser
 * skips over the records that have already been ingested and starts ingesting from where it left
 * off in the last poll. It does so using offset information.
 */
public class LastPageJsonResponseParser extends PaginationJsonResponseParser {

  private static final Logger log = LoggerFactory.getLogger(LastPageJsonResponseParser.class);

  /**
   * Creates a {@code LastPageJsonResponseParser} with the given config.
   *
   * @param config config containing details about how to parse the response.
   */
  public LastPageJsonResponseParser(HttpSourceConnectorConfig config) {
    super(config);
  }

  @Override
  protected void parsePaginatedArray(
      ArrayNode array,
      OperationResult<GenericHttpOperationContext> result
  ) throws IOException, InterruptedException {
    Integer recordReadCount = 0;
    // last_page_record_count records how many entries of this page were already ingested. If it is
    // absent, the whole page is parsed.
    if (result.offsetFromLastRecord().containsKey("last_page_record_count")) {
      // A stored offset comes back from the worker's offset store with the count as a Long.
      recordReadCount =
          ((Number) result.offsetFromLastRecord().get("last_page_record_count")).intValue();
    }
    // An unchanged or shorter page emits nothing. For example, a count of 7 and 10 entries skips 7
    // and parses 3.
    if (array.size() > recordReadCount) {
      log.info(
          "Found new records on the last page, parsing {} new records",
          array.size() - recordReadCount
      );
      Iterator<JsonNode> it = array.iterator();
      for (int i = 0; i < recordReadCount; i++) {
        it.next();
      }
      // This is set to the number of new entries before they are parsed.
      this.remainingRecords = array.size() - recordReadCount;

      while (it.hasNext()) {
        JsonNode child = it.next();
        parseJsonNode(child, result);
      }
    }
  }
}
