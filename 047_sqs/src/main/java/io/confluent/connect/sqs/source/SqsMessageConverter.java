/*
 * Turns each received SQS Message into a Kafka Connect SourceRecord for one fixed queue URL and
 * topic. convertToRecord puts the receipt handle into the source offset, message attributes into
 * headers, queue URL, message id and group id into a key struct, the system attributes and body
 * into a value struct, and the sent timestamp into the record timestamp. Both schemas are built
 * once in static fields and shared by every instance. Per-instance state is only the queue URL,
 * the topic and a source-partition map fixed at construction.
 */
package io.confluent.connect.sqs.source;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.header.ConnectHeaders;
import org.apache.kafka.connect.header.Header;
import org.apache.kafka.connect.source.SourceRecord;

import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.MessageSystemAttributeName;

class SqsMessageConverter {

    /**
     * These initialisers run during class initialisation, ahead of the FIELD_ constants in source
     * order. That works only because those constants are compile-time String literals, which are
     * inlined into the builders.
     */
    private static final Schema KEY_SCHEMA = getKeySchema();
    private static final Schema VALUE_SCHEMA = getValueSchema();

    static final String FIELD_BODY = "Body";
    static final String FIELD_QUEUE_URL = "QueueUrl";
    static final String FIELD_MESSAGE_ID = "MessageId";
    static final String FIELD_MESSAGE_GROUP_ID = "MessageGroupId";

    private final String sqsQueueUrl;
    private final String topic;
    /**
     * Single-entry map keyed by "SqsQueueUrl". The same instance is the source partition of every
     * record this converter emits, so all offsets from one queue share one partition.
     */
    private final Map<String, String> sourcePartition;

    public SqsMessageConverter(String sqsQueueUrl, String topic) {
        this.sqsQueueUrl = sqsQueueUrl;
        this.topic = topic;
        this.sourcePartition = Collections.singletonMap("SqsQueueUrl", sqsQueueUrl);
    }

    /**
     * A key identifies a message by queue URL and message id. The group id is optional because it
     * is read from the system attributes and is null when that attribute is absent.
     */
    private static Schema getKeySchema() {
        return SchemaBuilder.struct()
            .version(1)
            .field(FIELD_QUEUE_URL, Schema.STRING_SCHEMA)
            .field(FIELD_MESSAGE_ID, Schema.STRING_SCHEMA)
            .field(FIELD_MESSAGE_GROUP_ID, Schema.OPTIONAL_STRING_SCHEMA)
            .build();
    }

    /**
     * Field names come from the SDK enum's toString, e.g. SENT_TIMESTAMP becomes "SentTimestamp",
     * and extractValue must put values under exactly these names. The two timestamps, receive
     * count, sender id and body are required fields. Deduplication id, group id and sequence
     * number may be null.
     */
    private static Schema getValueSchema() {
        return SchemaBuilder.struct()
            .version(1)
            .field(MessageSystemAttributeName.APPROXIMATE_FIRST_RECEIVE_TIMESTAMP.toString(), Schema.INT64_SCHEMA)
            .field(MessageSystemAttributeName.APPROXIMATE_RECEIVE_COUNT.toString(), Schema.INT32_SCHEMA)
            .field(MessageSystemAttributeName.SENDER_ID.toString(), Schema.STRING_SCHEMA)
            .field(MessageSystemAttributeName.SENT_TIMESTAMP.toString(), Schema.INT64_SCHEMA)
            .field(MessageSystemAttributeName.MESSAGE_DEDUPLICATION_ID.toString(), Schema.OPTIONAL_STRING_SCHEMA)
            .field(MessageSystemAttributeName.MESSAGE_GROUP_ID.toString(), Schema.OPTIONAL_STRING_SCHEMA)
            .field(MessageSystemAttributeName.SEQUENCE_NUMBER.toString(), Schema.OPTIONAL_STRING_SCHEMA)
            .field(FIELD_BODY, Schema.STRING_SCHEMA)
            .build();
    }

    SourceRecord convertToRecord(Message message) {
        Map<String, String> sourceOffset = new HashMap<>();
        // The offset carries only this receipt's handle, which SQS needs to delete or change the
        // visibility of this exact receipt.
        sourceOffset.put("MESSAGE_RECEIPT_HANDLE", message.receiptHandle());
        // A null partition leaves the Kafka partition choice outside this converter.
        Integer partition = null;
        // Headers are null, not empty, when the message carries no attribute map.
        Iterable<Header> headers = extractHeaders(message.messageAttributes());
        Struct key = extractKey(sqsQueueUrl, message);
        Struct value = extractValue(message);
        // The record timestamp is SentTimestamp in epoch milliseconds, or -1 when that attribute
        // is missing.
        long timestamp = extractTimestamp(message);
        return new SourceRecord(
            sourcePartition,
            sourceOffset,
            topic,
            partition,
            KEY_SCHEMA,
            key,
            VALUE_SCHEMA,
            value,
            timestamp,
            headers
        );
    }

