/*
 * Shared start, stop and task fan-out for JMS sink connectors. start parses the settings through
 * the subclass hook, keeps them and then validates the licence; taskConfigs hands each task its
 * own copy of the kept settings.
 */
package io.confluent.connect.jms;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base sink connector. Subclasses supply config parsing, the ConfigDef and the task class; the
 * license check and the task fan-out happen here.
 */
public abstract class BaseJmsSinkConnector<C extends JmsConnectorConfig> extends SinkConnector {

  private static final Logger log = LoggerFactory.getLogger(BaseJmsSinkConnector.class);
  protected C config;
  private Map<String, String> settings;

  protected abstract C config(Map<String, String> settings);

  @Override
  public void start(Map<String, String> settings) {
    log.info("{} start()", settings.get("name"));
    // Parsing precedes the license check, so an invalid config fails start first.
    this.config = config(settings);
    // The settings are kept before the licence check, so a start refused over the licence still
    // leaves them for taskConfigs.
    this.settings = settings;
    LicenseConfigUtil.createLicenseManager(config).registerOrValidateLicense();
  }

  @Override
  public void stop() {
    // settings is null if start never ran, so the name is logged as null.
    log.info("{} stop()", settings != null ? settings.get("name") : null);
  }

  @Override
  public List<Map<String, String>> taskConfigs(int taskCount) {
    // Every task writes to the same destination, so each gets a copy of the connector settings.
    List<Map<String, String>> result = new ArrayList<>(taskCount);
    // start must have run first, since each copy is made from the kept settings. taskCount 0 gives
    // an empty list, and each task gets a separate HashMap, so one task's changes never reach
    // another.
    for (int i = 0; i < taskCount; ++i) {
      result.add(new HashMap<>(settings));
    }
    // Callers cannot change the list itself, though they can change each map inside it.
    return Collections.unmodifiableList(result);
  }
}
