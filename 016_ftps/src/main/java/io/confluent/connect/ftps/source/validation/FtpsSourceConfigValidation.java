/*
 * Validates FTPS source connector settings against the live server. performValidation uses the
 * injected connection and storage, or builds both from the raw settings. It skips the server
 * checks when the settings cannot be parsed or the cleanup policy, port or timestamp mode are
 * invalid. Otherwise it checks connectivity, then path existence and writability, then the
 * timestamp field. Problems are recorded against setting keys through the inherited record
 * helpers, not thrown.
 */
package io.confluent.connect.ftps.source.validation;

import io.confluent.connect.ftps.FtpsSourceConnectorConfig;
import io.confluent.connect.ftps.connection.FtpsConnection;
import io.confluent.connect.ftps.connection.FtpsStorage;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

public class FtpsSourceConfigValidation extends ConfigValidation {

  /**
   * Set by the four-argument constructor or created in performValidation when either is null;
   * validateConnection and validateDirectoryPermissions assume both are present.
   */
  FtpsConnection connection;
  FtpsStorage storage;

  /**
   * These keys must pass their own validation first, because later checks read the cleanup policy
   * and timestamp mode from the parsed settings.
   */
  static final String[] CONNECTION_KEYS = {
      "ftps.cleanup.policy",
      "ftps.port",
      "ftps.timestamp.mode",
  };

  public FtpsSourceConfigValidation(
      ConfigDef config,
      Map<String, String> connectorConfigs
  ) {
    super(config, connectorConfigs);
  }

  public FtpsSourceConfigValidation(
      ConfigDef config,
      Map<String, String> connectorConfigs,
      FtpsConnection connection,
      FtpsStorage storage
  ) {
    super(config, connectorConfigs);
    this.connection = connection;
    this.storage = storage;
  }

  protected void performValidation() {
    // If no FTPS client is specified, create one
    if (connection == null || storage == null) {
      FtpsSourceConnectorConfig connectorConfig;
      // A ConfigException means required settings are missing, so every server check is skipped
      // for this run.
      try {
        connectorConfig = new FtpsSourceConnectorConfig(originals);
      } catch (ConfigException e) {
        // There are some required inputs missing
        // Things cannot be validated until that's not fixed
        return;
      }

      connection = new FtpsConnection(connectorConfig);
      storage = new FtpsStorage(connectorConfig, true);
    }

    // Make sure that all the others are valid here
    if (areAnyNotValid(FtpsSourceConfigValidation.CONNECTION_KEYS)) return;

    validateConnection();
    validateTimestampField();
  }

  protected void validateConnection() {
    // A failed connection records one message on all four host and credential keys, yet the
    // directory checks below still run.
    if (!connection.getFtpsClient(true).isConnected()) {
      String message = "Invalid credentials or invalid host details entered";
      recordErrors(message, new String[]{
          "ftps.host",
          "ftps.port",
          "ftps.username",
          "ftps.password"
      });
    }

    validateDirectoryPermissions();
  }

  protected void validateTimestampField() {
    // Fires only when the mode is FIELD and the field is empty; for example, mode FIELD with field
    // "" records one error on ftps.timestamp.field.
    if (parsedConfig.get("ftps.timestamp.mode")
        .equals(FtpsSourceConnectorConfig.TimestampMode.FIELD.toString()) &&
        parsedConfig.get("ftps.timestamp.field").toString().isEmpty()
    ) {
      String message = "Timestamp field config cannot be empty when Timestamp mode is set to \"FIELD\"";
      recordError(message, "ftps.timestamp.field");
    }
  }

  protected void validateDirectoryPermissions() {
    String inputPath = parsedConfig.get("ftps.input.path").toString();
    String errorPath = parsedConfig.get("ftps.error.path").toString();
    String finishedPath = parsedConfig.get("ftps.finished.path").toString();

    if (!storage.checkExistence(inputPath)) {
      recordError(String.format("'%s' does not exist", inputPath), "ftps.input.path");
    }

    // Under policy NONE only input existence is checked; otherwise all three paths must also be
    // writable, so a missing input path records two errors on ftps.input.path.
    if (!parsedConfig.get("ftps.cleanup.policy")
        .equals(FtpsSourceConnectorConfig.CleanupPolicy.NONE.toString())
    ) {
      if (!storage.checkExistenceAndWritablility(inputPath)) {
        recordError(
            String.format("'%s' does not exist or is not writable", inputPath),
            "ftps.input.path"
        );
      }
      if (!storage.checkExistenceAndWritablility(errorPath)) {
        recordError(
            String.format("'%s' does not exist or is not writable", errorPath),
            "ftps.error.path"
        );
      }
      if (!storage.checkExistenceAndWritablility(finishedPath)) {
        recordError(
            String.format("'%s' does not exist or is not writable", finishedPath),
            "ftps.finished.path"
        );
      }
    }
  }
}
