package io.confluent.connect.ftps.sink.validation;

import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.connection.FtpsStorage;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;

/**
 * Validates FTPS sink settings against the live server: the login, and that the working
 * directory exists and is writable.
 */
public class FtpsSinkConfigValidation extends ConfigValidation {

  public FtpsSinkConfigValidation(ConfigDef config, Map<String, String> connectorConfigs) {
    super(config, connectorConfigs);
  }

  @Override
  protected void performValidation() {
    FtpsSinkConnectorConfig connectorConfig;
    try {
      connectorConfig = new FtpsSinkConnectorConfig(originals);
    } catch (ConfigException e) {
      // Required inputs are missing; the key errors already say so.
      return;
    }
    FtpsStorage storage = null;
    try {
      storage = new FtpsStorage(connectorConfig, false);
      String workingDir = connectorConfig.getString(FtpsSinkConnectorConfig.FTPS_WORKING_DIR_CONFIG);
      // The first command connects and logs in; a failure there is a ConnectException.
      if (!storage.checkExistenceAndWritablility(workingDir)) {
        recordError(String.format("'%s' does not exist or is not writable", workingDir),
            FtpsSinkConnectorConfig.FTPS_WORKING_DIR_CONFIG);
      }
    } catch (ConnectException e) {
      recordErrors("Invalid credentials or invalid host details entered: " + e.getMessage(),
          "ftps.host", "ftps.port", "ftps.username", "ftps.password");
    } finally {
      if (storage != null) {
        storage.closeConnection();
      }
    }
  }
}
