/*
 * Kafka Connect source connector for Zendesk. It parses settings into ZendeskSourceConnectorConfig
 * and, as the debug log puts it, splits the configured entity names round-robin into at most
 * maxTasks groups, each run by a ZendeskSourceTask. Each group's settings come from the parent's
 * taskConfigsFor, with the group's names also written under zendesk.tables. validate hands off to
 * ZendeskSourceValidation, which can contact the Zendesk service.
 */
package io.confluent.connect.zendesk;

import io.confluent.connect.operations.rest.RestServiceSourceConnector;
import io.confluent.connect.utils.Version;
import io.confluent.connect.zendesk.utils.ConnectorUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZendeskSourceConnector extends
    RestServiceSourceConnector<ZendeskSourceConnectorConfig> {

  private static final Logger log = LoggerFactory.getLogger(ZendeskSourceConnector.class);

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public Class<? extends Task> taskClass() {
    return ZendeskSourceTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    List<String> allEntityNames = connectorConfig().entityNames();
    // The groups come from connectorConfig().entityNames(), so they hold the names as configured
    // in zendesk.tables after the config copies that value back to entity.names.
    List<List<String>> partitions = ConnectorUtils
        .groupPartitionsRR(allEntityNames, maxTasks);
    log.debug("Partitioning entities {} using round-robin technique. "
        + "Calculated partitioning => {}", allEntityNames, partitions);

    // Groups for which taskConfigsFor returns null are filtered out, so the list can hold fewer
    // configs than there are groups.
    return partitions
        .stream()
        .map(this::taskConfigsFor)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  protected Map<String, String> taskConfigsFor(List<String> entityNames) {
    Map<String, String> taskConfig = super.taskConfigsFor(entityNames);
    // The task reads its tables from zendesk.tables, the name entity.names has in this connector.
    if (taskConfig != null) {
      // The group is joined with commas, so ["tickets", "users"] is stored as "tickets,users".
      taskConfig.put(ZendeskSourceConnectorConfig.ZENDESK_TABLES, String.join(",", entityNames));
    }
    return taskConfig;
  }

  @Override
  protected ZendeskSourceConnectorConfig createConfig(Map<String, String> settings) {
    return new ZendeskSourceConnectorConfig(settings);
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    return new ZendeskSourceValidation(config(), connectorConfigs).validate();
  }

  @Override
  public ConfigDef config() {
    return ZendeskSourceConnectorConfig.config().toConfigDef();
  }

}
