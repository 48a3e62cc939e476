/*
 * Kafka Connect sink connector entry point for the Salesforce Bulk API. start parses the
 * configuration and registers or validates the license. taskConfigs then hands every task an
 * identical copy of the original settings, and the tasks run SalesforceBulkApiSinkTask. validate
 * works from a freshly built ConfigDef, independent of start.
 */
package io.confluent.connect.salesforce;

import io.confluent.connect.salesforce.validation.SalesforceBulkApiSinkValidation;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceBulkApiSinkConnector extends SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(SalesforceBulkApiSinkConnector.class);

    /**
     * Both fields stay null until start runs, and taskConfigs dereferences config.
     */
    SalesforceBulkApiSinkConnectorConfig config;

    ConnectLicenseManager licenseManager;

    @Override
    public String version() {
        return Version.forClass(getClass());
    }

    @Override
    public Class<? extends Task> taskClass() {
        return SalesforceBulkApiSinkTask.class;
    }

    @Override
    public void start(Map<String, String> map) {
        config = new SalesforceBulkApiSinkConnectorConfig(map);
        licenseManager = LicenseConfigUtil.createLicenseManager(config);
        doStart();
    }

    /**
     * Relies on licenseManager having been set by start before this runs.
     */
    void doStart() {
        licenseManager.registerOrValidateLicense();
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        log.info("Setting task configurations for {} workers.", maxTasks);
        final List<Map<String, String>> configs = new ArrayList<>(maxTasks);
        // No work is divided here. With maxTasks = 3, three equal maps are returned, and Kafka
        // Connect spreads the topic partitions across those tasks.
        for (int i = 0; i < maxTasks; ++i) {
            Map<String, String> taskConfig = config.originalsStrings();
            configs.add(taskConfig);
        }
        return configs;
    }

    @Override
    public void stop() {
        log.info("Stopping SalesforceBulkAPISinkConnector");
    }

    @Override
    public ConfigDef config() {
        return SalesforceBulkApiSinkConnectorConfig.config();
    }

    @Override
    public Config validate(Map<String, String> connectorConfigs) {
        // Uses a newly built ConfigDef and not the config field, so validation works before start
        // has been called.
        return new SalesforceBulkApiSinkValidation(
            config(),
            connectorConfigs).validate();
    }
}
