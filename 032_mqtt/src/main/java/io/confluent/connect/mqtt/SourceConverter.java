/*
 * Builds one SourceRecord per MQTT message. Source partition and offset are empty maps, so Connect
 * stores no read position for MQTT. The timestamp comes from the injected Time rather than the
 * system clock, so tests can fix it. The key is carried as a string schema and the payload bytes
 * are passed on unchanged.
 */
package io.confluent.connect.mqtt;

import io.confluent.connect.ak.util.Time;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.header.ConnectHeaders;
import org.apache.kafka.connect.source.SourceRecord;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Turns an MQTT message into a record for the configured Kafka topic: the key is the MQTT topic,
 * the value the payload. The message id and QoS go into headers, from which
 * {@link MqttSourceTask#commitRecord} acknowledges the message to the broker.
 */
class SourceConverter {
  /**
   * One shared immutable map serves as both the partition and the offset of every record.
   */
  private static final Map<String, ?> EMPTY = Collections.emptyMap();

  final MqttSourceConnectorConfig config;
  final Time time;

  SourceConverter(MqttSourceConnectorConfig config, Time time) {
    this.config = config;
    this.time = time;
  }

  public SourceRecord convert(String topic, MqttMessage message) {
    ConnectHeaders headers = new ConnectHeaders();
    headers.addInt("mqtt.message.id", message.getId());
    headers.addInt("mqtt.qos", message.getQos());
    headers.addBoolean("mqtt.retained", message.isRetained());
    headers.addBoolean("mqtt.duplicate", message.isDuplicate());

    return new SourceRecord(
        EMPTY,
        EMPTY,
        this.config.kafkaTopic,
        null,
        Schema.STRING_SCHEMA,
        topic,
        Schema.BYTES_SCHEMA,
        message.getPayload(),
        this.time.milliseconds(),
        headers
    );
  }
}
