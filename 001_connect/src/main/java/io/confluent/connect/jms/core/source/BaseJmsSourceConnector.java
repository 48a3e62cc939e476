/*
 * Abstract JMS source connector that parses its settings, checks a license, and hands settings out
 * to tasks. start must run before taskConfigs and createLicenseManager, because it sets the fields
 * they read. It records the connector name, builds the subclass config via config(settings),
 * stores the raw settings, then registers or validates the license using values from that config.
 */
package io.confluent.connect.jms.core.source;

import io.confluent.connect.utils.licensing.ConnectLicenseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.source.SourceConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJmsSourceConnector<C extends BaseJmsSourceConnectorConfig>
    extends SourceConnector {

  private static final Logger log = LoggerFactory.getLogger(BaseJmsSourceConnector.class);
  protected C config;
  private Map<String, String> settings;
  private String connectorName;

  protected abstract C config(Map<String, String> settings);

  @Override
  public void start(Map<String, String> settings) {
    // Read first because toString returns this name, so the log line below prints it; it is null
    // when "name" is absent.
    this.connectorName = settings.get("name");
    log.info("{} start()", this);
    this.config = config(settings);
    this.settings = settings;
    createLicenseManager().registerOrValidateLicense();
  }

  protected ConnectLicenseManager createLicenseManager() {
    return ConnectLicenseManager.create()
        .useLicense(config.license())
        .useTopicName(config.licenseTopicName())
        .useDefaultClientId(config.licenseDefaultClientId())
        .useProducerConfig(config.licenseProducerConfig())
        .useConsumerConfig(config.licenseConsumerConfig())
        .useAdminConfig(config.licenseTopicAdminConfig())
        .build();
  }

  @Override
  public void stop() {
    log.info("{} stop()", this);
  }

  @Override
  public List<Map<String, String>> taskConfigs(int taskCount) {
    // Each task gets its own copy of the settings plus task.jms.id set to its index, from 0 to
    // taskCount-1; a taskCount of 0 yields an empty list.
    List<Map<String, String>> result = new ArrayList<>(taskCount);
    for (int i = 0; i < taskCount; ++i) {
      Map<String, String> taskSettings = new HashMap<>(settings);
      taskSettings.put("task.jms.id", Integer.toString(i));
      result.add(taskSettings);
    }
    return Collections.unmodifiableList(result);
  }

  @Override
  public String toString() {
    return connectorName;
  }
}
