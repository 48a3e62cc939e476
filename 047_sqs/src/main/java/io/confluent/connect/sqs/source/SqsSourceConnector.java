/*
 * Kafka Connect entry point for the SQS source. start parses the configs and registers or
 * validates the license. Every task runs SqsSourceTask with identical configs copied from the
 * connector's original strings, and validate runs live checks against SQS through
 * SqsSourceConfigValidation.
 */
package io.confluent.connect.sqs.source;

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

public class SqsSourceConnector extends SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(SqsSourceConnector.class);

    SqsSourceConnectorConfig config;
    ConnectLicenseManager licenseManager;

    @Override
    public String version() {
        return Version.forClass(getClass());
    }

    @Override
    public void start(Map<String, String> props) {
        // config and licenseManager are set here. taskConfigs reads config and doStart reads
        // licenseManager, so both depend on start having run.
        config = new SqsSourceConnectorConfig(props);
        licenseManager = LicenseConfigUtil.createLicenseManager(config);
        doStart();
    }

    void doStart() {
        log.info("Starting AWS SQS Source Connector");
        licenseManager.registerOrValidateLicense();
    }

    @Override
    public Class<? extends Task> taskClass() {
        return SqsSourceTask.class;
    }

    /**
     * Returns exactly maxTasks entries, all the same map instance built from the original strings.
     * For example, maxTasks 3 gives three references to one map, and 0 gives an empty list.
     */
    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        List<Map<String, String>> configs = new ArrayList<>();
        // Create tasks with the same configuration
        Map<String, String> taskProps = new HashMap<>(config.originalsStrings());
        for (int i = 0; i < maxTasks; i++) {
            configs.add(taskProps);
        }
        return configs;
    }

    @Override
    public void stop() {
        log.info("Stopping AWS SQS Source Connector");
    }

    @Override
    public ConfigDef config() {
        return SqsSourceConnectorConfig.CONFIG;
    }

    @Override
    public Config validate(Map<String, String> connectorConfigs) {
        // Uses a fresh validation with no injected client, so it creates and closes its own SQS
        // client and does not need start to have run.
        return new SqsSourceConfigValidation(config(), connectorConfigs).validate();
    }
}
