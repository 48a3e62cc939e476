/*
 * Turns a cursor-paginated JSON response into records, and carries the next-page cursor in the
 * source offset. parseResponseData first reads the cursor from the whole response into nextPage.
 * It then checks that the data node is an array and passes each element to the inherited per-node
 * parsing. recordCount and remainingRecords are reset for each response, and afterEnqueueRecord
 * counts remainingRecords down. offsetsForValue reads that counter and nextPage, so a new offset
 * appears only when the counter reaches one.
 */
package io.confluent.connect.http.operation;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.confluent.connect.http.config.HttpOffsetMode;
import io.confluent.connect.http.config.HttpSourceConnectorConfig;
import io.confluent.connect.operations.OperationResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a {@link GenericJsonResponseParser} geared towards APIs that return data in
 * paginated response i.e. a subset of the data in an individual API response and have the ability
 * to return the "next page" of the data which contains data succeeding the last record which was
 * returned from the previous API response.
 */
public class PaginationJsonResponseParser extends GenericJsonResponseParser {

  private static final Logger log =
      LoggerFactory.getLogger(PaginationJsonResponseParser.class);

  private final JsonPointer nextPageJsonPointer;

  protected String nextPage;

  protected int recordCount;

  protected int remainingRecords;

  public PaginationJsonResponseParser(HttpSourceConnectorConfig config) {
    super(config);
    this.nextPageJsonPointer = JsonPointer.compile(config.getHttpNextPageJsonPointer());
  }

  @Override
  protected void parseResponseData(
      JsonNode root,
      JsonNode data,
      OperationResult<GenericHttpOperationContext> result
  ) throws IOException, InterruptedException {
    // The cursor is stored before any element is parsed, so offsetsForValue already sees this
    // page's cursor when it handles the page's last record.
    nextPage = parseNextPage(root);
    try (JsonParser responseParser = jsonFactory.createParser(data.toString())) {

      // Only an array is accepted here, because the offset logic counts elements within one page.
      if (responseParser.nextToken() != JsonToken.START_ARRAY) {
        log.error("Received an invalid response for a paginated API where the data node is not "
            + "a JSON array.");
        throw new ConnectException("The response data (i.e. value in JSON responses at `"
            + "http.response.data.json.pointer"
            + "`) is not a JSON array. The response data should be of array type when `"
            + "http.offset.mode"
            + "` is set to "
            + HttpOffsetMode.CURSOR_PAGINATION);
      }

      ArrayNode array = mapper.readValue(responseParser, ArrayNode.class);
      recordCount = array.size();
      // Starts the countdown that offsetsForValue checks. It only reaches one if
      // afterEnqueueRecord runs once for each enqueued record.
      remainingRecords = recordCount;
      log.info("Received paginated response with {} records.", recordCount);
      parsePaginatedArray(array, result);
    }
  }

  protected void parsePaginatedArray(
      ArrayNode array,
      OperationResult<GenericHttpOperationContext> result
  ) throws IOException, InterruptedException {
    for (JsonNode arrayElement: array) {
      parseJsonNode(arrayElement, result);
    }
  }

  @Override
  protected Map<String, ?> offsetsForValue(
      JsonNode node,
      SchemaAndValue schemaAndValue,
      Map<String, ?> previousOffsets
  ) {
    // For a page of 3 records, the first two records see 3 and 2 and keep the previous offsets.
    // The third sees 1 and gets the new offset. A restart partway through a page therefore
    // requests the same page again.
    if (remainingRecords > 1) {
      return previousOffsets;
    }

    Map<String, Object> offset = new HashMap<>();

    // On a page with a cursor, the offset holds only that cursor, under the key "offset".
    if (nextPage != null) {
      offset.put("offset", nextPage);
    } else {
      log.info("Processing the last record from the last existing page of results.");
      // On the last page, the prior offsets are kept and the page size is added. For a final page
      // of 3 records, this adds last_page_record_count 3.
      offset.putAll(previousOffsets);
      offset.put("last_page_record_count", recordCount);
    }

    return offset;
  }

  protected void afterEnqueueRecord(SourceRecord record) {
    remainingRecords--;
  }

  /**
   * Reads the whole entity body into a tree and closes the stream. Malformed JSON becomes a
   * ConnectException; other read failures propagate as IOException.
   */
  public String parseNextPage(HttpEntity response) throws IOException {
    try (InputStream content = response.getContent()) {
      JsonNode root;
      try {
        root = mapper.readTree(content);
      } catch (IOException e) {
        throw new ConnectException("Failed to parse response, the response is not"
            + " a valid JSON entity.", e);
      }

      return parseNextPage(root);
    }
  }

  public String parseNextPage(JsonNode root) {
    JsonNode nextPageNode = root.at(nextPageJsonPointer);

    // A missing or JSON-null cursor marks the last page, and null is returned.
    if (nextPageNode instanceof MissingNode || nextPageNode instanceof NullNode) {
      log.info("Received a response with null / missing next page pointer - i.e. a last page "
          + "response");
      return null;
    }

    // Numbers, booleans, objects and arrays are rejected; only a JSON string is a valid cursor.
    if (!(nextPageNode instanceof TextNode)) {
      log.error("Received a response for which `{}` is invalid (Expected an instance of {}, "
          + "found: {})", "http.next.page.json.pointer", TextNode.class.getSimpleName(),
          nextPageNode.getClass().getSimpleName());
      throw new ConnectException("http.next.page.json.pointer" + " points to an invalid "
          + "value. The pointer should point to a JSON string value.");
    }
    String nextPage = nextPageNode.asText();

    // An empty string cursor is also treated as the last page.
    if (nextPage.isEmpty()) {
      log.info("Received a response with an empty string next page pointer - i.e. a last page "
          + "response");
      return null;
    }

    return nextPage;
  }

  /**
   * Returns the cursor set by the most recent parseResponseData. The public parseNextPage
   * overloads return a value but never update this field.
   */
  public String getNextPage() {
    return nextPage;
  }
}
