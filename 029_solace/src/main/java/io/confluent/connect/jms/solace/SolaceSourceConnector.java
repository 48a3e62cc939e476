/*
 * Kafka Connect source connector that fits the generic JMS base connector to Solace. It supplies
 * the standard JMS source config and names SolaceSourceTask as its task type.
 */
package io.confluent.connect.jms.solace;

import io.confluent.connect.jms.JmsSourceConnectorConfig;
import io.confluent.connect.jms.core.source.BaseJmsSourceConnector;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;

public class SolaceSourceConnector extends BaseJmsSourceConnector<JmsSourceConnectorConfig> {

    @Override
    public String version() {
        return "unknown";
    }

    /**
     * Static, so the config definition can be built without an instance; config() returns the same
     * definition.
     */
    public static ConfigDef newConfigDef() {
        return JmsSourceConnectorConfig.newConfigDef();
    }

    @Override
    protected JmsSourceConnectorConfig config(Map<String, String> settings) {
        return new JmsSourceConnectorConfig(settings);
    }

    @Override
    public ConfigDef config() {
        return newConfigDef();
    }

    @Override
    public Class<? extends Task> taskClass() {
        return SolaceSourceTask.class;
    }

    @Override
    public void stop() {
        super.stop();
        // Runs the base shutdown first, then stops the shared metrics schedule and logs a final
        // snapshot for the whole process.
        SolaceMetrics.INSTANCE.stopAndReport();
    }
}
