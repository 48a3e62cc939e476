/*
 * Splits the configured MQTT topic list across source tasks and validates the license before any
 * tasks run. start parses the settings, creates the license manager and then calls doStart to
 * register or validate the license. taskConfigs gives each task a copy of the original settings
 * with its own topic subset and a sequential task id. Validation and the config definition are
 * delegated to the source config classes.
 */
package io.confluent.connect.mqtt;

import com.google.common.base.Joiner;

import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.util.ConnectorUtils;

public class MqttSourceConnector extends SourceConnector {
    Map<String, String> settings;
    MqttSourceConnectorConfig config;
    ConnectLicenseManager licenseManager;

    @Override
    public String version() {
        return Version.forClass(this.getClass());
    }

    @Override
    public void start(Map<String, String> settings) {
        this.config = new MqttSourceConnectorConfig(settings);
        this.settings = settings;

        this.licenseManager = LicenseConfigUtil.createLicenseManager(this.config);
        doStart();
    }

    void doStart() {
        this.licenseManager.registerOrValidateLicense();
    }

    @Override
    public Class<? extends Task> taskClass() {
        return MqttSourceTask.class;
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        List<Map<String, String>> result = new ArrayList<>();
        int taskId = 0;

        // groupPartitions splits the topic list into at most maxTasks contiguous groups. For
        // example, topics a,b,c,d,e with maxTasks 2 give [a,b,c] and [d,e].
        for (List<String> mqttTopics : ConnectorUtils.groupPartitions(this.config.mqttTopics, maxTasks)) {
            // With fewer topics than maxTasks some groups are empty and are dropped. Because
            // taskId only advances for kept groups, the ids stay dense, for example 0 and 1 for
            // two topics with maxTasks 3.
            if (mqttTopics.isEmpty()) {
                continue;
            }

            // A fresh copy per task, so overriding the topics and the task id does not change the
            // shared settings map.
            Map<String, String> settings = new LinkedHashMap<>(this.settings);
            settings.put(MqttSourceConnectorConfig.MQTT_TOPICS_CONFIG, Joiner.on(',').join(mqttTopics));
            // The task uses this id in its MQTT client id when clean sessions are off, so each
            // task gets a distinct id.
            settings.put(MqttSourceTask.TASK_ID_CONFIG, Integer.toString(taskId++));
            result.add(settings);
        }
        return result;
    }

    @Override
    public void stop() {

    }

    @Override
    public ConfigDef config() {
        return MqttSourceConnectorConfig.config();
    }

    @Override
    public Config validate(Map<String, String> connectorConfigs) {
        MqttConfigValidation validation = new MqttConfigValidation(MqttSourceConnectorConfig.config(), connectorConfigs);
        return validation.validate();
    }
}
