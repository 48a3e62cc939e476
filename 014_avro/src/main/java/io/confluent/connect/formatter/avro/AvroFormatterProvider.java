/*
 * Plugs the Avro formatter into formatter lookup under the name avro, exposing its class and
 * config keys.
 */
package io.confluent.connect.formatter.avro;

import io.confluent.connect.formatter.api.Formatter;
import io.confluent.connect.formatter.api.FormatterProvider;
import io.confluent.connect.utils.ConfigKeys;

import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;

public class AvroFormatterProvider implements FormatterProvider {

  @Override
  public String name() {
    return AvroFormatter.NAME;
  }

  @Override
  public Class<AvroFormatter> formatterClass() {
    return AvroFormatter.class;
  }

  @Override
  public ConfigKeys configs() {
    return AvroFormatterConfig.configKeys();
  }

  @Override
  public Formatter create(Map<String, ?> properties) throws ConnectException, ConfigException {
    // Parsing the properties here means invalid settings fail before any serializer or converter
    // is built.
    AvroFormatterConfig config = new AvroFormatterConfig(properties);
    return new AvroFormatter(config);
  }
}
