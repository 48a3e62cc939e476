/*
 * Checks connector settings by building the MQTT config and then trying a real connection to the
 * broker. performValidation parses the config first, and if parsing throws it stops without a
 * connection attempt. Otherwise it connects to the first server URI with a fresh client id and
 * in-memory persistence. Any failure is recorded against the server URI setting, and a client that
 * did connect is disconnected and closed.
 */
package io.confluent.connect.mqtt;

import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttConfigValidation extends ConfigValidation {

  private MqttConnectorConfig connectorConfig;

  private static final Logger log = LoggerFactory.getLogger(MqttConfigValidation.class);

  public MqttConfigValidation(ConfigDef configDef, Map<String, String> originalConfigs) {
    // No extra validators are passed; the connection test in performValidation is the only check
    // added here.
    super(configDef, originalConfigs, new ConfigValidation.ConfigValidator[0]);
  }

  @Override
  protected void setUpConfig() {
    this.connectorConfig = new MqttConnectorConfig(this.configDef, this.originals);
  }

  @Override
  protected void performValidation() {
    try {
      this.setUpConfig();
    } catch (ConfigException e) {
      // A parse failure leaves connectorConfig unset, so the connection test is skipped instead of
      // running on an unparsed config.
      return;
    }

    MqttClient client = null;
    try {
      String clientId = MqttClient.generateClientId();
      client = new MqttClient(
          connectorConfig.serverUri.get(0),
          clientId,
          new MemoryPersistence()
      );
      MqttConnectOptions options = connectorConfig.connectOptions();
      // Forced to a clean session so the throwaway client id leaves no persistent session on the
      // broker, whatever the configured flag says.
      options.setCleanSession(true);
      client.connect(options);
    } catch (MqttException e) {
      log.error("Validation error in mqtt connection", e);
      recordError(e.toString(), MqttConnectorConfig.SERVER_URI_CONFIG);
    } catch (ConfigException | IllegalArgumentException e) {
      recordError(e.getMessage(), MqttConnectorConfig.SERVER_URI_CONFIG);
    } catch (Exception e) {
      recordError(
          "Failed to validate mqtt broker connection",
          MqttConnectorConfig.SERVER_URI_CONFIG
      );
    }

    // Cleanup runs only after a successful connect; a failed connect reaches here with isConnected
    // false.
    if (client != null && client.isConnected()) {
      try {
        client.disconnect();
        client.close(true);
      } catch (MqttException e) {
        log.debug("Failed to close mqtt client during validation", e);
      }
    }
  }
}
