/*
 * Validates SFTP source connector settings on top of the common SFTP checks. checkAuth opens or
 * reuses an SFTP connection and parses the settings into a source config bound to that connection.
 * It then checks that the input, error and finished directories can be reached. Problems are
 * recorded against the config key they concern, and the connection is closed when checkAuth ends,
 * whether the checks pass or fail.
 */
package io.confluent.connect.sftp.source;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.connect.sftp.common.SftpCommonConfigValidation;
import io.confluent.connect.sftp.connection.SftpConnection;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.net.Socket;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpSourceConfigValidation extends SftpCommonConfigValidation {
  /**
   * Marker phrases searched for in the text of exceptions from the directory checks, to choose
   * which error message to record.
   */
  public static final String PATH_DOESNT_EXIST = "does not exist";
  /**
   * Its %s is filled with the config key whose path failed.
   */
  public static final String PATH_DOESNT_EXIST_ERROR =
          "Could not find/access the specified location configured in %s "
                  + "config. Please ensure that specified location exists and it is accessible";
  public static final String PERMISSION_DENIED = "is not writable";
  public static final String PERMISSION_DENIED_ERROR =
          "Could not write to the specified location configured in %s config. Please ensure "
                  + "that the user has write permissions for the specified location";
  /**
   * The raw settings are kept so that checkAuth can build a full source config from them.
   */
  private final Map<String, String> connectorConfigs;
  private static final Logger log = LoggerFactory.getLogger(SftpSourceConfigValidation.class);
  /**
   * Set by checkAuth and read by checkSftpDirectoryPermission, so the permission check must run
   * after the config is built.
   */
  protected AbstractSftpSourceConnectorConfig configClassObject;

  /**
   * A concrete subclass, so the abstract config can be built directly from the base definition and
   * an existing connection.
   */
  private static class AbstractSftpSourceConnectorConfigImpl extends AbstractSftpSourceConnectorConfig {
    public AbstractSftpSourceConnectorConfigImpl(Map<String, ?> settings, SftpConnection sftpConnection) {
      super(config(), settings, sftpConnection);
    }
  }

  /**
   * @param configDef        The configuration definition
   * @param connectorConfigs Mapping of configuration property names to configuration property
   *                         values
   * @param validators       The configuration validators to be enforced on a case by case basis
   */
  public SftpSourceConfigValidation(final ConfigDef configDef,
                                    final Map<String, String> connectorConfigs,
                                    final ConfigValidation.ConfigValidator... validators) {
    super(configDef, connectorConfigs, validators);
    this.connectorConfigs = connectorConfigs;
  }

  /**
   * For testing only.
   */
  @VisibleForTesting
  public SftpSourceConfigValidation(final ConfigDef configDef,
                                    final Map<String, String> connectorConfigs,
                                    final Socket socket) {
    super(configDef, connectorConfigs, socket);
    this.connectorConfigs = connectorConfigs;
  }

  @Override
  protected void checkAuth() {
    try {
      // A connection may already be set in the common base; only when none is set is a new one
      // opened with the session validation timeout.
      if (sftpConnection == null) {
        sftpConnection = new SftpConnection(sftpCommonConfig, sftpCommonConfig.sessionValidationTimeout());
      }
      /*
       * Reusing the opened sftpConnection channel while creating
       * configClassObject.
       */
      configClassObject = new AbstractSftpSourceConnectorConfigImpl(connectorConfigs, sftpConnection);

      /*
       * Note: ConfigException encountered during configClassObject creation is logged
       * and ignored to show common errors on UI. Example:
       * 1. ConfigException thrown for cross validation scenario
       * 2. ConfigException thrown when mandatory configs are not provided
       */
      checkSftpDirectoryPermission();
    } catch (ConfigException e) {
      log.debug("Configurations not ready for cross validation.");
    } catch (ConnectException e) {
      // Connection and authentication failures go to the common handler instead of propagating.
      handleAuthFailure(e);
    } finally {
      // The connection is closed in every outcome, including one that existed before this call, so
      // it cannot be reused after checkAuth.
      if (sftpConnection != null) {
        this.sftpConnection.close();
      }
    }
  }

  protected void checkSftpDirectoryPermission() {
    SftpDirectoryPermission checkPermission =
            new SftpDirectoryPermission(this.sftpConnection.getChannelSftp());
    log.debug("Checking permissions associated to SFTP directories.");
    // configString always names the check in progress, so the catch reports the key whose path
    // failed; e.g. if the error path is missing, the error is recorded for error.path and
    // finished.path is never checked.
    String configString = "input.path";
    try {
      checkPermission.ensureReadable(configString,
              configClassObject.sftpInputPath());
      configString = "error.path";
      checkPermission.ensureReadable(configString,
              configClassObject.sftpErrorPath());
      configString = "finished.path";
      checkPermission.ensureReadable(configString,
              configClassObject.sftpFinishedPath());
    } catch (ConnectException e) {
      // Matching runs on the exception's toString, which includes its class name and message; a
      // missing path is tested before a permission problem.
      if (e.toString().contains(PATH_DOESNT_EXIST)) {
        log.warn(String.format(PATH_DOESNT_EXIST_ERROR, configString), e);
        recordError(PATH_DOESNT_EXIST_ERROR, configString);
      } else if (e.toString().contains(PERMISSION_DENIED)) {
        log.warn(String.format(PERMISSION_DENIED_ERROR, configString), e);
        recordError(PERMISSION_DENIED_ERROR, configString);
      }
    }
  }
}
