/*
 * Runs the FTPS source connector lifecycle in Kafka Connect. start parses the properties into
 * FtpsSourceConnectorConfig, builds a license manager from it and calls doStart, which keeps the
 * raw properties and registers or validates the license. taskConfigs then copies those properties
 * for each task and numbers the copies, so doStart must have run first. Validation defers to
 * FtpsSourceConfigValidation against FtpsSourceConnectorConfig.CONFIG, and tasks run as
 * FtpsSourceTask.
 */
package io.confluent.connect.ftps;

import io.confluent.connect.ftps.source.FtpsSourceTask;
import io.confluent.connect.ftps.source.validation.FtpsSourceConfigValidation;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpsSourceConnector extends SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(FtpsSourceConnector.class);
    private ConnectLicenseManager licenseManager;
    private Map<String, String> configProperties;

    public FtpsSourceConnector() {

    }

    /**
     * For callers that inject a license manager and call doStart themselves, since start would
     * replace it.
     */
    public FtpsSourceConnector(ConnectLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public String version() {
        return Version.forClass(getClass());
    }

    @Override
    public Class<? extends Task> taskClass() {
        return FtpsSourceTask.class;
    }

    @Override
    public void start(Map<String, String> map) {
        log.info("Starting FTPS Source Connector");
        FtpsSourceConnectorConfig connectorConfig = new FtpsSourceConnectorConfig(map);
        licenseManager = LicenseConfigUtil.createLicenseManager(connectorConfig);
        doStart(map);
    }

    public void doStart(Map<String, String> map) {
        this.configProperties = map;
        licenseManager.registerOrValidateLicense();
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        final List<Map<String, String>> configs = new ArrayList<>();
        for (int i = 0; i < maxTasks; i++) {
            // Each task gets its own mutable copy because the values added below differ per task;
            // if doStart never ran, the null configProperties makes this copy throw
            // NullPointerException.
            final Map<String, String> taskProps = new HashMap<>(this.configProperties);
            // For maxTasks 2 the copies get task.id 0 and 1, both with tasks.max 2, overriding any
            // such keys already in the connector properties.
            taskProps.put("task.id", Integer.toString(i));
            taskProps.put("tasks.max", Integer.toString(maxTasks));
            configs.add(taskProps);
        }
        return configs;
    }

    @Override
    public Config validate(Map<String, String> connectorConfigs) {
        return new FtpsSourceConfigValidation(config(), connectorConfigs).validate();
    }

    /**
     * Nothing is released here.
     */
    @Override
    public void stop() {
    }

    @Override
    public ConfigDef config() {
        return FtpsSourceConnectorConfig.CONFIG;
    }

}
