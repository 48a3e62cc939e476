/*
 * Builds the JSON source connector configuration by appending connector-specific entries to the
 * shared SFTP source definition, and supplies a validator for charset names.
 */
package io.confluent.connect.sftp.source;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.nio.charset.Charset;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

/**
 * SftpJsonSourceConnectorConfig has fields required to configure the
 * Sftp Json Source Connector.
 */

public class SftpJsonSourceConnectorConfig extends SftpSourceConnectorConfig {
  public SftpJsonSourceConnectorConfig(boolean isTask, Map<String, ?> settings) {
    // conf() is passed rather than config(), so the appended connector-specific entries are part
    // of the definition parsed here.
    super(isTask, conf(), settings);
  }

  public static ConfigDef config() {
    return SftpSourceConnectorConfig.config();
  }

  final static ConfigDef conf() {
    return appendConnectorSpecificConfigDef(config());
  }

  static class CharsetValidator implements ConfigDef.Validator {
    static CharsetValidator of() {
      return new SftpJsonSourceConnectorConfig.CharsetValidator();
    }

    @Override
    public void ensureValid(String key, Object value) {
      try {
        // A non-String value, null included, fails checkState with IllegalStateException, which
        // the catch below does not handle; only an invalid or unsupported charset name becomes a
        // ConfigException.
        Preconditions.checkState(value instanceof String);
        String charsetName = (String) value;
        Charset.forName(charsetName);
      } catch (IllegalArgumentException ex) {
        throw new ConfigException(String.format("Charset '%s' is invalid for %s", value, key), ex);
      }
    }

    @Override
    public String toString() {
      // Lists every charset name the JVM supports, comma separated, as the validator's description
      // of allowed values.
      return Joiner.on(",").join(Charset.availableCharsets().keySet());
    }
  }

  public static void main(String[] args) {
    // Prints the base definition returned by config() as reStructuredText.
    System.out.println(config().toEnrichedRst());
  }

}
