package io.confluent.connect.jms;

import javax.jms.Message;

import org.apache.kafka.connect.sink.SinkRecord;

/**
 * An interface for objects that can build JMS {@link Message messages} from Kafka
 * {@link SinkRecord records}.
 *
 */
public interface MessageBuilder {

  /**
   * Build a {@link Message JMS message} from the Kafka record.
   * @param record the Kafka sink record
   * @return the corresponding JMS message; never null
   */
  Message build(SinkRecord record);
}
