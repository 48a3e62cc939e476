/*
 * Supplies the scaffolding for integration tests that move JMS queue messages into Kafka through a
 * source connector on an embedded Connect cluster. setup starts one worker and one broker per
 * test, restores defaults and fills connectorProps, and close stops the cluster. Subclasses pick
 * the connector class and JNDI settings through setters that refuse changes once the connector is
 * deployed. Subclasses also implement doProduceRecords, which writes messages to the broker, and
 * config, which is used for logging. runConnector chains the steps in order: name the queue and
 * topic, create the topic, produce before and after startup, consume from Kafka, then delete the
 * connector.
 */
package io.confluent.connect.jms.integration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.apache.kafka.test.TestCondition;
import org.apache.kafka.test.TestUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for integration tests of the JMS source connector on an embedded Connect cluster.
 */
public abstract class BaseJmsSourceIT {

  private static final Logger log = LoggerFactory.getLogger(BaseJmsSourceIT.class);

  protected static final int DEFAULT_NUM_TOPIC_PARTITIONS = 5;
  protected static final String DEFAULT_CONNECTOR_NAME = "jms-source-conn";
  /**
   * 120 seconds is the default time limit for consume when no explicit limit is passed.
   */
  protected static final long DEFAULT_CONSUME_MAX_DURATION_MS = TimeUnit.SECONDS.toMillis(120);
  protected static final int NUM_TASKS = 1;
  protected static final int AWAIT_TASK_STARTUP_MS = 5000;
  protected static final String DEFAULT_KAFKA_TOPIC = "from.jms.to.kafka";
  protected static final String DEFAULT_QUEUE_NAME = "jms-to-kafka-queue";

  private EmbeddedConnectCluster connect;

  protected Map<String, String> connectorProps;
  private String connectorName;
  /**
   * Guards the setters via checkNotDeployed. startConnectorAndWait sets it to true, while setup
   * and deleteConnector clear it.
   */
  private boolean deployed = false;
  private int kafkaTopicPartitions;
  private String kafkaTopic;
  private String jmsQueueName;
  protected long maxDurationMillis;

  /**
   * Called by produceRecords with the current queue name. Implementations must write exactly
   * numRecords messages, because runConnector consumes the same total back from Kafka.
   */
  public abstract void doProduceRecords(String queueName, int numRecords);

  /**
   * Used only to render the properties in the start-up log line.
   */
  public abstract AbstractConfig config(Map<String, String> props);

  @Before
  public void setup() throws IOException {
    // setup Connect worker properties
    connect = new EmbeddedConnectCluster.Builder()
        .name("connect-cluster")
        .numWorkers(1)
        .numBrokers(1)
        .build();

    // start the clusters
    connect.start();

    // These fields must be set before initializeConnectorProperties reads kafkaTopic and
    // jmsQueueName. The cluster must also already be started, since that method asks it for
    // bootstrap servers.
    connectorName = DEFAULT_CONNECTOR_NAME;
    deployed = false;
    maxDurationMillis = DEFAULT_CONSUME_MAX_DURATION_MS;
    kafkaTopicPartitions = DEFAULT_NUM_TOPIC_PARTITIONS;
    kafkaTopic = DEFAULT_KAFKA_TOPIC;
    jmsQueueName = DEFAULT_QUEUE_NAME;
    connectorProps = new HashMap<>();
    initializeConnectorProperties();
  }

  @After
  public void close() {
    // stop all Connect, Kafka and Zk threads.
    connect.stop();
  }

  protected void produceRecords(int numRecords) {
    log.info("Writing {} records directly to the JMS broker", numRecords);
    doProduceRecords(jmsQueueName, numRecords);
    log.info("Wrote {} records directly to the JMS broker", numRecords);
  }

  /**
   * connector.class and the java.naming.* keys are not set here, so a subclass must add them
   * through the setters before deploying. With schemas disabled, the JsonConverter writes values
   * as plain JSON without schema envelopes.
   */
  protected void initializeConnectorProperties() {
    connectorProps.put("tasks.max", String.valueOf(NUM_TASKS));
    connectorProps.put("kafka.topic", kafkaTopic);
    connectorProps.put("jms.destination.name", jmsQueueName);
    connectorProps.put("jms.destination.type", "queue");
    connectorProps.put("confluent.topic.bootstrap.servers",
        connect.kafka().bootstrapServers());
    connectorProps.put("confluent.topic.replication.factor", "1");
    connectorProps.put("value.converter", "org.apache.kafka.connect.json.JsonConverter");
    connectorProps.put("value.converter.schemas.enable", "false");
  }

  /**
   * @param name The name of the connector.class
   */
  protected void setConnectorClass(String name) {
    connectorProps.put("connector.class", name);
  }

  /**
   * @param clazz The class of the Connector
   */
  protected void setConnectorClass(Class<? extends SourceConnector> clazz) {
    checkNotDeployed();
    this.setConnectorClass(clazz.getName());
  }

  protected void setConnectorName(String name) {
    checkNotDeployed();
    connectorName = name;
  }

  protected void setProviderUrl(String url) {
    checkNotDeployed();
    connectorProps.put("java.naming.provider.url", url);
  }

