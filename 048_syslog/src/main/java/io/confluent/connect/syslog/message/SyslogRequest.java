/*
 * Holds arrival time, sender address and raw text, all required: the generated builder rejects
 * nulls and build throws IllegalStateException naming unset ones.
 */
package io.confluent.connect.syslog.message;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.InetAddress;
import java.time.LocalDateTime;

import org.immutables.value.Value;

/**
 * PACKAGE visibility keeps the generated ImmutableSyslogRequest package-private, so only this
 * package can build instances.
 */
@JsonSerialize(as = ImmutableSyslogRequest.class)
@JsonDeserialize(as = ImmutableSyslogRequest.class)
@Value.Immutable
@Value.Style(visibility = Value.Style.ImplementationVisibility.PACKAGE)
public interface SyslogRequest {
    @JsonProperty(required = true)
    LocalDateTime receivedDate();

    @JsonProperty(required = true)
    InetAddress remoteAddress();

    @JsonProperty(required = true)
    String rawMessage();
}
