/*
 * Facade source connector that picks a concrete connector from input.file.parser.format and
 * forwards lifecycle calls to it. start and validate each build a fresh delegate through
 * createDerivedConnector and store it in derivedSftpSourceConnector. initialize, taskConfigs,
 * taskClass and stop forward to that delegate when one exists and otherwise fall back to local
 * behaviour. config returns the generic ConfigDef.
 */
package io.confluent.connect.sftp;

import io.confluent.connect.sftp.source.AbstractSftpSourceTask;
import io.confluent.connect.sftp.source.SftpBaseSourceConnector;
import io.confluent.connect.sftp.source.SftpGenericSourceConnectorConfig;
import io.confluent.connect.sftp.source.SftpSourceConfigValidation;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.ConnectorContext;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;

public class SftpGenericSourceConnector extends SftpBaseSourceConnector {

  /**
   * Connector for the configured input file parser format; JSON when none matches.
   */
  private SourceConnector derivedSftpSourceConnector;

  @Override
  public void initialize(ConnectorContext ctx) {
    context = ctx;
    // When initialize runs before start, the delegate is still null, so only the context is stored
    // and start forwards it later.
    if (derivedSftpSourceConnector != null) {
      derivedSftpSourceConnector.initialize(ctx);
    }
  }

  @Override
  public void initialize(ConnectorContext ctx, List<Map<String, String>> taskConfigs) {
    context = ctx;
    if (derivedSftpSourceConnector != null) {
      derivedSftpSourceConnector.initialize(ctx, taskConfigs);
    }
  }

  @Override
  public void start(Map<String, String> connectorConfigs) {
    derivedSftpSourceConnector = createDerivedConnector(connectorConfigs);
    // The new delegate is initialized before its start so it has a context; context() returns the
    // one kept by initialize.
    derivedSftpSourceConnector.initialize(context());
    derivedSftpSourceConnector.start(connectorConfigs);
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    // Replaces the stored delegate with one chosen from these configs. The map is then checked
    // against that delegate's ConfigDef plus the parser group, with Validations.validate as the
    // custom check.
    derivedSftpSourceConnector = createDerivedConnector(connectorConfigs);
    return new SftpSourceConfigValidation(
        SftpGenericSourceConnectorConfig.addInputFileParserGroup(
            derivedSftpSourceConnector.config()),
        connectorConfigs,
        // custom configs-related validations
        new ConfigValidation.ConfigValidator[]{Validations::validate}
    ).validate();
  }

  private SourceConnector createDerivedConnector(Map<String, String> connectorConfigs) {

    // A missing format key falls back to INPUT_FILE_PARSER_DEFAULT; any mode other than BINARY,
    // CSV or SCHEMALESS_JSON reaches the default branch.
    SftpGenericSourceConnectorConfig.Mode mode = SftpGenericSourceConnectorConfig.Mode.of(
        connectorConfigs.getOrDefault("input.file.parser.format",
            SftpGenericSourceConnectorConfig.INPUT_FILE_PARSER_DEFAULT));
    switch (mode) {
      case BINARY:
        return new SftpBinaryFileSourceConnector();
      case CSV:
        return new SftpCsvSourceConnector();
      case SCHEMALESS_JSON:
        return new SftpSchemaLessJsonSourceConnector();
      default:
        return new SftpJsonSourceConnector();
    }
  }

  @Override
  public ConfigDef config() {
    return SftpGenericSourceConnectorConfig.config();
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    if (derivedSftpSourceConnector != null) {
      return derivedSftpSourceConnector.taskConfigs(maxTasks);
    }
    // Without a delegate the list is empty; maxTasks only sets its capacity.
    return new ArrayList<>(maxTasks);
  }

  @Override
  public Class<? extends Task> taskClass() {
    if (derivedSftpSourceConnector != null) {
      return derivedSftpSourceConnector.taskClass();
    }
    return AbstractSftpSourceTask.class;
  }

  @Override
  public void stop() {
    if (derivedSftpSourceConnector != null) {
      derivedSftpSourceConnector.stop();
    }
  }
}
