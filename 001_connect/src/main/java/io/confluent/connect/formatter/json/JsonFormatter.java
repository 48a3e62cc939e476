/*
 * Configures one JsonConverter at construction as a value converter, and sends keys (through the
 * default formatKey) and values through it alike.
 */
package io.confluent.connect.formatter.json;

import io.confluent.connect.formatter.api.Formatter;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.json.JsonConverter;

/**
 * Writes Connect data as UTF-8 JSON through Kafka's JsonConverter; null stays null.
 */
public class JsonFormatter implements Formatter {

  public static final String NAME = "json";

  private final JsonFormatterConfig config;
  /**
   * Each formatter owns its converter, which is configured once in the constructor.
   */
  private final JsonConverter converter = new JsonConverter();

  public JsonFormatter(JsonFormatterConfig config) {
    this.config = config;
    // The parsed values (with this formatter's defaults) win over the raw originals.
    Map<String, Object> converterProps = new HashMap<>(config.originals());
    // Even with no settings given, values() holds schemas-enable as false, so the converter's own
    // default of true is overridden.
    converterProps.putAll(config.values());
    // false marks this as a value converter.
    converter.configure(converterProps, false);
  }

  @Override
  public byte[] formatValue(String topic, Schema schema, Object value) throws ConnectException {
    return converter.fromConnectData(topic, schema, value);
  }

  @Override
  public JsonFormatterConfig config() {
    return config;
  }
}
