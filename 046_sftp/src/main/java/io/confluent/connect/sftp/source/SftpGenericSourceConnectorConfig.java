/*
 * Defines the configuration for a source connector that chooses its file parser by name. Mode
 * lists the parser formats and provides a case-insensitive validator, a recommender, and a lookup
 * that falls back to JSON. config() builds one ConfigDef by starting from the common SFTP settings
 * and appending, in order, the parser-format key, the general source and schema settings, and each
 * format's own settings.
 */
package io.confluent.connect.sftp.source;

import com.github.jcustenborder.kafka.connect.utils.config.ConfigKeyBuilder;

import io.confluent.connect.ak.util.Utils;
import io.confluent.connect.sftp.common.SftpCommonConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

public class SftpGenericSourceConnectorConfig extends SftpCommonConfig {

  public static final String INPUT_FILE_PARSER_CONFIG = "input.file.parser.format";

  public static final String INPUT_FILE_PARSER_DISPLAY = "Input file parser format";

  public static final String INPUT_FILE_PARSER_DOC = "Parser that should be used to parse fetched files from sftp directory.";

  public enum Mode {
    BINARY,
    CSV,
    SCHEMALESS_JSON,
    JSON;

    public static final ConfigDef.Validator VALIDATOR = ConfigDef.LambdaValidator.with(
      (String name, Object value) -> {
        try {
          if (Arrays.stream(Mode.values()).anyMatch(m -> m.name().equalsIgnoreCase((String) value))) {
            return;
          }
        } catch (Exception e) {
        }
        throw new ConfigException(name, value, "Valid options are: " + Mode.stringValue());
      },
      () -> "[" + Mode.stringValue() + "]"
    );

    public static final ConfigDef.Recommender RECOMMENDER = new ConfigDef.Recommender() {
      @Override
      public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
        // Recommends the enum constants themselves and is visible for every configuration.
        return Arrays.<Object>asList(Mode.values());
      }

      @Override
      public boolean visible(String name, Map<String, Object> parsedConfig) {
        return true;
      }
    };

    public static String stringValue() {
      return Utils.join(Mode.values(), ", ");
    }

    /**
     * Never throws: an unknown or null name, such as "xml", resolves to JSON.
     */
    public static Mode of(String value) {
      return Arrays.stream(values())
        .filter(m -> m.name().equalsIgnoreCase(value))
        .findFirst()
        .orElse(JSON);
    }
  }

  public static final String INPUT_FILE_PARSER_DEFAULT = Mode.JSON.name();

  public SftpGenericSourceConnectorConfig(ConfigDef definition, Map<?, ?> originals) {
    super(definition, originals);
  }

  private static final String INPUT_FILE_PARSER_GROUP = "Input file parser format";

  /**
   * Every step adds keys to the same ConfigDef. Since ConfigDef rejects a key defined twice, each
   * appended group must contribute distinct names.
   */
  public static ConfigDef config() {
    ConfigDef parentConfig = SftpCommonConfig.config();
    parentConfig = addInputFileParserGroup(parentConfig);
    parentConfig = AbstractSftpSourceConnectorConfig.addSourceConfig(parentConfig);
    parentConfig = SftpSourceConnectorConfig.addSourceSchemaConfig(parentConfig);
    parentConfig = SftpBinaryFileSourceConnectorConfig.appendConnectorSpecificConfigDef(parentConfig);
    parentConfig = SftpSchemaLessJsonSourceConnectorConfig.appendConnectorSpecificConfigDef(parentConfig);
    parentConfig = SftpCsvSourceConnectorConfig.appendConnectorSpecificConfigDef(parentConfig);
    parentConfig = SftpJsonSourceConnectorConfig.appendConnectorSpecificConfigDef(parentConfig);
    return parentConfig;
  }

  public static ConfigDef addInputFileParserGroup(ConfigDef configDef) {
    configDef.define(
      ConfigKeyBuilder.of(INPUT_FILE_PARSER_CONFIG, ConfigDef.Type.STRING)
        .documentation(INPUT_FILE_PARSER_DOC)
        .importance(ConfigDef.Importance.HIGH)
        .defaultValue(INPUT_FILE_PARSER_DEFAULT)
        .group(INPUT_FILE_PARSER_GROUP)
        .displayName(INPUT_FILE_PARSER_DISPLAY)
        .recommender(Mode.RECOMMENDER)
        .validator(Mode.VALIDATOR)
        .build()
    );

    return configDef;
  }
}
