/*
 * Lifecycle of a storage source connector, like Kafka Connect's: initialize with a context, start
 * with settings, split work into task configs, then stop.
 */
package io.confluent.connect.cloud.storage.source;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnectorContext;

public interface StorageSourceConnector {

  void initialize(SourceConnectorContext ctx);

  void initialize(SourceConnectorContext ctx, List<Map<String, String>> taskConfigs);

  SourceConnectorContext context();

  ConfigDef config();

  void start(Map<String, String> props);

  List<Map<String, String>> taskConfigs(int maxTasks);

  void stop();

  Class<? extends Task> taskClass();

  String version();
}
