/*
 * Creates the connector's config from the raw settings, names HttpSourceTask as the task to run
 * and builds the per-task configurations. When no entity names are configured, one task receives
 * the original settings unchanged; otherwise splitting is left to the inherited connector logic.
 * Validation checks the submitted settings against the definition returned by config().
 */
package io.confluent.connect.http;

import io.confluent.connect.http.config.HttpSourceConfigValidation;
import io.confluent.connect.http.config.HttpSourceConnectorConfig;
import io.confluent.connect.operations.rest.RestServiceSourceConnector;
import io.confluent.connect.utils.Version;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpSourceConnector extends RestServiceSourceConnector<HttpSourceConnectorConfig> {

    private static final Logger log = LoggerFactory.getLogger(HttpSourceConnector.class);

    @Override
    protected HttpSourceConnectorConfig createConfig(Map<String, String> settings) {
        return new HttpSourceConnectorConfig(settings);
    }

    @Override
    public Class<? extends Task> taskClass() {
        return HttpSourceTask.class;
    }


    @Override
    public ConfigDef config() {
        return HttpSourceConnectorConfig.config().toConfigDef();
    }

    /**
     * Get configurations for a list of tasks. Without configured entity names a single task
     * receives the connector's original configuration.
     *
     * @param maxTasks maximum number of tasks to allow
     * @return list of task configurations
     */
    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        // With no entities there is nothing to spread across tasks, so maxTasks is ignored:
        // maxTasks 4 still yields a list holding exactly one configuration.
        if (connectorConfig().entityNames().isEmpty()) {
            return Collections.singletonList(connectorConfig().originalsStrings());
        } else {
            return super.taskConfigs(maxTasks);
        }
    }

    @Override
    public String version() {
        return Version.forClass(getClass());
    }

    @Override
    public Config validate(Map<String, String> connectorConfigs) {
        // The definition passed here comes from config(), so validation and the advertised
        // ConfigDef share one source.
        return new HttpSourceConfigValidation(config(), connectorConfigs).validate();
    }

}
