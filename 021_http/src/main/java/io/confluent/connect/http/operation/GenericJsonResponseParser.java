/*
 * Parses a successful response body as JSON, selects the data part with a configured JSON pointer,
 * and walks it as an object or an array of records through the inherited JsonResponseParser logic.
 * For each record, offsetsForValue computes the next offset in one of two ways: it increments the
 * previous integer offset, or it reads a value at a second JSON pointer inside the record. Invalid
 * JSON, a data pointer that matches nothing and an unusable offset value each raise
 * ConnectException.
 */
package io.confluent.connect.http.operation;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ValueNode;

import io.confluent.connect.http.config.HttpOffsetMode;
import io.confluent.connect.http.config.HttpSourceConnectorConfig;
import io.confluent.connect.operations.OperationResult;
import io.confluent.connect.operations.http.operation.JsonResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A response parser that parses JSON response data.
 */
public class GenericJsonResponseParser extends JsonResponseParser<GenericHttpOperationContext> {

  private static final Logger log = LoggerFactory.getLogger(GenericJsonResponseParser.class);

  private final HttpSourceConnectorConfig config;

  private final JsonPointer responseDataJsonPointer;

  private final JsonPointer offsetJsonPointer;

  /**
   * Creates a {@code GenericJsonResponseParser} with the given config.
   *
   * @param config config containing details about how to parse the response.
   */
  public GenericJsonResponseParser(HttpSourceConnectorConfig config) {
    this.config = config;
    // JsonPointer.compile rejects a malformed pointer with IllegalArgumentException, so bad
    // pointer settings fail when the parser is constructed.
    this.responseDataJsonPointer = JsonPointer.compile(config.getHttpResponseDataJsonPointer());
    this.offsetJsonPointer = JsonPointer.compile(config.getHttpOffsetJsonPointer());
  }

  @Override
  public void parseResponse(
      HttpRequestBase request,
      HttpEntity responseEntity,
      OperationResult<GenericHttpOperationContext> result
  ) throws IOException, InterruptedException {

    // Try-with-resources closes the response stream even when parsing throws.
    try (InputStream stream = responseEntity.getContent()) {

      JsonNode rootNode;
      try {
        rootNode = mapper.readTree(stream);
      } catch (IOException e) {
        log.error(
            "Received a response which doesn't contain a valid JSON entity.",
            e
        );
        throw new ConnectException(
            "Failed to parse response, the response is not a valid JSON entity.",
            e
        );
      }

      // at() returns MissingNode when the pointer matches nothing, such as "/data" against
      // {"items":[]}, and the empty pointer selects the root itself.
      JsonNode dataNode = rootNode.at(responseDataJsonPointer);

      // An explicit JSON null at the pointer is a NullNode rather than MissingNode, so it passes
      // this check.
      if (dataNode instanceof MissingNode) {
        log.error(
            "Received a response for which http.response.data.json.pointer is invalid");
        throw new ConnectException(
            "http.response.data.json.pointer is invalid for the JSON response received"
            + " for the request made with offset: "
            + result.offsetFromLastRecord().get("offset")
        );
      }

      parseResponseData(rootNode, dataNode, result);
    }
  }

  @Override
  protected void parseResponseData(
      JsonNode rootNode,
      JsonNode dataNode,
      OperationResult<GenericHttpOperationContext> result
  ) throws IOException, InterruptedException {
    // The selected node is turned back into JSON text and read with a streaming parser, so the
    // inherited parseObjectOrArray can walk its tokens without a field name.
    try (JsonParser parser = jsonFactory.createParser(dataNode.toString())) {
      parseObjectOrArray(/*fieldName=*/null, parser, result);
    }
  }

  @Override
  public void parseArray(
      String fieldName,
      JsonParser parser,
      OperationResult<GenericHttpOperationContext> result
  ) throws IOException, InterruptedException {
    // Reads the token after the array start. Each element that starts an object or is a scalar is
    // parsed as one record, and the loop stops at the array end or at a nested array; for example,
    // [{"a":1},2] yields two records.
    JsonToken token = parser.nextToken();

    while (JsonToken.START_OBJECT == token || token.isScalarValue()) {
      parseObject(/*fieldName=*/null, parser, result);
      token = parser.nextToken();
    }
  }

  @Override
  protected Map<String, ?> offsetsForValue(
      JsonNode node,
      SchemaAndValue schemaAndValue,
      Map<String, ?> previousOffsets
  ) {
    Map<String, String> offset = new HashMap<>();
    // In this mode the record's content is ignored: previous offset "41" becomes "42", and a
    // previous offset that is not an integer throws NumberFormatException.
    if (config.getHttpOffsetMode().equals(HttpOffsetMode.SIMPLE_INCREMENTING)) {
      offset.put(
          "offset",
          String.valueOf(Integer.parseInt((String) previousOffsets.get("offset")) + 1)
      );
    } else if (config.getHttpOffsetMode().equals(HttpOffsetMode.CHAINING)) {
      JsonNode offsetNode = node.at(offsetJsonPointer);
      // Arrays and objects fail the ValueNode test. Missing and null values are checked separately
      // because Jackson also models them as value nodes.
      if (!(offsetNode instanceof ValueNode)
          || offsetNode instanceof MissingNode
          || offsetNode instanceof NullNode) {
        log.error(
            "Received a response for which http.offset.json.pointer is invalid."
        );
        throw new ConnectException(
            "http.offset.json.pointer points to an invalid offset value for the JSON response received"
            + " for the record with previous offset: "
            + previousOffsets.get("offset")
            + ". The pointer should point to a valid JSON value (and not an array, object or null value)."
        );
      }

      // toString keeps JSON text, so the string "abc" stays quoted, while asText yields abc
      // without quotes; the number 17 gives "17" either way.
      String value = offsetNode.toString();
      if (!config.useHttpOffsetJsonPointerAsString()) {
        value = offsetNode.asText();
      }
      offset.put("offset", value);
    }
    // For any other offset mode, the returned map is empty.
    return offset;
  }
}
