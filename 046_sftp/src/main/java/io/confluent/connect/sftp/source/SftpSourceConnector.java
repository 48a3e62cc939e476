/*
 * Base for SFTP source connectors that parse settings into a typed config and pair it with a
 * schema generator. validate runs the SFTP source validation with two extra validators and returns
 * the resulting Config.
 */
package io.confluent.connect.sftp.source;

import io.confluent.connect.sftp.Validations;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.util.Map;

import org.apache.kafka.common.config.Config;

public abstract class SftpSourceConnector<T extends SftpSourceConnectorConfig> extends SftpBaseSourceConnector {
  protected T config;

  protected abstract T config(Map<String, String> settings);

  protected abstract SftpSchemaGenerator<T> generator(Map<String, String> settings);

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    ConfigValidation configValidation = new SftpSourceConfigValidation(config(), connectorConfigs,
            Validations::validate,
            Validations::validateSchemaConfigs);
    return configValidation.validate();
  }
}
