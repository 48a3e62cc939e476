/*
 * Enumerates four message kinds: UNKNOWN, CEF and two RFC formats.
 */
package io.confluent.connect.syslog.message;

public enum MessageType {
  UNKNOWN,
  CEF,
  RFC3164,
  RFC5424,
}
