/*
 * Defines no keys itself; each formatter passes its own ConfigDef, and AbstractConfig parses the
 * originals against it.
 */
package io.confluent.connect.formatter.api;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * Base of the formatters' settings.
 */
public class FormatterConfig extends AbstractConfig {

  public FormatterConfig(ConfigDef definition, Map<?, ?> originals) {
    super(definition, originals);
  }
}
