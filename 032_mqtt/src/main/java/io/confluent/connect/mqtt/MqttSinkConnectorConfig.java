/*
 * Sink-side MQTT configuration that adds QoS, retained flag and publish timeout to the shared
 * connection settings, in a separate Write group. The constructor always validates against this
 * extended definition. The three fields read their parsed values once the super constructor has
 * finished.
 */
package io.confluent.connect.mqtt;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

@SuppressWarnings("WeakerAccess")
public class MqttSinkConnectorConfig extends MqttConnectorConfig {

  public static final String QOS_CONFIG = "mqtt.qos";
  static final String QOS_DOC = "The QOS level to write messages to the MQTT broker with.";

  public static final String RETAINED_CONFIG = "mqtt.retained.enabled";
  static final String RETAINED_DOC = "Flag to determine if the messages should be retained.";

  public static final String PUBLISH_TIMEOUT = "mqtt.publish.timeout.ms";
  public static final String PUBLISH_TIMEOUT_DOC =
      "Max allowed time for a publish operation to complete. A value or 0 or -1 will wait until "
      + "the publish finishes and not timeout.";
  public static final Integer PUBLISH_TIMEOUT_DEFAULT = 30000;

  /**
   * Field initializers run right after the super constructor parses the originals, so these reads
   * see validated values.
   */
  public final int qos = getInt(QOS_CONFIG);
  public final boolean retained = getBoolean(RETAINED_CONFIG);

  /**
   * At least -1 by the range below; the doc text gives 0 and -1 the meaning of no timeout.
   */
  public final Integer publishTimeoutMs = getInt(PUBLISH_TIMEOUT);

  public MqttSinkConnectorConfig(Map<?, ?> originals) {
    super(config(), originals);
  }

  public static final String GROUP_WRITE = "Write";

  @SuppressWarnings("unchecked")
  public static ConfigDef config() {
    int orderInGroup = 0;
    // Ordering restarts at 0 because these keys sit in their own group. QoS is limited to 0
    // through 2, the three MQTT QoS levels.
    return MqttConnectorConfig
        .config()
        .define(
            QOS_CONFIG,
            ConfigDef.Type.INT,
            0,
            ConfigDef.Range.between(0, 2),
            ConfigDef.Importance.MEDIUM,
            QOS_DOC,
            GROUP_WRITE,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "QOS Level"
        ).define(
            RETAINED_CONFIG,
            ConfigDef.Type.BOOLEAN,
            true,
            ConfigDef.Importance.MEDIUM,
            RETAINED_DOC,
            GROUP_WRITE,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "Retained?"
        ).define(
            PUBLISH_TIMEOUT,
            ConfigDef.Type.INT,
            PUBLISH_TIMEOUT_DEFAULT,
            ConfigDef.Range.atLeast(-1),
            ConfigDef.Importance.LOW,
            PUBLISH_TIMEOUT_DOC,
            GROUP_WRITE,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "Publish timeout"
        );
  }

  /**
   * Prints the full definition, shared connection keys and sink keys alike, as reStructuredText.
   */
  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }
}
