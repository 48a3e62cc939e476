/*
 * Configuration for asynchronous JMS source connectors: it adds a receiver thread count to the
 * base source settings and rejects settings where the pending-message limit cannot give each
 * receiver thread at least one slot. addReceiverThreads registers the receiver.threads key in a
 * ConfigDef group, and the constructor then parses the values and checks that limit.
 */
package io.confluent.connect.jms.core.source;

import io.confluent.connect.utils.config.ConfigUtils;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Range;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.ConfigException;

public class BaseJmsAsyncSourceConnectorConfig extends BaseJmsSourceConnectorConfig {

  /**
   * The name of the property used to specify how many threads concurrently receive JMS
   * messages using a single JMS connection.
   */
  public static final String RECEIVER_THREADS_CONFIG = "receiver.threads";

  /**
   * The default number of receiver threads.
   */
  public static final int RECEIVER_THREADS_DEFAULT = 1;

  public static final String RECEIVER_THREADS_DISPLAY = "Number of Receiver Threads";
  public static final String RECEIVER_THREADS_DOC =
      "The number of concurrent threads with which JMS messages should be received using a single"
          + "JMS connection. The default is ``" + RECEIVER_THREADS_DEFAULT + "``, meaning just one "
          + "thread will receive all JMS messages for the task's active connection. Increasing "
          + "the number of receive threads may improve performance by concurrently receiving "
          + "JMS messages.";

  /**
   * Defines receiver.threads as an int of at least 1 that defaults to 1. A null group falls back
   * to "Kafka" and a null doc falls back to RECEIVER_THREADS_DOC. It returns the same ConfigDef it
   * was given, so calls can be chained.
   */
  public static ConfigDef addReceiverThreads(
      ConfigDef configDef,
      String groupName,
      String doc
  ) {
    if (groupName == null) {
      groupName = "Kafka";
    }
    // The pre-increment below places this key one position after the value keysInGroup returns, so
    // it follows the keys already defined in that group.
    int orderInGroup = ConfigUtils.keysInGroup(configDef, groupName);
    configDef.define(
        RECEIVER_THREADS_CONFIG,
        Type.INT,
        RECEIVER_THREADS_DEFAULT,
        Range.atLeast(1),
        Importance.HIGH,
        doc != null
        ? doc
        : RECEIVER_THREADS_DOC,
        groupName,
        ++orderInGroup,
        Width.LONG,
        RECEIVER_THREADS_DISPLAY
    );
    return configDef;
  }

  public BaseJmsAsyncSourceConnectorConfig(ConfigDef conf, Map<String, String> parsedConfig) {
    super(conf, parsedConfig);
    int maxPendingMessages = maxPending();
    // Integer division. With max pending 5 and 2 threads, each thread gets 2. With max pending 1
    // and 2 threads, the share is 0, which is rejected below. A thread count of 0 is stopped by
    // the Range.atLeast(1) that addReceiverThreads attaches to the key.
    int maxPendingPerConsumerSession = maxPendingMessages / consumerThreadCount();
    if (maxPendingPerConsumerSession < 1) {
      throw new ConfigException("max.pending.messages", maxPendingMessages,
                                "max.pending.messages"
                                + " should be greater or equal to receiverThreads configured");
    }
  }

  public int consumerThreadCount() {
    return getInt(RECEIVER_THREADS_CONFIG);
  }
}
