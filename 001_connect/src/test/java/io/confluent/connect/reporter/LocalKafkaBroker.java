/*
 * JUnit rule that starts an in-process Kafka cluster for a test class, stops it afterwards, and
 * reads back what the tests write to it. before builds a one-node cluster from the test kit,
 * applies any extra broker settings, formats its storage and starts it. bootstrapServers and
 * consume work only between before and after.
 */
package io.confluent.connect.reporter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.rules.ExternalResource;

/**
 * A single-node KRaft Kafka cluster on localhost for tests (Kafka's own test kit), to use as a
 * JUnit {@code @ClassRule}. Modules that reuse it from 001's test-jar need in test scope:
 * org.apache.kafka:kafka_2.13 (plain and classifier test), kafka-server-common (classifier test)
 * and kafka-clients (classifier test).
 */
public class LocalKafkaBroker extends ExternalResource {

  private KafkaClusterTestKit cluster;
  /**
   * Applied to the cluster builder before the cluster is built; empty when the no-argument
   * constructor is used.
   */
  private final Map<String, String> brokerConfig;

  public LocalKafkaBroker() {
    this(Collections.emptyMap());
  }

  /**
   * @param brokerConfig broker settings, e.g. offsets.topic.replication.factor=1 for tests that
   *     commit consumer group offsets on this single broker
   */
  public LocalKafkaBroker(Map<String, String> brokerConfig) {
    this.brokerConfig = brokerConfig;
  }

  @Override
  protected void before() throws Throwable {
    // Combined mode runs broker and controller in one process, so one broker node and one
    // controller node make a single server.
    KafkaClusterTestKit.Builder builder = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
        .setCombined(true)
        .setNumBrokerNodes(1)
        .setNumControllerNodes(1)
        .build());
    brokerConfig.forEach(builder::setConfigProp);
    cluster = builder.build();
    // Storage must be formatted before startup.
    cluster.format();
    cluster.startup();
  }

  @Override
  protected void after() {
    try {
      cluster.close();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public String bootstrapServers() {
    return cluster.bootstrapServers();
  }

  /**
   * Reads the topic from the start until it has {@code count} records or 30 seconds have passed.
   */
  public List<ConsumerRecord<byte[], byte[]>> consume(String topic, int count) {
    Properties props = new Properties();
    // No group id is set, so partitions are assigned by hand below and no offsets are committed.
    props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers());
    List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
    try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(
        props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
      List<TopicPartition> partitions = new ArrayList<>();
      // Every partition of the topic is read.
      consumer.partitionsFor(topic).forEach(
          info -> partitions.add(new TopicPartition(topic, info.partition())));
      consumer.assign(partitions);
      // Starting at the earliest offset also returns records written before this call.
      consumer.seekToBeginning(partitions);
      long deadline = System.currentTimeMillis() + 30_000;
      // The loop stops as soon as count is reached, but one poll may bring several records, so the
      // list can be longer than count, or shorter if the deadline passes.
      while (records.size() < count && System.currentTimeMillis() < deadline) {
        consumer.poll(Duration.ofMillis(200)).forEach(records::add);
      }
    }
    return records;
  }
}
