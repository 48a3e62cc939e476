/*
 * Turns the watermark's committable positions into redo log topic offsets and commits those same
 * offsets for every table's consumer group, using one short-lived consumer per group. Reading the
 * watermark drains its done entries, so each call moves on from where the last one stopped.
 */
package io.confluent.connect.oracle.cdc.offsets;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.plan.TablePlacementPlan;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Commits the redo log topic positions of the watermark for the consumer group of each table the
 * task captures, so that a restarted task resumes reading the redo log topic where the change
 * events Kafka already has end.
 */
public final class TableConsumerOffsets {

  private static final Logger log = LoggerFactory.getLogger(TableConsumerOffsets.class);

  private TableConsumerOffsets() {
  }

  public static void commit(
      TablePlacementPlan tablePlacementPlan,
      ConsumerWatermark watermark,
      Map<TableId, OracleCdcRecordContext> recordContexts,
      String redoLogTopicName,
      Map<String, Object> consumerConfigBase
  ) {
    Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
    watermark.committableOffsets().forEach((partition, offset) ->
        offsets.put(new TopicPartition(redoLogTopicName, partition), new OffsetAndMetadata(offset)));
    // With nothing done yet, no consumer is created at all.
    if (offsets.isEmpty()) {
      return;
    }
    log.debug("Committing redo log offsets {} for tables {} (placement {})",
        offsets, recordContexts.keySet(), tablePlacementPlan);
    for (OracleCdcRecordContext context : recordContexts.values()) {
      // A fresh copy per table keeps one group id from leaking into the base map or into the next
      // table's config. The base must already hold whatever else KafkaConsumer reads from the map,
      // such as bootstrap servers and deserializers.
      Map<String, Object> consumerConfig = new HashMap<>(consumerConfigBase);
      consumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG, context.consumerGroup());
      consumerConfig.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
      try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerConfig)) {
        // commitSync blocks until the commit completes; if it throws, the remaining tables are not
        // committed in this call.
        consumer.commitSync(offsets);
      }
    }
  }
}
