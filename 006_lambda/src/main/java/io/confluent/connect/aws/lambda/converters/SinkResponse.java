/*
 * Pairs a batch record with the content returned for it, the schema that content uses (null when
 * an element could not be written back) and the invocation's status code.
 */
package io.confluent.connect.aws.lambda.converters;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.sink.SinkRecord;

public class SinkResponse {
    private final Object content;
    private final Schema schema;
    private final SinkRecord record;
    private final Integer statusCode;

    public SinkResponse(Object content, Schema schema, SinkRecord record, Integer statusCode) {
        this.content = content;
        this.record = record;
        this.schema = schema;
        this.statusCode = statusCode;
    }

    public Object content() {
        return content;
    }

    public int statusCode() {
        return statusCode;
    }

    public SinkRecord record() {
        return record;
    }

    public Schema schema() {
        return schema;
    }

}
