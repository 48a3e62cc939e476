/*
 * Source task that inherits all JDBC source task behavior and only reports its own version;
 * without a start override, the settings it receives reach JdbcSourceTask unchanged.
 */
package io.confluent.connect.kudu;

import io.confluent.connect.jdbc.source.JdbcSourceTask;
import io.confluent.connect.utils.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KuduSourceTask extends JdbcSourceTask {
  static final Logger log = LoggerFactory.getLogger(KuduSourceTask.class);

  KuduSourceConnectorConfig config;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

}
