/*
 * Splits one Lambda invocation result into one response per sink record of the batch that produced
 * it. unpackResponses parses the payload as JSON and tries three shapes in turn. The first is an
 * array of objects whose "payload" names each record's topic, partition and offset, matched by
 * those coordinates. The second is any array as long as the batch, paired with the records by
 * position. Otherwise the whole payload is copied to every record. Each response carries the
 * invocation's status code.
 */
package io.confluent.connect.aws.lambda.converters;

import com.amazonaws.services.lambda.model.InvokeResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.aws.lambda.RecordCoordinates;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseConverter {

    private static final Logger logger = LoggerFactory.getLogger(ResponseConverter.class);
    private final ObjectMapper objectMapper;

    public ResponseConverter() {
        this.objectMapper = new ObjectMapper();
    }

    /**
     * The coordinate check must come first: an array that passes it has the batch's length, so it
     * would also pass the positional check, which ignores the coordinates.
     */
    public List<SinkResponse> unpackResponses(InvocationBatch batch, InvokeResult invokeResult) {
        List<SinkResponse> result = new ArrayList<>();
        JsonNode deserializedResponse = deserializeResponseToJson(invokeResult);
        // A null node means the payload could not be parsed, so each record receives the raw
        // bytes.
        if (deserializedResponse == null) {
            result.addAll(singletonResponses(batch, invokeResult));
            logger.debug("Unbatched non-json response.");
        } else {
            if (isExpectedJsonFormat(batch, invokeResult)) {
                result.addAll(matchFromJsonArray(batch, invokeResult, deserializedResponse));
                logger.debug("Unbatched json response with proper structure.");
            } else if (isOrderedList(batch, invokeResult)) {
                result.addAll(fromJsonArray(batch, invokeResult, deserializedResponse));
                logger.debug("Unbatched json response as ordered list.");
            } else {
                // A parsed value that is not an array, or an array of another length such as [1,
                // 2] for three records, is given whole to each record.
                logger.debug("Unbatched json response.");
                result.addAll(singletonResponses(batch, invokeResult));
            }
        }
        return result;
    }

    private JsonNode deserializeResponseToJson(InvokeResult invokeResult) {
        JsonNode deserializedResponse;
        try {
            // Any failure, including one from array() on the buffer, is swallowed and reported as
            // null.
            deserializedResponse = objectMapper.readTree(invokeResult.getPayload().array());
        } catch (Exception e) {
            deserializedResponse = null;
        }
        return deserializedResponse;
    }

    /**
     * Without parseable JSON, content stays the raw payload bytes under the bytes schema. With it,
     * content becomes the re-serialized JSON text under the string schema. Every record gets the
     * same content object.
     */
    private List<SinkResponse> singletonResponses(InvocationBatch batch, InvokeResult invokeResult) {
        List<SinkResponse> responses = new ArrayList<>();
        Schema schema = Schema.BYTES_SCHEMA;
        Object content = invokeResult.getPayload().array();
        JsonNode jsonNode = deserializeResponseToJson(invokeResult);
        if (jsonNode != null) {
            try {
                // Writing the parsed tree back out yields compact JSON, so the function's
                // whitespace is not kept. If writing fails, the raw bytes and bytes schema set
                // above remain.
                content = new String(objectMapper.writeValueAsBytes(jsonNode), StandardCharsets.UTF_8);
                schema = Schema.STRING_SCHEMA;
            } catch (JsonProcessingException e) {
                logger.error("Error processing the response. Entire response recorded for record.", e);
            }
        }

        for (SinkRecord record: batch.getRecords()) {
            responses.add(
                new SinkResponse(
                    content,
                    schema,
                    record,
                    invokeResult.getStatusCode()
                )
            );
        }
        return responses;
    }

    /**
     * Pairs the i-th element with the i-th record and stops at the shorter of the two. The caller
     * only comes here when the lengths are equal.
     */
    private List<SinkResponse> fromJsonArray(InvocationBatch batch, InvokeResult invokeResult, JsonNode deserializedResponse) {
        List<SinkResponse> result = new ArrayList<>();
        Iterator<JsonNode> jsonNodeIterator = deserializedResponse.iterator();
        Iterator<SinkRecord> recordIterator = batch.getRecords().iterator();
        while (jsonNodeIterator.hasNext() && recordIterator.hasNext()) {
            JsonNode jsonNode = jsonNodeIterator.next();
            SinkRecord record = recordIterator.next();
            try {
                result.add(
                    new SinkResponse(
                        new String(objectMapper.writeValueAsBytes(jsonNode), StandardCharsets.UTF_8),
                        Schema.STRING_SCHEMA,
                        record,
                        invokeResult.getStatusCode()
                    )
                );
            } catch(JsonProcessingException e) {
                logger.error("Error processing the response. Entire response recorded for record.", e);
                // A failed element falls back to the whole raw payload with a null schema. The
                // other elements keep their own strings.
                result.add(
                    new SinkResponse(
                            invokeResult.getPayload().array(),
                            null,
                            record,
                            invokeResult.getStatusCode()
                    )
                );
            }
        }
        return result;
    }

    /**
     * Keys both the records and the response elements by topic, partition and offset. The function
     * may therefore return its elements in any order.
     */
    private List<SinkResponse> matchFromJsonArray(InvocationBatch batch, InvokeResult invokeResult, JsonNode deserializedResponse) {
        List<SinkResponse> result = new ArrayList<>();
        Map<RecordCoordinates, SinkRecord> sinkRecordMap = createCoordinateSinkRecordMap(batch);
        Map<RecordCoordinates, JsonNode> responseMap = createCoordinatesResponseMap(deserializedResponse);
        // If any element names coordinates absent from the batch, no matching is attempted and
        // every record gets the whole payload.
        if (!sinkRecordMap.keySet().containsAll(responseMap.keySet())) {
            result.addAll(singletonResponses(batch, invokeResult));
        } else {
            // Iterating the batch keeps the output in record order. Each key is built exactly as
            // in createCoordinateSinkRecordMap so the lookups hit.
            for (SinkRecord record: batch.getRecords()) {
                TopicPartition topicPartition = new TopicPartition(
                        record.topic(),
                        record.kafkaPartition()
                );
                RecordCoordinates key = new RecordCoordinates(
                        topicPartition,
                        record.kafkaOffset(),
                        record.kafkaOffset()
                );
                // The map holds each element's inner "payload" object, so that inner object, not
                // its wrapper, is what gets recorded.
                JsonNode node = responseMap.get(key);
                try {
                    result.add(
                            new SinkResponse(
                                    new String(objectMapper.writeValueAsBytes(node), StandardCharsets.UTF_8),
                                    Schema.STRING_SCHEMA,
                                    sinkRecordMap.get(key),
                                    invokeResult.getStatusCode()
                            )
                    );
                } catch (JsonProcessingException e) {
                    logger.error("Error processing the response. Entire response recorded for record.", e);
                    result.addAll(singletonResponses(batch, invokeResult));
                }
            }
        }
        return result;
    }

    /**
     * True for any JSON array whose element count equals the batch's record count, whatever the
     * elements hold.
     */
    private boolean isOrderedList(InvocationBatch batch, InvokeResult invokeResult) {
        JsonNode deserializedResponse;
        try {
            deserializedResponse = objectMapper.readTree(invokeResult.getPayload().array());
        } catch (Exception e) {
            return false;
        }
        if (!deserializedResponse.isArray()) {
            return false;
        }
        return deserializedResponse.size() == batch.getRecords().size();
    }

    /**
     * True only for an array with one element per record where every element passes verifySchema.
     * An empty array against an empty batch passes.
     */
    private boolean isExpectedJsonFormat(InvocationBatch batch, InvokeResult invokeResult) {
        JsonNode deserializedResponse;
        try {
            deserializedResponse = objectMapper.readTree(invokeResult.getPayload().array());
        } catch (Exception e) {
            return false;
        }
        if (!deserializedResponse.isArray()) {
            return false;
        }
        if (deserializedResponse.size() != batch.getRecords().size()) {
            return false;
        }
        // Because the results are combined with &&, one failing element fails the whole array.
        boolean result = true;
        Iterator<JsonNode> nodeIterator = deserializedResponse.iterator();
        while(nodeIterator.hasNext()) {
            JsonNode node = nodeIterator.next();
            result = result && verifySchema(node);
        }
        return result;
    }

    /**
     * Reads "payload", "topic", "partition" and "offset" without null checks, so it relies on
     * verifySchema having passed. When elements share coordinates, the later one replaces the
     * earlier.
     */
    private Map<RecordCoordinates, JsonNode> createCoordinatesResponseMap(JsonNode deserializedResponse) {
        Map<RecordCoordinates, JsonNode> result = new HashMap<>();
        for (JsonNode node: deserializedResponse) {
            JsonNode payload = node.get("payload");
            TopicPartition topicPartition = new TopicPartition(
                payload.get("topic").textValue(),
                payload.get("partition").intValue()
            );
            long offsetValue = payload.get("offset").longValue();
            result.put(
                new RecordCoordinates(
                    topicPartition,
                    offsetValue,
                    offsetValue
                ),
                payload
            );
        }
        return result;
    }

    /**
     * Each record's own offset serves as both ends of its coordinates. Records that share all
     * three values leave only the last one in the map.
     */
    private Map<RecordCoordinates, SinkRecord> createCoordinateSinkRecordMap(InvocationBatch batch) {
        Map<RecordCoordinates, SinkRecord> sinkRecordMap = new HashMap<>();
        for (SinkRecord record: batch.getRecords()) {
            TopicPartition topicPartition = new TopicPartition(
                    record.topic(),
                    record.kafkaPartition()
            );
            sinkRecordMap.put(
                new RecordCoordinates(
                    topicPartition,
                    record.kafkaOffset(),
                    record.kafkaOffset()
                ),
                record
            );
        }
        return sinkRecordMap;
    }

    // Expects an object with a "payload" object holding "result", a textual "topic",
    // an int "partition" and a numeric "offset".
    private static boolean verifySchema(JsonNode actual) {
        boolean matches = actual.isObject();
        matches = matches && actual.has("payload");
        if(matches) {
            actual = actual.get("payload");
            matches = actual.isObject();
            matches = matches && actual.has("result");
            matches = matches && actual.has("topic");
            matches = matches && actual.has("partition");
            matches = matches && actual.has("offset");
            if (matches) {
                JsonNode field = actual.get("topic");
                matches = field.isTextual();
                field = actual.get("partition");
                matches = matches && field.isInt();
                field = actual.get("offset");
                matches = matches && (field.isNumber() || field.isLong());
            }
        }
        return matches;
    }
}
