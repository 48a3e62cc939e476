/*
 * Builds a Kafka Connect key and value from each parsed syslog message and appends the resulting
 * SourceRecord to a SourceRecordDeque shared with the task, which drains it. The key holds the
 * sender's address and host. The value copies every parsed field, so fields a message type lacks
 * stay null. The record's timestamp is the message's own date, which the parser sets to the time
 * of receipt when the message carries none.
 */
package io.confluent.connect.syslog;

import com.github.jcustenborder.kafka.connect.utils.data.SourceRecordDeque;

import io.confluent.connect.syslog.message.SyslogMessage;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last handler of the pipeline: turns each parsed {@link SyslogMessage} into a record for the
 * configured topic (key: remote address and host; value: the message's fields) and adds it to the
 * queue that {@link SyslogSourceTask#poll()} drains.
 */
public class MessageQueuingHandler extends SimpleChannelInboundHandler<SyslogMessage> {
  private static final Logger log = LoggerFactory.getLogger(MessageQueuingHandler.class);
  /**
   * Used as both source partition and source offset; syslog input cannot be replayed, so there is
   * nothing to resume from.
   */
  private static final Map<String, ?> EMPTY = Collections.emptyMap();

  /**
   * Both key fields are optional, since host is null for messages that carry none, such as
   * unparseable ones.
   */
  static final Schema KEY_SCHEMA = SchemaBuilder.struct()
      .name("io.confluent.connect.syslog.MessageKey")
      .field("remoteAddress", Schema.OPTIONAL_STRING_SCHEMA)
      .field("host", Schema.OPTIONAL_STRING_SCHEMA)
      .build();

  /**
   * Only type, date and rawMessage are required; every parser path sets them, while the other
   * fields stay null when a message type lacks them.
   */
  static final Schema VALUE_SCHEMA = SchemaBuilder.struct()
      .name("io.confluent.connect.syslog.Message")
      .field("type", Schema.STRING_SCHEMA)
      .field("date", Timestamp.SCHEMA)
      .field("facility", Schema.OPTIONAL_INT32_SCHEMA)
      .field("level", Schema.OPTIONAL_INT32_SCHEMA)
      .field("host", Schema.OPTIONAL_STRING_SCHEMA)
      .field("remoteAddress", Schema.OPTIONAL_STRING_SCHEMA)
      .field("message", Schema.OPTIONAL_STRING_SCHEMA)
      .field("version", Schema.OPTIONAL_INT32_SCHEMA)
      .field("tag", Schema.OPTIONAL_STRING_SCHEMA)
      .field("appName", Schema.OPTIONAL_STRING_SCHEMA)
      .field("processId", Schema.OPTIONAL_STRING_SCHEMA)
      .field("messageId", Schema.OPTIONAL_STRING_SCHEMA)
      .field("structuredData", Schema.OPTIONAL_STRING_SCHEMA)
      .field("deviceVendor", Schema.OPTIONAL_STRING_SCHEMA)
      .field("deviceProduct", Schema.OPTIONAL_STRING_SCHEMA)
      .field("deviceVersion", Schema.OPTIONAL_STRING_SCHEMA)
      .field("deviceEventClassId", Schema.OPTIONAL_STRING_SCHEMA)
      .field("name", Schema.OPTIONAL_STRING_SCHEMA)
      .field("severity", Schema.OPTIONAL_STRING_SCHEMA)
      .field("extension", SchemaBuilder.map(Schema.STRING_SCHEMA, Schema.STRING_SCHEMA).optional().build())
      .field("rawMessage", Schema.STRING_SCHEMA)
      .build();

  private final SyslogSourceConnectorConfig config;
  /**
   * Shared with the task: this handler only adds to it, and the task's poll() removes records from
   * it.
   */
  private final SourceRecordDeque records;

  public MessageQueuingHandler(SyslogSourceConnectorConfig config, SourceRecordDeque records) {
    this.config = config;
    this.records = records;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, SyslogMessage message) {
    Struct key = new Struct(KEY_SCHEMA)
        .put("remoteAddress", message.remoteAddress())
        .put("host", message.host());
    // The Connect Timestamp logical type takes a java.util.Date, so the zoned date is reduced to
    // its instant; its zone is dropped.
    Date date = Date.from(message.date().toInstant());
    // extension is stored as null when empty, so messages other than CEF carry no empty map.
    Struct value = new Struct(VALUE_SCHEMA)
        .put("type", message.type().name())
        .put("date", date)
        .put("facility", message.facility())
        .put("level", message.level())
        .put("host", message.host())
        .put("remoteAddress", message.remoteAddress())
        .put("message", message.message())
        .put("version", message.version())
        .put("tag", message.tag())
        .put("appName", message.appName())
        .put("processId", message.processId())
        .put("messageId", message.messageId())
        .put("structuredData", message.structuredData())
        .put("deviceVendor", message.deviceVendor())
        .put("deviceProduct", message.deviceProduct())
        .put("deviceVersion", message.deviceVersion())
        .put("deviceEventClassId", message.deviceEventClassId())
        .put("name", message.name())
        .put("severity", message.severity())
        .put("extension", message.extension().isEmpty() ? null : message.extension())
        .put("rawMessage", message.rawMessage());
    log.trace("Queuing {}", value);
    // The partition is null so that the producer chooses one. The timestamp is the message date in
    // epoch milliseconds, the same instant as the value's date field.
    this.records.add(new SourceRecord(EMPTY, EMPTY, this.config.topic, null,
        KEY_SCHEMA, key, VALUE_SCHEMA, value, date.getTime()));
  }
}
