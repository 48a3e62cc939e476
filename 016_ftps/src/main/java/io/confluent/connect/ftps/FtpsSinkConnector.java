/*
 * Runs the FTPS sink connector lifecycle in Kafka Connect. start parses the properties into
 * FtpsSinkConnectorConfig, builds a license manager from that config and calls doStart. doStart
 * keeps the raw properties and registers or validates the license. taskConfigs then gives every
 * task the same read-only copy of those properties, so doStart must have run first. Validation
 * defers to FtpsSinkConfigValidation against the shared CONFIG definition, and each task runs as
 * FtpsSinkTask.
 */
package io.confluent.connect.ftps;

import io.confluent.connect.ftps.sink.FtpsSinkTask;
import io.confluent.connect.ftps.sink.validation.FtpsSinkConfigValidation;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpsSinkConnector extends SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(FtpsSinkConnector.class);
    private ConnectLicenseManager licenseManager;
    private Map<String, String> configProperties;

    /**
     * Lets a caller supply the license manager and then call doStart directly, since start would
     * replace it with one built from the config.
     */
    public FtpsSinkConnector(ConnectLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public FtpsSinkConnector() {
    }

    @Override
    public void start(Map<String, String> map) {
        log.info("Starting FTPS Sink connector");
        FtpsSinkConnectorConfig connectorConfig = new FtpsSinkConnectorConfig(map);
        licenseManager = LicenseConfigUtil.createLicenseManager(connectorConfig);
        doStart(map);
    }

    public void doStart(Map<String, String> map) {
        this.configProperties = map;
        licenseManager.registerOrValidateLicense();
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        List<Map<String, String>> taskConfigs = new ArrayList<>(maxTasks);
        // One copy is shared by all tasks and wrapped read-only so no task can alter it; maxTasks
        // 3 yields three references to the same map, and maxTasks 0 yields an empty list.
        Map<String, String> taskConfig = Collections.unmodifiableMap(new HashMap<>(configProperties));
        for (int i = 0; i < maxTasks; i++) {
            taskConfigs.add(taskConfig);
        }
        return taskConfigs;
    }

    @Override
    public Config validate(Map<String, String> connectorConfigs) {
        return new FtpsSinkConfigValidation(config(), connectorConfigs).validate();
    }

    @Override
    public void stop() {
        log.info("Shutting down Ftps sink connector");
    }

    @Override
    public ConfigDef config() {
        return FtpsSinkConnectorConfig.CONFIG;
    }

    @Override
    public Class<? extends Task> taskClass() {
        return FtpsSinkTask.class;
    }

    @Override
    public String version() {
        return Version.forClass(getClass());
    }

}
