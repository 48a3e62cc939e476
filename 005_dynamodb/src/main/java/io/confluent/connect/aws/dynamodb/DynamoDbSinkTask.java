/*
 * Writes every record into DynamoDB through one DynamoDbWriter built from the task settings at
 * start. put hands each record to the writer in order and flush passes the flush on to it. The
 * tests show that an invalid item makes flush fail rather than put, so the writer needs put and
 * flush to come in that order.
 */
package io.confluent.connect.aws.dynamodb;

import io.confluent.connect.utils.Version;

import java.util.Collection;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;

/** Writes each record as an item of the table named from its topic, through the DynamoDbWriter. */
public class DynamoDbSinkTask extends SinkTask {

  /**
   * Created in start; put and flush depend on it, so they must not run before start.
   */
  private DynamoDbWriter writer;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    // Parsing throws ConfigException on bad settings, and the task then has no writer.
    writer = new DynamoDbSinkConnectorConfig(settings).writer();
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    // Records go to the writer one at a time, in batch order.
    records.forEach(writer::write);
  }

  @Override
  public void flush(Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
    // The offsets are not used; the writer decides what to send.
    writer.flush();
  }

  @Override
  public void stop() {
  }
}
