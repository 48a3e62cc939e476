/*
 * Source connector that hands all work to one inner StorageSourceConnector chosen at start from
 * the "mode" setting: generic mode builds the generic variant, and every other mode builds the
 * restore variant. Framework calls to initialize only record the context until that inner
 * connector exists. start then creates it, hands it the stored context and starts it, after which
 * task class, task configs and stop are forwarded to it. Validation is separate, running a
 * subclass-supplied validator and logging how many errors it found.
 */
package io.confluent.connect.cloud.storage.source;

import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.connector.ConnectorContext;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.source.SourceConnectorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CompositeSourceConnector extends SourceConnector {
  /**
   * Null until start runs; taskClass and taskConfigs dereference it, so they need start first.
   */
  private StorageSourceConnector internal;
  private static Logger log = LoggerFactory.getLogger(CompositeSourceConnector.class);

  protected abstract StorageSourceConnector newGenericSourceConnector();

  protected abstract StorageSourceConnector newRestoreSourceConnector();

  protected abstract ConfigValidation configValidator(Map<String, String> connectorConfigs);

  @Override
  public void initialize(ConnectorContext ctx) {
    this.context = ctx;
    // Forwarded only once an inner connector exists; the cast assumes the framework passes a
    // SourceConnectorContext.
    if (internal != null) {
      internal.initialize((SourceConnectorContext) ctx);
    }
  }

  @Override
  public void initialize(ConnectorContext ctx, List<Map<String, String>> taskConfigs) {
    this.context = ctx;
    if (internal != null) {
      internal.initialize((SourceConnectorContext) ctx, taskConfigs);
    }
  }

  public void start(Map<String, String> map) {
    StorageSourceConnectorConfig.Mode mode = StorageSourceConnectorConfig.Mode.of(
        map.getOrDefault("mode", StorageSourceConnectorConfig.MODE_DEFAULT));

    switch (mode) {
      case GENERIC:
        this.internal = newGenericSourceConnector();
        break;
      default:
        this.internal = newRestoreSourceConnector();
    }
    // The inner connector missed the earlier initialize calls, so it gets the saved context here
    // before it starts.
    this.internal.initialize(context());
    this.internal.start(map);
  }

  public Class<? extends Task> taskClass() {
    return this.internal.taskClass();
  }

  public List<Map<String, String>> taskConfigs(int i) {
    return this.internal.taskConfigs(i);
  }

  public void stop() {
    if (this.internal != null) {
      this.internal.stop();
    }
  }

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }

  public Config validate(Map<String, String> connectorConfigs) {
    String name = connectorConfigs.get("name");
    log.debug("Begin validating configuration for connector '{}'", name);
    ConfigValidation validator = configValidator(connectorConfigs);
    Config results = validator.validate();
    OptionalInt errorCount = countErrors(results);
    log.debug("Completed validating configuration for connector '{}': found {} errors", name, errorCount.orElse(-1));
    return results;
  }

  private OptionalInt countErrors(Config config) {
    // Sums error messages across all config values; for example, values with 0, 1 and 2 messages
    // give 3.
    return OptionalInt.of(
            config.configValues()
                    .stream()
                    .map(v -> v.errorMessages().size())
                    .reduce(0, Integer::sum)
    );
  }
}
