/*
 * Keeps all JdbcSourceConnector behaviour but tells Kafka Connect to create LoggingJdbcSourceTask
 * instances as its tasks.
 */
package io.confluent.connect.jdbc;

import io.confluent.connect.jdbc.source.LoggingJdbcSourceTask;

import org.apache.kafka.connect.connector.Task;

public class LoggingJdbcSourceConnector extends JdbcSourceConnector{

  @Override
  public Class<? extends Task> taskClass() {
    return LoggingJdbcSourceTask.class;
  }
}