  protected void setMaxTasks(int maxTasks) {
    checkNotDeployed();
    connectorProps.put("tasks.max", String.valueOf(maxTasks));
  }

  protected void setInitialContextFactory(String className) {
    checkNotDeployed();
    connectorProps.put("java.naming.factory.initial", className);
  }

  protected void setSecurityPrincipal(String principal) {
    checkNotDeployed();
    connectorProps.put("java.naming.security.principal", principal);
  }

  protected void setSecurityCredentials(String credentials) {
    checkNotDeployed();
    // Passing null removes the key, so no credentials property reaches the connector.
    if (credentials != null) {
      connectorProps.put("java.naming.security.credentials", credentials);
    } else {
      connectorProps.remove("java.naming.security.credentials");
    }
  }

  protected void setKafkaTopicPartitions(int partitions) {
    checkNotDeployed();
    kafkaTopicPartitions = partitions;
  }

  protected void setKafkaTopic(String kafkaTopic) {
    checkNotDeployed();
    // The field and the property are updated together: the connector reads the property, while
    // createKafkaTopic and consume read the field.
    this.kafkaTopic = kafkaTopic;
    connectorProps.put("kafka.topic", kafkaTopic);
  }

  protected void setJmsQueueName(String jmsQueueName) {
    checkNotDeployed();
    this.jmsQueueName = jmsQueueName;
    connectorProps.put("jms.destination.name", jmsQueueName);
  }

  protected void createKafkaTopic() {
    // Uses the current field values, so topic name and partition count must be set before this
    // call.
    connect.kafka().createTopic(kafkaTopic, kafkaTopicPartitions);
  }

  protected void startConnectorAndWait() throws IOException, InterruptedException {
    if (!deployed) {
      // Parsed so the wait can compare against the task count. With the default of 1, it waits
      // until the status lists one task. A non-numeric value throws NumberFormatException.
      int maxTasks = Integer.parseInt(connectorProps.get("tasks.max"));
      log.info("Starting connector {} with configs: {}", connectorName, config(connectorProps));
      connect.configureConnector(connectorName, connectorProps);
      // Marked before waiting, so a timed-out start still blocks the setters and still lets
      // deleteConnector remove the connector.
      deployed = true;
      // Polls for up to 5000 ms, and a status call that throws counts as not ready yet.
      TestUtils.waitForCondition(
          safely(() -> connect.connectorStatus(connectorName).tasks().size() == maxTasks),
          AWAIT_TASK_STARTUP_MS,
          "Timed out waiting for connector task to be assigned a partition."
      );
      log.info("Started connector {}", connectorName);
    } else {
      log.info("Connector {} already running", connectorName);
    }
  }

  protected void deleteConnector() throws IOException {
    // Does nothing when no connector is deployed, so it can be called unconditionally.
    if (deployed) {
      log.info("Deleting connector {}", connectorName);
      connect.deleteConnector(connectorName);
      deployed = false;
      log.info("Deleted connector {}", connectorName);
    }
  }

  protected void checkNotDeployed() {
    if (deployed) {
      throw new IllegalStateException("The connector has already been deployed");
    }
  }

  protected ConsumerRecords<byte[], byte[]> consume(int numRecords) {
    return consume(numRecords, maxDurationMillis);
  }

  protected ConsumerRecords<byte[], byte[]> consume(int numRecords, long maxDurationMillis) {
    // Reads from the topic currently held in kafkaTopic, not from the connector properties.
    return connect.kafka().consume(
      numRecords,
      maxDurationMillis,
      kafkaTopic
    );
  }

  protected void runConnector(
      String jmsQueueName,
      int initialRecords,
      int totalRecords,
      String kafkaTopicName
  )
      throws Exception {
    // For example, initial 10 and total 25 produces 10 messages before the connector starts, 15
    // after, then consumes 25 from Kafka.
    Assert.assertTrue("Total records should be larger than initial records",
        totalRecords >= initialRecords);
    setJmsQueueName(jmsQueueName);
    setKafkaTopic(kafkaTopicName);
    createKafkaTopic();

    if (initialRecords > 0) {
      produceRecords(initialRecords);
    }
    startConnectorAndWait();

    if (totalRecords > initialRecords) {
      produceRecords(totalRecords - initialRecords);
    }

    log.info("Waiting for records to be produced into Kafka");
    ConsumerRecords<byte[], byte[]> records = consume(totalRecords);
    for (ConsumerRecord<byte[], byte[]> rec : records) {
      // Keys and values are decoded as UTF-8 only for debug logging. Nothing here checks content
      // or count beyond the consume call itself.
      String k = new String(rec.key(), StandardCharsets.UTF_8);
      String v = new String(rec.value(), StandardCharsets.UTF_8);
      log.debug("Received >> {}, {} -> {}, {}", rec.topic(), rec.offset(), k, v);
    }
    log.info("Consumed {} records from Kafka", records.count());
    // Clears deployed, so the same instance could configure and start again.
    deleteConnector();
  }

  // Treats a runtime exception thrown while checking the condition as "not yet met".
  private static TestCondition safely(Supplier<Boolean> condition) {
    return () -> {
      try {
        return condition.get();
      } catch (RuntimeException e) {
        // Returning false lets waitForCondition keep polling until its timeout.
        return false;
      }
    };
  }
}
