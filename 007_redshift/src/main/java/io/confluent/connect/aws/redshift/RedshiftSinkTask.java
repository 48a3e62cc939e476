/*
 * Starts the generic JDBC sink task with settings translated from a Redshift config, so the
 * connection URL, credentials and dialect all come from the Redshift keys rather than from the raw
 * properties.
 */
package io.confluent.connect.aws.redshift;

import io.confluent.connect.jdbc.sink.JdbcSinkTask;
import io.confluent.connect.utils.Version;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedshiftSinkTask extends JdbcSinkTask {

  private static Logger log = LoggerFactory.getLogger(RedshiftSinkTask.class);

  RedshiftSinkConnectorConfig config;

  @Override
  public void start(Map<String, String> props) {
    config = new RedshiftSinkConnectorConfig(props);
    super.start(config.getJdbcConfig());
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
