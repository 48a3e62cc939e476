/*
 * Wraps a Kafka Connect source record around the JMS message it came from, keeping the message,
 * its id and the receiving session alongside the Kafka payload. The record's timestamp is the
 * message's JMS timestamp.
 */
package io.confluent.connect.jms.core.source;

import java.util.Map;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.source.SourceRecord;

public class JmsSourceRecord extends SourceRecord {

  public final Message message;
  public final String messageId;
  /**
   * Never null: equals messageId when present, otherwise a fresh "ID:"-prefixed random UUID.
   */
  public final String internalMessageId;
  /**
   * The session and its generation that received the message; null for records of the
   * single-session task, which acknowledges through its own client helper.
   */
  public final SessionId sessionId;
  /**
   * Paired with sessionId; both are null when built through the shorter constructor.
   */
  public final Integer generationId;

  public JmsSourceRecord(Map<String, ?> sourcePartition, Map<String, ?> sourceOffset,
                         String topic, Integer partition, Schema keySchema, Object key, Schema valueSchema,
                         Object value, Message message, String messageId) throws JMSException {
    // Passes null session and generation, which marks the record as coming from the single-session
    // task.
    this(sourcePartition, sourceOffset, topic, partition, keySchema, key, valueSchema, value, message,
        messageId, null, null);
  }

  public JmsSourceRecord(Map<String, ?> sourcePartition, Map<String, ?> sourceOffset,
                         String topic, Integer partition, Schema keySchema, Object key, Schema valueSchema,
                         Object value, Message message, String messageId, SessionId sessionId,
                         Integer generationId) throws JMSException {
    // A JMSException from reading the timestamp aborts construction before any field is set.
    super(sourcePartition, sourceOffset, topic, partition, keySchema, key, valueSchema, value,
        message.getJMSTimestamp());
    this.message = message;
    this.messageId = messageId;
    this.sessionId = sessionId;
    this.generationId = generationId;
    this.internalMessageId = messageId != null ? messageId : "ID:" + UUID.randomUUID().toString();
  }
}
