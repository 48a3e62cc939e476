/*
 * Registers the bytes formatter under the name "bytes" and builds it on request: create parses the
 * supplied properties into a BytesFormatterConfig and wraps that config in a new BytesFormatter,
 * while configs exposes the same keys that config class defines.
 */
package io.confluent.connect.formatter.bytes;

import io.confluent.connect.formatter.api.Formatter;
import io.confluent.connect.formatter.api.FormatterProvider;
import io.confluent.connect.utils.ConfigKeys;

import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;

public class BytesFormatterProvider implements FormatterProvider {

  @Override
  public String name() {
    return BytesFormatter.NAME;
  }

  @Override
  public Class<BytesFormatter> formatterClass() {
    return BytesFormatter.class;
  }

  @Override
  public ConfigKeys configs() {
    return BytesFormatterConfig.configKeys();
  }

  @Override
  public Formatter create(
      Map<String, ?> properties
  ) throws ConnectException, ConfigException {
    // If the config constructor throws, creation stops here before any formatter exists.
    BytesFormatterConfig config = new BytesFormatterConfig(properties);
    return new BytesFormatter(config);
  }
}
