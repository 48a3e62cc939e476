/*
 * start copies the settings, builds the subclass's config, registers or validates the license, and
 * then creates the storage. taskConfigs needs both the config and the storage to ask the
 * partitioner for the folder list. The folders are split into groups, one per task. Each task gets
 * the connector's settings plus its own folders and a task id. stop closes the storage if one was
 * created.
 */
package io.confluent.connect.cloud.storage.source;

import io.confluent.connect.storage.partitioner.Partitioner;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.source.SourceConnectorContext;
import org.apache.kafka.connect.util.ConnectorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restore-backup mode: reads back the files a storage sink wrote,
 * {@code <topics.dir>/<topic>/<partition folders>/<files>}. The partition folders that the
 * partitioner lists are spread over the tasks; each task reads its folders' files in name order.
 */
public abstract class RestoreStorageSourceConnector<C extends StorageSourceConnectorConfig>
    implements StorageSourceConnector {

  private static final Logger log = LoggerFactory.getLogger(RestoreStorageSourceConnector.class);

  /**
   * Both are set in start() and read by taskConfigs, so taskConfigs needs start to have run first.
   */
  protected C config;
  protected SourceStorage storage;
  private SourceConnectorContext context;
  private Map<String, String> props;
  private ConnectLicenseManager licenseManager;

  protected abstract C createConfig(Map<String, String> props);

  protected abstract SourceStorage createStorage();

  @Override
  public void initialize(SourceConnectorContext ctx) {
    context = ctx;
  }

  @Override
  public void initialize(SourceConnectorContext ctx, List<Map<String, String>> taskConfigs) {
    context = ctx;
  }

  @Override
  public SourceConnectorContext context() {
    return context;
  }

  @Override
  public void start(Map<String, String> props) {
    log.info("Starting storage source connector in restore mode");
    // A private copy that serves as the base of every task's settings.
    this.props = new HashMap<>(props);
    config = createConfig(new HashMap<>(props));
    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    licenseManager.registerOrValidateLicense();
    storage = createStorage();
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    // The partitioner lists the folders from storage again on each call, so new folders are picked
    // up when tasks are reconfigured.
    Partitioner<?> partitioner = config.getPartitioner(storage);
    List<String> folders = new ArrayList<>(partitioner.getPartitions());
    // One group per folder, capped at maxTasks, with a floor of 1 because groupPartitions rejects
    // zero groups. For example, 3 folders and 8 tasks give 3 groups.
    int groups = Math.max(1, Math.min(maxTasks, folders.size()));
    List<Map<String, String>> configs = new ArrayList<>();
    // groupPartitions splits the list into contiguous runs of nearly equal size, e.g. 5 folders in
    // 2 groups give 3 and 2.
    List<List<String>> grouped = ConnectorUtils.groupPartitions(folders, groups);
    for (int i = 0; i < grouped.size(); i++) {
      Map<String, String> taskProps = new HashMap<>(props);
      // The task reads this value back as a comma-separated list.
      taskProps.put(StorageSourceConnectorConfig.FOLDERS_CONFIG, String.join(",", grouped.get(i)));
      taskProps.put("task.id", Integer.toString(i));
      configs.add(taskProps);
    }
    log.info("Assigned {} partition folders to {} tasks", folders.size(), configs.size());
    return configs;
  }

  @Override
  public void stop() {
    if (storage != null) {
      storage.close();
    }
  }
}
