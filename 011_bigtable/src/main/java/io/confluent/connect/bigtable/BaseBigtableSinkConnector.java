/*
 * Base for the Bigtable sink connector. start builds the typed settings through the subclass's
 * config(settings), creates a license manager from them, and then registers or validates the
 * license. taskConfigs hands every task the original settings with its own task.id added, so start
 * must run before taskConfigs.
 */
package io.confluent.connect.bigtable;

import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseBigtableSinkConnector<C extends BaseBigtableSinkConnectorConfig>
    extends SinkConnector {

  private static Logger log = LoggerFactory.getLogger(BaseBigtableSinkConnector.class);
  protected C config;
  protected ConnectLicenseManager licenseManager;

  public abstract C config(Map<String, String> settings);

  @Override
  public void start(Map<String, String> settings) {
    log.info("Starting Bigtable sink connector.");
    config = config(settings);

    // Validate / register license
    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    // Kept as a separate package-private step, so the license check runs only after licenseManager
    // has been created from the parsed config.
    doStart();
  }

  void doStart() {
    licenseManager.registerOrValidateLicense();
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    log.info("Setting task configurations for {} workers.", maxTasks);
    final List<Map<String, String>> configs = new ArrayList<>(maxTasks);
    for (int i = 0; i < maxTasks; ++i) {
      // For maxTasks 3 this returns three maps carrying task.id "0", "1" and "2"; maxTasks 0
      // returns an empty list.
      final Map<String, String> taskConfig = config.originalsStrings();
      taskConfig.put("task.id", Integer.toString(i));
      configs.add(taskConfig);
    }
    return configs;
  }

  @Override
  public void stop() {
    log.info("Shutting down the connector.");
  }
}
