/*
 * Starts the JDBC source task only after confirming that the worker JVM's default timezone has no
 * daylight saving time; otherwise it throws ConfigException.
 */
package io.confluent.connect.teradata;

import io.confluent.connect.jdbc.source.JdbcSourceTask;
import io.confluent.connect.utils.Version;

import java.util.Map;

public class TeradataSourceTask extends JdbcSourceTask {
  @Override
  public void start(Map<String, String> props) {
    TeradataTimeUtil.assertInSupportedTimeZone();
    super.start(props);
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
