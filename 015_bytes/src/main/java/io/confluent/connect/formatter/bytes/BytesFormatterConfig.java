package io.confluent.connect.formatter.bytes;

import io.confluent.connect.formatter.api.FormatterConfig;
import io.confluent.connect.utils.ConfigKeys;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

/**
 * Bytes formatter settings: the formatter passes bytes through and has no keys of its own.
 */
public class BytesFormatterConfig extends FormatterConfig {

  /**
   * Built once when the class loads; config() always returns this same instance.
   */
  private static final ConfigDef CONFIG_DEF = configKeys().toConfigDef();

  public static ConfigDef config() {
    return CONFIG_DEF;
  }

  public static ConfigKeys configKeys() {
    return new ConfigKeys();
  }

  public BytesFormatterConfig(Map<?, ?> originals) {
    super(config(), originals);
  }
}
