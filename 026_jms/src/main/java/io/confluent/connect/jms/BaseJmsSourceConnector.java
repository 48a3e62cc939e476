/*
 * Connector side of a JMS source. On start it parses the settings through the subclass's
 * config(...) factory, which fails on invalid settings, then registers or validates the license
 * using that config's license topic values. It hands every task the same raw settings map.
 */
package io.confluent.connect.jms;

import io.confluent.connect.utils.licensing.ConnectLicenseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.source.SourceConnector;

public abstract class BaseJmsSourceConnector<C extends BaseJmsSourceConnectorConfig>
        extends SourceConnector {

  protected C config;
  private Map<String, String> settings;

  protected abstract C config(Map<String, String> props);

  @Override
  public void start(Map<String, String> settings) {
    // The config must be assigned before createLicenseManager, which reads all its values from it.
    this.config = this.config(settings);
    this.settings = settings;

    createLicenseManager().registerOrValidateLicense();
  }

  ConnectLicenseManager createLicenseManager() {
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
    // Do nothing.
  }

  @Override
  public List<Map<String, String>> taskConfigs(int numberOfTasks) {
    List<Map<String, String>> result = new ArrayList<Map<String, String>>(numberOfTasks);
    for (int i = 0; i < numberOfTasks; ++i) {
      // Each entry is the same map object, so all tasks consume from the same destination;
      // numberOfTasks of 0 yields an empty list.
      result.add(this.settings);
    }
    return Collections.unmodifiableList(result);
  }
}
