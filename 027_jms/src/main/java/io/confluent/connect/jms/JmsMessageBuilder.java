/*
 * Turns each sink record into a JMS message: the formatter produces the value, its type picks the
 * message kind, and optional flags copy the key, topic, partition, offset and headers onto the
 * message. Any JMSException along the way is rethrown as ConnectException.
 */
package io.confluent.connect.jms;

import io.confluent.connect.formatter.api.Formatter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.kafka.connect.data.Values;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.header.Header;
import org.apache.kafka.connect.sink.SinkRecord;

public class JmsMessageBuilder implements MessageBuilder {
  private final Formatter formatter;
  private final Session session;
  private final boolean forwardKey;
  private final boolean forwardMetadata;
  private final boolean forwardHeaders;
  private final Charset charset;

  public JmsMessageBuilder(Formatter formatter, Session jmsSession, Charset charset) {
    // All forwarding is off with this constructor, so messages carry only the formatted value.
    this(formatter, jmsSession, false, false, false, charset);
  }

  public JmsMessageBuilder(
      Formatter formatter,
      Session jmsSession,
      boolean forwardKey,
      boolean forwardMetadata,
      boolean forwardHeaders,
      Charset charset
  ) {
    this.formatter = formatter;
    this.session = jmsSession;
    this.forwardKey = forwardKey;
    this.forwardMetadata = forwardMetadata;
    this.forwardHeaders = forwardHeaders;
    this.charset = charset;
  }

  @Override
  public Message build(SinkRecord record) {
    Object value = formatter.formatValue(record);

    try {
      Message message = createMessage(value);
      applyKafkaProperties(record, message);
      return message;
    } catch (JMSException e) {
      throw new ConnectException("Unable to build JMS Message from the SinkRecord value.", e);
    }
  }

  private Message createMessage(Object value) throws JMSException {
    // A String becomes a TextMessage, any other non-null value a BytesMessage, and null an empty
    // plain Message with no body.
    if (value instanceof String) {
      // Decode the string's UTF-8 bytes with the configured charset
      return createTextMessage(new String(((String) value).getBytes(StandardCharsets.UTF_8), charset));
    } else if (value != null) {
      return createBytesMessage(value);
    } else {
      return session.createMessage();
    }
  }

  private Message createTextMessage(String value) throws JMSException {
    return session.createTextMessage(value);
  }

  private Message createBytesMessage(Object value) throws JMSException {
    BytesMessage message = session.createBytesMessage();
    if (value != null) {
      // JMS writeObject accepts only primitive wrappers, String and byte[]; other types throw
      // MessageFormatException.
      message.writeObject(value);
    }
    return message;
  }

  private void applyKafkaProperties(SinkRecord record, Message message) throws JMSException {
    // Null keys are skipped; other keys are rendered as strings, e.g. an int key 42 becomes
    // correlation ID "42".
    if (forwardKey && record.key() != null) {
      // TODO: Can the correlation id be a Json object?
      String convertedKey = Values.convertToString(record.keySchema(), record.key());
      message.setJMSCorrelationID(convertedKey);
    }

    // Property names are the enum names, e.g. topic "orders", partition 2 and offset 17 become
    // KAFKA_TOPIC="orders", KAFKA_PARTITION=2 and KAFKA_OFFSET=17.
    if (forwardMetadata) {
      message.setStringProperty(JmsProperty.KAFKA_TOPIC.name(), record.topic());
      message.setIntProperty(JmsProperty.KAFKA_PARTITION.name(), record.kafkaPartition());
      message.setLongProperty(JmsProperty.KAFKA_OFFSET.name(), record.kafkaOffset());
    }

    if (forwardHeaders) {
      for (Header header : record.headers()) {
        // Null-valued headers are dropped; if a key repeats, the later header's value replaces the
        // earlier property.
        if (header.value() != null) {
          String convertedHeader = Values.convertToString(header.schema(), header.value());
          message.setStringProperty(header.key(), convertedHeader);
        }
      }
    }
  }
}
