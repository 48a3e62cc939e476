/*
 * The read-only view of a parsed syslog message. MessageType tells which fields are filled in, and
 * every other field is null.
 */
package io.confluent.connect.syslog.message;

import java.time.ZonedDateTime;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A parsed syslog message: the fields of RFC 3164, RFC 5424 and CEF messages. Fields that a
 * message type does not have are null; an unparseable message ({@link MessageType#UNKNOWN}) holds
 * only its raw text and where it came from.
 */
public interface Message extends MessageKey {
  /**
   * Decides which of the fields below are set: RFC 3164, RFC 5424, CEF or UNKNOWN.
   */
  MessageType type();

  /** The text as received. */
  String rawMessage();

  /** The time in the message, else the time it was received. */
  ZonedDateTime date();

  /**
   * Taken from the <PRI> prefix as priority / 8 when the message has one; level is priority % 8.
   */
  @Nullable
  Integer facility();

  @Nullable
  Integer level();

  @Nullable
  String message();

  /** RFC 5424: the version; CEF: the CEF version. */
  @Nullable
  Integer version();

  /** RFC 3164: the tag (the program name). */
  @Nullable
  String tag();

  @Nullable
  String appName();

  @Nullable
  String processId();

  @Nullable
  String messageId();

  @Nullable
  String structuredData();

  @Nullable
  String deviceVendor();

  @Nullable
  String deviceProduct();

  @Nullable
  String deviceVersion();

  @Nullable
  String deviceEventClassId();

  @Nullable
  String name();

  @Nullable
  String severity();

  /** CEF: the extension's key=value pairs. */
  Map<String, String> extension();
}
