/*
 * Turns a sink record value into an MqttMessage. When a schema is present, its type decides how
 * the payload is made: BYTES is used as is, STRING is encoded as UTF-8, and any other type throws.
 * Without a schema, the runtime class of the value decides the same way. Every message gets the
 * configured QoS and retained flag.
 */
package io.confluent.connect.mqtt;

import com.google.common.base.Charsets;

import org.apache.kafka.connect.data.Schema;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class SinkConverter {
  final MqttSinkConnectorConfig config;

  SinkConverter(MqttSinkConnectorConfig config) {
    this.config = config;
  }

  public MqttMessage convert(Schema schema, Object value) {
    byte[] payload;

    if (null != schema) {
      if (Schema.Type.BYTES == schema.type()) {
        payload = (byte[]) value;
      } else if (Schema.Type.STRING == schema.type()) {
        payload = ((String) value).getBytes(Charsets.UTF_8);
      } else {
        throw new UnsupportedOperationException(String.format("%s is not a supported type.", schema.type()));
      }
    } else if (value instanceof byte[]) {
      payload = (byte[]) value;
    } else if (value instanceof String) {
      payload = ((String) value).getBytes(Charsets.UTF_8);
    } else {
      throw new UnsupportedOperationException(
        String.format("%s is not a supported type.", value.getClass().getName())
      );
    }

    MqttMessage message = new MqttMessage();
    message.setPayload(payload);
    // Every message gets the same configured QoS and retained flag, whatever the record.
    message.setQos(this.config.qos);
    message.setRetained(this.config.retained);

    return message;
  }
}
