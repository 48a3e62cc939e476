/*
 * Defines and parses the MQTT source settings on top of the shared MQTT connector settings. The
 * static config() appends seven source-specific keys to MqttConnectorConfig.config(), giving each
 * a type, default, valid range, importance and display position in the "MQTT Source" group. The
 * constructor validates the supplied map against that definition through the superclass and copies
 * every value into a public final field, so all readers see parsed, range-checked values. main
 * prints the combined definition as reStructuredText documentation.
 */
package io.confluent.connect.mqtt;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class MqttSourceConnectorConfig extends MqttConnectorConfig {
    /**
     * Names the Kafka topic that source records are written to. It defaults to "mqtt".
     */
    public static final String KAFKA_TOPIC_CONFIG = "kafka.topic";
    static final String KAFKA_TOPIC_DOC = "The Kafka topic to write the data to.";

    /**
     * A comma-separated list with no default, so it is required. The connector splits it across
     * tasks.
     */
    public static final String MQTT_TOPICS_CONFIG = "mqtt.topics";
    static final String MQTT_TOPICS_DOC = "The MQTT topics to subscribe to.";
    /**
     * The subscription QoS. It must be 0, 1 or 2 and defaults to 0.
     */
    public static final String QOS_CONFIG = "mqtt.qos";
    static final String QOS_DOC = "The MQTT QOS level to subscribe with.";

    /**
     * Maximum number of records buffered between MQTT arrival and Kafka polling. It must be 10000
     * to 100000 and defaults to 50000.
     */
    public static final String RECORDS_BUFFER_QUEUE_SIZE_CONFIG = "records.buffer.queue.size";
    public static final int RECORDS_BUFFER_QUEUE_SIZE_DEFAULT = 50_000;
    static final String RECORDS_BUFFER_QUEUE_SIZE_DOC = "The capacity of the buffer queue that stores the data before sending" +
                                                        " it to the Kafka Topic.";
    /**
     * The largest number of records handed to one poll. The allowed range is 100 to 4096, so the
     * default is also the maximum.
     */
    public static final String RECORDS_BUFFER_QUEUE_BATCH_SIZE_CONFIG = "records.buffer.queue.max.batch.size";
    public static final int RECORDS_BUFFER_QUEUE_BATCH_SIZE_DEFAULT = 4096;
    static final String RECORDS_BUFFER_QUEUE_BATCH_SIZE_DOC = "The maximum size of the batch to send to Kafka topic in a" +
                                                              " single request.";
    /**
     * Milliseconds a poll waits on an empty buffer before returning. It must be 10 to 10000 and
     * defaults to 100.
     */
    public static final String RECORDS_BUFFER_QUEUE_EMPTY_TIMEOUT_CONFIG = "records.buffer.queue.empty.timeout";
    public static final int RECORDS_BUFFER_QUEUE_EMPTY_TIMEOUT_DEFAULT = 100;
    static final String RECORDS_BUFFER_QUEUE_EMPTY_TIMEOUT_DOC = "Timeout to wait on an empty buffer queue for extracting records.";
    /**
     * Milliseconds an insert waits when the buffer is full. It must be 30000 to 300000 and
     * defaults to 60000.
     */
    public static final String RECORDS_BUFFER_QUEUE_FULL_TIMEOUT_CONFIG = "records.buffer.queue.full.timeout";
    public static final int RECORDS_BUFFER_QUEUE_FULL_TIMEOUT_DEFAULT = 60_000;
    static final String RECORDS_BUFFER_QUEUE_FULL_TIMEOUT_DOC = "Timeout to wait on a full buffer queue for inserting new records.";
    public final String kafkaTopic;
    public final List<String> mqttTopics;
    public final int mqttQos;
    public final int bufferQueueSize;
    public final int bufferQueueMaxBatchSize;
    public final int bufferQueueEmptyTimeout;
    public final int bufferQueueFullTimeout;

    public static final String GROUP_READ = "MQTT Source";

    /**
     * Passing config() to the superclass means parsing, defaults and range checks happen there, so
     * each getter below returns an already validated value.
     */
    public MqttSourceConnectorConfig(Map<?, ?> originals) {
        super(config(), originals);
        this.kafkaTopic = getString(KAFKA_TOPIC_CONFIG);
        this.mqttTopics = getList(MQTT_TOPICS_CONFIG);
        this.mqttQos = getInt(QOS_CONFIG);
        this.bufferQueueSize = getInt(RECORDS_BUFFER_QUEUE_SIZE_CONFIG);
        this.bufferQueueMaxBatchSize = getInt(RECORDS_BUFFER_QUEUE_BATCH_SIZE_CONFIG);
        this.bufferQueueEmptyTimeout = getInt(RECORDS_BUFFER_QUEUE_EMPTY_TIMEOUT_CONFIG);
        this.bufferQueueFullTimeout = getInt(RECORDS_BUFFER_QUEUE_FULL_TIMEOUT_CONFIG);
    }

    public static ConfigDef config() {

        // The post-increments number the seven keys 0 through 6 in the order they are defined,
        // which sets their display order in the group.
        int orderInGroup = 0;
        // Starts from the shared definition, so the result contains both the shared MQTT settings
        // and these source settings.
        return MqttConnectorConfig.config()
                .define(
                        KAFKA_TOPIC_CONFIG,
                        ConfigDef.Type.STRING,
                        "mqtt",
                        ConfigDef.Importance.MEDIUM,
                        KAFKA_TOPIC_DOC,
                        GROUP_READ,
                        orderInGroup++,
                        ConfigDef.Width.NONE,
                        "Kafka Topic"
                ).define(
                        MQTT_TOPICS_CONFIG,
                        ConfigDef.Type.LIST,
                        ConfigDef.Importance.HIGH,
                        MQTT_TOPICS_DOC,
                        GROUP_READ,
                        orderInGroup++,
                        ConfigDef.Width.NONE,
                        "MQTT Topics"
                ).define(
                        QOS_CONFIG,
                        ConfigDef.Type.INT,
                        0,
                        ConfigDef.Range.between(0, 2),
                        ConfigDef.Importance.LOW,
                        QOS_DOC,
                        GROUP_READ,
                        orderInGroup++,
                        ConfigDef.Width.NONE,
                        "QOS"
                ).define(
                        RECORDS_BUFFER_QUEUE_SIZE_CONFIG,
                        ConfigDef.Type.INT,
                        RECORDS_BUFFER_QUEUE_SIZE_DEFAULT,
                        ConfigDef.Range.between(10000, 100000),
                        ConfigDef.Importance.LOW,
                        RECORDS_BUFFER_QUEUE_SIZE_DOC,
                        GROUP_READ,
                        orderInGroup++,
                        ConfigDef.Width.NONE,
                        "Records Buffer Queue Size"
                ).define(
                        RECORDS_BUFFER_QUEUE_BATCH_SIZE_CONFIG,
                        ConfigDef.Type.INT,
                        RECORDS_BUFFER_QUEUE_BATCH_SIZE_DEFAULT,
                        ConfigDef.Range.between(100, RECORDS_BUFFER_QUEUE_BATCH_SIZE_DEFAULT),
                        ConfigDef.Importance.LOW,
                        RECORDS_BUFFER_QUEUE_BATCH_SIZE_DOC,
                        GROUP_READ,
                        orderInGroup++,
                        ConfigDef.Width.NONE,
                        "Records Buffer Queue Maximum Batch Size"
                ).define(
                        RECORDS_BUFFER_QUEUE_EMPTY_TIMEOUT_CONFIG,
                        ConfigDef.Type.INT,
                        RECORDS_BUFFER_QUEUE_EMPTY_TIMEOUT_DEFAULT,
                        ConfigDef.Range.between(10, 10000),
                        ConfigDef.Importance.LOW,
                        RECORDS_BUFFER_QUEUE_EMPTY_TIMEOUT_DOC,
                        GROUP_READ,
                        orderInGroup++,
                        ConfigDef.Width.NONE,
                        "Records Buffer Queue Empty Timeout (Milliseconds)"
                ).define(
                        RECORDS_BUFFER_QUEUE_FULL_TIMEOUT_CONFIG,
                        ConfigDef.Type.INT,
                        RECORDS_BUFFER_QUEUE_FULL_TIMEOUT_DEFAULT,
                        ConfigDef.Range.between(30000, 300000),
                        ConfigDef.Importance.LOW,
                        RECORDS_BUFFER_QUEUE_FULL_TIMEOUT_DOC,
                        GROUP_READ,
                        orderInGroup++,
                        ConfigDef.Width.NONE,
                        "Records Buffer Queue Full Timeout (Milliseconds)"
                );
    }

    /**
     * Prints the full definition, shared keys included, as reStructuredText.
     */
    public static void main(String[] args) {
        System.out.println(config().toEnrichedRst());
    }
}
