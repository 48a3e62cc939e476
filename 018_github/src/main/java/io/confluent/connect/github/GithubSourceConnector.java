/*
 * Kafka Connect source connector for GitHub. It builds GithubSourceConnectorConfig from the
 * settings and runs GithubSourceTask. It splits the configured repositories across tasks, so each
 * task gets the full settings with only its own subset of repositories. Pre-start validation is
 * handed to GithubSourceConfigValidation.
 */
package io.confluent.connect.github;

import io.confluent.connect.operations.rest.RestServiceSourceConnector;
import io.confluent.connect.utils.Version;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.util.ConnectorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubSourceConnector extends RestServiceSourceConnector<GithubSourceConnectorConfig> {

  private static final Logger log = LoggerFactory.getLogger(GithubSourceConnector.class);

  @Override
  protected GithubSourceConnectorConfig createConfig(Map<String, String> settings) {
    return new GithubSourceConnectorConfig(settings);
  }

  @Override
  public Class<? extends Task> taskClass() {
    return GithubSourceTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    List<String> repositories = connectorConfig().repositories();
    // Never more groups than repositories; with five repositories and maxTasks 2, groupPartitions
    // gives groups of three and two, which yields two task configs.
    int groups = Math.min(maxTasks, repositories.size());
    return ConnectorUtils.groupPartitions(repositories, groups).stream()
        .map(this::taskConfigsFor)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Copies the original settings and overwrites github.repositories with the group joined by
   * commas; an empty group yields null, which taskConfigs filters out.
   */
  protected Map<String, String> taskConfigsFor(List<String> repositories) {
    if (repositories == null || repositories.isEmpty()) {
      return null;
    }
    Map<String, String> taskConfig = connectorConfig().originalsStrings();
    String repositoryNamesAsString = String.join(",", repositories);
    taskConfig.put(GithubSourceConnectorConfig.GITHUB_REPOSITORIES_CONFIG, repositoryNamesAsString);
    log.debug("Generating task configuration for repositories: {}", repositoryNamesAsString);
    return taskConfig;
  }

  @Override
  public ConfigDef config() {
    return GithubSourceConnectorConfig.CONFIG_DEF;
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    return new GithubSourceConfigValidation(config(), connectorConfigs).validate();
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
