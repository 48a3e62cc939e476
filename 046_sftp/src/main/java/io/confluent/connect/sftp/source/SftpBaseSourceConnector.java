/*
 * Shared base for SFTP source connectors. validate checks the raw settings against the subclass's
 * config() definition plus the shared Validations check, and ensureDirectoriesReadable lets
 * subclasses confirm directory access. taskConfigs builds a single task configuration from the
 * settings field, so a subclass must assign settings before taskConfigs is called.
 */
package io.confluent.connect.sftp.source;

import com.github.jcustenborder.kafka.connect.utils.config.TaskConfigs;

import io.confluent.connect.sftp.Validations;
import io.confluent.connect.sftp.connection.SftpConnection;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.source.SourceConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SftpBaseSourceConnector extends SourceConnector {

  private static final Logger log = LoggerFactory.getLogger(SftpBaseSourceConnector.class);

  /**
   * Source of the single task configuration; stays null until a subclass assigns it.
   */
  protected Map<String, String> settings;

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    // config() is the subclass's definition, so each connector validates against its own options
    // plus the common Validations::validate rule.
    SftpSourceConfigValidation validation = new SftpSourceConfigValidation(
        config(),
        connectorConfigs,
        new ConfigValidation.ConfigValidator[]{Validations::validate}
    );

    return validation.validate();
  }

  /**
   * Checks that the input, error and finished directories are readable, over a connection that
   * only serves these checks and is closed after them, also when a check fails.
   */
  protected static void ensureDirectoriesReadable(AbstractSftpSourceConnectorConfig config) {
    SftpConnection sftpConnection = new SftpConnection(config);
    try {
      DirectoryPermission checkPermission = new SftpDirectoryPermission(
          sftpConnection.getChannelSftp());

      log.info("Checking permissions associated to SFTP directories.");
      checkPermission.ensureReadable("input.path", config.sftpInputPath());
      checkPermission.ensureReadable("error.path", config.sftpErrorPath());
      checkPermission.ensureReadable("finished.path", config.sftpFinishedPath());
    } finally {
      sftpConnection.close();
    }
  }

  @Override
  public String version() {
    // Resolved from the runtime class, so each subclass reports its own version.
    return Version.forClass(getClass());
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    // maxTasks is ignored, so at most one task ever runs.
    return TaskConfigs.single(settings);
  }

  /**
   * Nothing to release here, since the only connection opened in this class is closed inside
   * ensureDirectoriesReadable.
   */
  @Override
  public void stop() {

  }
}
