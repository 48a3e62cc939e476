/*
 * Registers the string format, whose config is built from an empty key set.
 */
package io.confluent.connect.formatter.string;

import io.confluent.connect.formatter.api.Formatter;
import io.confluent.connect.formatter.api.FormatterConfig;
import io.confluent.connect.formatter.api.FormatterProvider;
import io.confluent.connect.utils.ConfigKeys;

import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;

/**
 * The "string" format, the default of the JMS sinks' message format; it has no settings.
 */
public class StringFormatterProvider implements FormatterProvider {

  @Override
  public String name() {
    return StringFormatter.NAME;
  }

  @Override
  public Class<StringFormatter> formatterClass() {
    return StringFormatter.class;
  }

  @Override
  public ConfigKeys configs() {
    // Returns a new, empty key set on each call, since the format defines no keys.
    return new ConfigKeys();
  }

  @Override
  public Formatter create(Map<String, ?> properties) throws ConnectException, ConfigException {
    // With an empty definition nothing is parsed or rejected: any properties passed in are simply
    // kept as the config's originals.
    return new StringFormatter(new FormatterConfig(configs().toConfigDef(), properties));
  }
}
