/*
 * Connector side of a REST source. start parses the settings through the subclass's createConfig,
 * builds a license manager from that config and validates the license. taskConfigs splits the
 * configured entity names into groups and makes one task configuration for each non-empty group.
 * Each task configuration is the full original settings, with entity.names narrowed to the group
 * only when the group differs from the whole list.
 */
package io.confluent.connect.operations.rest;

import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.util.ConnectorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RestServiceSourceConnector<ConfigT extends RestServiceSourceConnectorConfig> extends
    SourceConnector {
  private static final Logger log = LoggerFactory.getLogger(RestServiceSourceConnector.class);

  private ConfigT config;
  private ConnectLicenseManager licenseManager;

  @Override
  public void start(Map<String, String> map) {
    // The config must be set first, because createLicenseManager reads this.config.
    config = createConfig(map);
    licenseManager = createLicenseManager();
    doStart();
  }

  protected ConfigT connectorConfig() {
    return this.config;
  }

  void doStart() {
    licenseManager.registerOrValidateLicense();
  }

  protected ConnectLicenseManager createLicenseManager() {
    return LicenseConfigUtil.createLicenseManager(this.config);
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    List<String> allEntityNames = connectorConfig().entityNames();
    // groupPartitions can produce empty groups when maxTasks exceeds the entity count;
    // taskConfigsFor returns null for these and the filter drops them, so fewer configurations
    // than maxTasks may come back.
    return ConnectorUtils.groupPartitions(allEntityNames, maxTasks)
                         .stream()
                         .map(this::taskConfigsFor)
                         .filter(Objects::nonNull)
                         .collect(Collectors.toList());
  }

  @Override
  public void stop() {
  }

  protected Map<String, String> taskConfigsFor(List<String> entityNames) {
    if (entityNames == null || entityNames.isEmpty()) {
      return null;
    }
    List<String> existing = connectorConfig().entityNames();
    Map<String, String> taskConfig = connectorConfig().originalsStrings();
    String entityNamesAsString = String.join(",", entityNames);
    // Example: entities a,b,c with maxTasks 1 give one group equal to the full list, so
    // entity.names is left untouched; with maxTasks 2 the groups a,b and c each get their own
    // entity.names.
    if (!Objects.equals(existing, entityNames)) {
      taskConfig.put("entity.names", entityNamesAsString);
    }
    log.debug("Generating task configuration for entities: {}", entityNamesAsString);
    return taskConfig;
  }

  protected abstract ConfigT createConfig(Map<String, String> map);
}
