/*
 * Declares two optional string accessors, which ImmutableSyslogMessageKey's builder copies while
 * skipping any null value.
 */
package io.confluent.connect.syslog.message;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.avro.reflect.Nullable;

public interface MessageKey {
    @org.apache.avro.reflect.Nullable
    @JsonProperty(required = false)
    String remoteAddress();

    @org.apache.avro.reflect.Nullable
    @JsonProperty(required = false)
    String host();
}
