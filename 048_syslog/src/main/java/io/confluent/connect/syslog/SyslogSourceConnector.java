/*
 * A source connector that checks the licence on start and gives every task the same settings, so
 * each task runs its own syslog listener on the same port.
 */
package io.confluent.connect.syslog;

import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;

/**
 * The syslog source: its tasks are the syslog servers. Checks the licence on start.
 */
public class SyslogSourceConnector extends SourceConnector {
  /**
   * Kept as given so that every task gets exactly the map the connector was started with.
   */
  Map<String, String> settings;
  SyslogSourceConnectorConfig config;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    this.config = new SyslogSourceConnectorConfig(settings);
    this.settings = settings;
    // The config is parsed first, so bad settings fail before the licence is checked; the licence
    // manager is built from that parsed config.
    LicenseConfigUtil.createLicenseManager(this.config).registerOrValidateLicense();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return SyslogSourceTask.class;
  }

  /**
   * Every task listens on the same port: several can share it only with EPOLL (SO_REUSEPORT), so
   * otherwise there is one task.
   */
  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    // For example, maxTasks 4 with EPOLL gives 4 tasks; any other event group gives 1, whatever
    // maxTasks is.
    int tasks = config.eventGroupType == SyslogSourceConnectorConfig.EventGroupType.EPOLL ? maxTasks : 1;
    List<Map<String, String>> result = new ArrayList<>();
    for (int i = 0; i < tasks; i++) {
      // The same map instance is added for every task.
      result.add(settings);
    }
    return result;
  }

  @Override
  public void stop() {
  }

  @Override
  public ConfigDef config() {
    return SyslogSourceConnectorConfig.config();
  }
}