    private Iterable<Header> extractHeaders(Map<String,MessageAttributeValue> messageAttributes) {
        if (messageAttributes == null)
            return null;

        ConnectHeaders headers = new ConnectHeaders();
        for (Map.Entry<String,MessageAttributeValue> entry : messageAttributes.entrySet()) {
            String key = entry.getKey();
            MessageAttributeValue value = entry.getValue();
            appendHeader(headers, key, value);
        }
        return headers;
    }


    /**
     * Matches SQS data types by prefix, so custom subtypes such as "Number.float" or "Binary.gzip"
     * still match. String and Number both become STRING headers holding the text, so Number "42"
     * stays the string "42". Binary becomes a BYTES header. Any other type, or a String/Number
     * attribute with no string value, adds no header.
     */
    private void appendHeader(ConnectHeaders headers, String key, MessageAttributeValue value) {
        Schema schema = null;
        Object val = null;
        String dataType = value.dataType();
        if (dataType.startsWith("String") || dataType.startsWith("Number")) {
            schema = Schema.STRING_SCHEMA;
            val = value.stringValue();
        } else if (dataType.startsWith("Binary")) {
            schema = Schema.BYTES_SCHEMA;
            val = value.binaryValue().asByteBuffer();
        }
        if (schema != null && val != null) {
            headers.add(key, val, schema);
        }
    }

    private Struct extractKey(String queueUrl, Message message) {
        return new Struct(KEY_SCHEMA)
            .put(FIELD_QUEUE_URL, queueUrl)
            .put(FIELD_MESSAGE_ID, message.messageId())
            .put(FIELD_MESSAGE_GROUP_ID, message.attributes().get(MessageSystemAttributeName.MESSAGE_GROUP_ID))
            ;
    }

    /**
     * Receive count defaults to 0 and both timestamps default to -1 when absent. The remaining
     * attributes are copied as strings straight from the map.
     */
    private Struct extractValue(Message message) {
        Map<MessageSystemAttributeName, String> attributes = message.attributes();

        long approximateFirstReceiveTimestamp = readTimestamp(attributes, MessageSystemAttributeName.APPROXIMATE_FIRST_RECEIVE_TIMESTAMP, -1);
        int approximateReceiveCount = readInt(attributes, MessageSystemAttributeName.APPROXIMATE_RECEIVE_COUNT, 0);
        long sentTimestamp = readTimestamp(attributes, MessageSystemAttributeName.SENT_TIMESTAMP, -1);
        return new Struct(VALUE_SCHEMA)
            .put(MessageSystemAttributeName.APPROXIMATE_FIRST_RECEIVE_TIMESTAMP.toString(), approximateFirstReceiveTimestamp)
            .put(MessageSystemAttributeName.APPROXIMATE_RECEIVE_COUNT.toString(), approximateReceiveCount)
            .put(MessageSystemAttributeName.SENDER_ID.toString(), attributes.get(MessageSystemAttributeName.SENDER_ID))
            .put(MessageSystemAttributeName.SENT_TIMESTAMP.toString(), sentTimestamp)
            .put(MessageSystemAttributeName.MESSAGE_DEDUPLICATION_ID.toString(), attributes.get(MessageSystemAttributeName.MESSAGE_DEDUPLICATION_ID))
            .put(MessageSystemAttributeName.MESSAGE_GROUP_ID.toString(), attributes.get(MessageSystemAttributeName.MESSAGE_GROUP_ID))
            .put(MessageSystemAttributeName.SEQUENCE_NUMBER.toString(), attributes.get(MessageSystemAttributeName.SEQUENCE_NUMBER))
            .put(FIELD_BODY, message.body());
    }

    private long extractTimestamp(Message message) {
        Map<MessageSystemAttributeName, String> attributes = message.attributes();
        return readTimestamp(attributes, MessageSystemAttributeName.SENT_TIMESTAMP, -1);
    }

    /**
     * Parses the attribute when the key is present, e.g. ApproximateReceiveCount "3" yields 3,
     * while a missing key yields defaultValue. Present but non-numeric text makes Integer.parseInt
     * throw NumberFormatException, which propagates out of convertToRecord.
     */
    private static int readInt(Map<MessageSystemAttributeName, String> attributes, MessageSystemAttributeName key, int defaultValue) {
        if (attributes.containsKey(key)) {
            return Integer.parseInt(attributes.get(key));
        } else {
            return defaultValue;
        }
    }

    /**
     * Same as readInt but for 64-bit values: "1500" gives 1500L, absence gives defaultValue, and
     * non-numeric text throws NumberFormatException.
     */
    private static long readTimestamp(Map<MessageSystemAttributeName, String> attributes, MessageSystemAttributeName key, long defaultValue) {
        if (attributes.containsKey(key)) {
            return Long.parseLong(attributes.get(key));
        } else {
            return defaultValue;
        }
    }
}
