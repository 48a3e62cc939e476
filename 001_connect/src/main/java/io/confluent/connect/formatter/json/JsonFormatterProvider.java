/*
 * Registers the json format: the name comes from JsonFormatter.NAME and the settings from
 * JsonFormatterConfig. create parses the properties into a config before building the formatter,
 * so a bad setting fails in create rather than later when formatting.
 */
package io.confluent.connect.formatter.json;

import io.confluent.connect.formatter.api.Formatter;
import io.confluent.connect.formatter.api.FormatterProvider;
import io.confluent.connect.utils.ConfigKeys;

import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;

public class JsonFormatterProvider implements FormatterProvider {

  @Override
  public String name() {
    return JsonFormatter.NAME;
  }

  @Override
  public Class<JsonFormatter> formatterClass() {
    return JsonFormatter.class;
  }

  @Override
  public ConfigKeys configs() {
    return JsonFormatterConfig.configKeys();
  }

  @Override
  public Formatter create(Map<String, ?> properties) throws ConnectException, ConfigException {
    return new JsonFormatter(new JsonFormatterConfig(properties));
  }
}
