package io.confluent.connect.sftp.source;

import com.github.jcustenborder.kafka.connect.utils.config.TaskConfigs;

import io.confluent.connect.sftp.Validations;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.source.SourceConnector;

public abstract class SftpBaseSourceConnector extends SourceConnector {

  protected Map<String, String> settings;

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    // Runs the checks in Validations on top of the per-key checks defined by config().
    SftpSourceConfigValidation validation = new SftpSourceConfigValidation(
        config(),
        connectorConfigs,
        new ConfigValidation.ConfigValidator[]{Validations::validate}
    );

    return validation.validate();
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    // Always returns one task config, whatever maxTasks is. settings must be assigned before this
    // is called.
    return TaskConfigs.single(settings);
  }

  @Override
  public void stop() {

  }
}
