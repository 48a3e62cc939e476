package io.confluent.connect.hdfs3;

import io.confluent.connect.cloud.storage.source.SourceStorage;
import io.confluent.connect.cloud.storage.source.StorageSourceTask;
import io.confluent.connect.utils.Version;

import java.util.Map;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task-side counterpart of the connector. Config and storage are built the same way so that
 * connector and tasks parse file names identically.
 */
public class Hdfs3SourceTask extends StorageSourceTask<Hdfs3SourceConnectorConfig> {

  private static final Logger log = LoggerFactory.getLogger(Hdfs3SourceTask.class);

  /**
   * No-args constructor for Connect to instantiate class by reflection.
   */
  public Hdfs3SourceTask() {
  }

  /**
   * Constructor to inject storage and configs.
   *
   * @param settings Connector properties
   * @param storage Storage service handler
   */
  protected Hdfs3SourceTask(Map<String, String> settings, SourceStorage storage) {
    super(settings, storage);
  }

  @Override
  protected Hdfs3SourceConnectorConfig createConfig(Map<String, String> props) {
    // Must stay identical to the filename.regex set in Hdfs3SourceConnector.createConfig, or tasks
    // and connector would split file names differently.
    props.put("filename.regex", "(.+)\\+(\\d+)\\+(\\d+)\\+.+$");
    return new Hdfs3SourceConnectorConfig(props);
  }

  @Override
  protected SourceStorage createStorage() {
    try {
      // Any exception, not only IOException, is wrapped so that task start fails with a
      // ConnectException.
      return new Hdfs3Storage((Hdfs3SourceConnectorConfig) config);
    } catch (Exception e) {
      throw new ConnectException("Could not create Hdfs3 storage", e);
    }
  }

  @Override
  public void stop() {
    super.stop();
    // Closing the storage closed its file system, so a later start() creates a new storage.
    storage = null;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
