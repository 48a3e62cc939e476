/*
 * Builds the task-level configuration from the connector's base definitions plus two integer
 * settings, task.id and tasks.max. The task reads task.id when it logs a failure on a file.
 */
package io.confluent.connect.ftps.source;

import io.confluent.connect.ftps.FtpsSourceConnectorConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class FtpsSourceTaskConfig extends FtpsSourceConnectorConfig {

  public static final String TASK_ID_CONFIG = "task.id";
  private static final String TASK_ID_DOC = "The unique ID of the task.";
  public static final String MAX_TASKS_CONFIG = "tasks.max";
  private static final String MAX_TASKS_DOC = "The maximum number of tasks created.";

  /**
   * Built once when the class loads. Neither added setting has a default, so ConfigDef treats both
   * as required.
   */
  static ConfigDef config =
      baseConfigDef()
          .define(TASK_ID_CONFIG, ConfigDef.Type.INT, ConfigDef.Importance.LOW, TASK_ID_DOC)
          .define(MAX_TASKS_CONFIG, ConfigDef.Type.INT, ConfigDef.Importance.LOW, MAX_TASKS_DOC);

  public FtpsSourceTaskConfig(Map<?, ?> props) {
    super(config, props);
  }
}
