/*
 * Kafka Connect source connector that hands every configuration and lifecycle call to an inner
 * RestoreStorageSourceConnector built by newConnector. That inner connector supplies the HDFS
 * config, the Hdfs3Storage and the Hdfs3SourceTask class. The constructor builds the inner
 * connector, initialize forwards the context to it, and start passes the stored context to it
 * again before starting it with the properties.
 */
package io.confluent.connect.hdfs3;

import io.confluent.connect.cloud.storage.source.RestoreStorageSourceConnector;
import io.confluent.connect.cloud.storage.source.SourceStorage;
import io.confluent.connect.cloud.storage.source.StorageSourceConnector;
import io.confluent.connect.utils.Version;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.ConnectorContext;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.source.SourceConnectorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hdfs3SourceConnector  extends SourceConnector {

  private static Logger log = LoggerFactory.getLogger(Hdfs3SourceConnector.class);

  /**
   * Builds the shared restore logic with HDFS-specific config, storage, task class and version.
   */
  public static RestoreStorageSourceConnector<Hdfs3SourceConnectorConfig> newConnector() {

    return new RestoreStorageSourceConnector<Hdfs3SourceConnectorConfig>() {

      @Override
      public ConfigDef config() {
        return Hdfs3SourceConnectorConfig.config();
      }

      @Override
      protected Hdfs3SourceConnectorConfig createConfig(Map<String, String> props) {
        // Sets filename.regex on the passed map, replacing any user value. Its three groups take
        // the text before a plus sign and the two digit runs after it: for "t+0+42+x.avro" they
        // are "t", "0" and "42".
        props.put("filename.regex", "(.+)\\+(\\d+)\\+(\\d+)\\+.+$");
        return new Hdfs3SourceConnectorConfig(props);
      }

      @Override
      protected SourceStorage createStorage() {
        try {
          // The cast holds because createConfig always returns an Hdfs3SourceConnectorConfig.
          return new Hdfs3Storage((Hdfs3SourceConnectorConfig) config);
        } catch (IOException e) {
          // File system creation and Kerberos login errors surface here as a ConnectException.
          throw new ConnectException("Error creating Hdfs3SourceStorage object.", e);
        }
      }

      @Override
      public Class<? extends Task> taskClass() {
        return Hdfs3SourceTask.class;
      }

      @Override
      public String version() {
        return Version.forClass(getClass());
      }
    };
  }

  private final StorageSourceConnector internal;

  public Hdfs3SourceConnector() {
    this.internal = newConnector();
  }

  @Override
  public void initialize(ConnectorContext ctx) {
    this.context = ctx;
    if (internal != null) {
      // The context must be a SourceConnectorContext, or this cast throws a ClassCastException.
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

  @Override
  public ConfigDef config() {
    return internal.config();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return internal.taskClass();
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    return internal.taskConfigs(maxTasks);
  }

  @Override
  public void start(Map<String, String> map) {
    // context() returns the context stored by initialize, so the inner connector is initialized
    // just before it starts.
    internal.initialize(this.context());
    internal.start(map);
  }

  @Override
  public void stop() {
    if (internal != null) {
      internal.stop();
    }
  }

  @Override
  public String version() {
    // Reports the version of this class rather than of the anonymous inner connector.
    return Version.forClass(getClass());
  }
}
