/*
 * Declares an Immutables value type with no added members, which Jackson reads and writes as the
 * generated ImmutableSyslogMessage; jdkOnly keeps generated code to JDK classes.
 */
package io.confluent.connect.syslog.message;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@JsonSerialize(as = ImmutableSyslogMessage.class)
@JsonDeserialize(as = ImmutableSyslogMessage.class)
@Value.Immutable
@Value.Style(jdkOnly = true)
public interface SyslogMessage extends Message {
}
