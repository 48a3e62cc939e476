/*
 * Adds nothing to MessageKey; Jackson binds it to ImmutableSyslogMessageKey, whose
 * jdkOnly-generated code uses JDK classes such as Objects, not Guava.
 */
package io.confluent.connect.syslog.message;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@JsonSerialize(as = ImmutableSyslogMessageKey.class)
@JsonDeserialize(as = ImmutableSyslogMessageKey.class)
@Value.Immutable
@Value.Style(jdkOnly = true)
public interface SyslogMessageKey extends MessageKey {
}
