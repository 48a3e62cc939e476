/*
 * Sink task that rebuilds the Kudu sink config from its settings and starts the JDBC sink task
 * with the translated map, so the connection URL, credentials, dialect and timezone all come from
 * the Kudu keys.
 */
package io.confluent.connect.kudu;

import io.confluent.connect.jdbc.sink.JdbcSinkTask;
import io.confluent.connect.utils.Version;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KuduSinkTask extends JdbcSinkTask {
  private static Logger log = LoggerFactory.getLogger(KuduSinkTask.class);

  KuduSinkConnectorConfig config;

  @Override
  public void start(Map<String, String> settings) {
    config = new KuduSinkConnectorConfig(settings);
    super.start(config.translateToJdbcConfig());
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
