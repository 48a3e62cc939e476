/*
 * Turns data into text with Connect's Values helper and encodes it as UTF-8, for keys and values
 * alike through the default formatKey.
 */
package io.confluent.connect.formatter.string;

import io.confluent.connect.formatter.api.Formatter;
import io.confluent.connect.formatter.api.FormatterConfig;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Values;
import org.apache.kafka.connect.errors.ConnectException;

/**
 * Writes the string form of the data (as Connect's Values gives it) in UTF-8; null stays null.
 */
public class StringFormatter implements Formatter {

  public static final String NAME = "string";

  /**
   * Kept only for config(); formatting reads no setting.
   */
  private final FormatterConfig config;

  public StringFormatter(FormatterConfig config) {
    this.config = config;
  }

  @Override
  public byte[] formatValue(String topic, Schema schema, Object value) throws ConnectException {
    if (value == null) {
      return null;
    }
    // For example, 42 with an INT32 schema becomes the text 42 and its two UTF-8 bytes.
    return Values.convertToString(schema, value).getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public FormatterConfig config() {
    return config;
  }
}
