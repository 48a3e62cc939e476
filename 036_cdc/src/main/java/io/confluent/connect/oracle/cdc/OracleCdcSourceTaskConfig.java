/*
 * Builds a per-task view of the connector config by adding four internal keys: the task number,
 * the table placement plan, and optional snapshot and partition assignments. The constructor
 * parses these strings into plan objects once and then builds an immutable map of record contexts
 * for every placed table. That map relies on tablePlacement being set first. The task number and
 * task name feed the pool name and the task, record and column contexts, so every one of them
 * identifies the same task.
 */
package io.confluent.connect.oracle.cdc;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TablePartition;
import io.confluent.connect.oracle.cdc.database.TablePartitions;
import io.confluent.connect.oracle.cdc.plan.SnapshotAssignmentPlan;
import io.confluent.connect.oracle.cdc.plan.TablePlacementPlan;
import io.confluent.connect.oracle.cdc.template.CdcColumnContext;
import io.confluent.connect.oracle.cdc.template.CdcTaskContext;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.util.NestedSchemaTreeNode;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.oracle.cdc.util.TableSet;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.collect.ImmutableMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.utils.Time;

public class OracleCdcSourceTaskConfig extends OracleCdcSourceConnectorConfig {

  /**
   * The configuration property for the unique task number.
   */
  public static final String TASK_ID_CONFIG = "task.id";

  /**
   * The configuration property for external state about the placement of tables across tasks.
   */
  public static final String TABLE_PLACEMENT_CONFIG = "table.placement";

  /**
   * The configuration property for external state about planned table snapshots.
   */
  public static final String TABLE_SNAPSHOTS_CONFIG = "table.snapshots";

  /**
   * The configuration property for external state about assigned table partitions.
   */
  public static final String TABLE_PARTITIONS_CONFIG = "table.partitions";

  /**
   * Return the ConfigDef object used to define this config's fields.
   *
   * @return the ConfigDef; never null
   */
  public static ConfigDef config() {
    // Task id and placement have no default, so both must be present. Snapshots and partitions
    // default to null, which the constructor turns into an empty Optional.
    ConfigKeys keys = OracleCdcSourceConnectorConfig.configKeys();
    keys.define(TASK_ID_CONFIG, ConfigDef.Type.INT).internal(true).noDefaultValue().end();
    keys.define(TABLE_PLACEMENT_CONFIG,  ConfigDef.Type.STRING).internal(true).noDefaultValue().end();
    keys.define(TABLE_SNAPSHOTS_CONFIG,  ConfigDef.Type.STRING).internal(true).defaultValue(null).end();
    keys.define(TABLE_PARTITIONS_CONFIG, ConfigDef.Type.STRING).internal(true).defaultValue(null).end();
    return keys.toConfigDef();
  }

  private final int taskId;
  private final String connectorAndTask;
  private final TablePlacementPlan tablePlacement;
  private final Optional<SnapshotAssignmentPlan> snapshotAssignmentPlan;
  private final Optional<Collection<TablePartition>> partitionsForAssignedTables;
  private final Map<TableId, OracleCdcRecordContext> recordContextByTable;

  public OracleCdcSourceTaskConfig(Map<?, ?> originals) {
    super(config(), originals);
    taskId = getInt(TASK_ID_CONFIG);
    // For example, connector "c" with task.id 2 gives "c-2", which is also used as the connection
    // pool name.
    connectorAndTask = String.format("%s-%d", connectorName(), taskNumber());
    tablePlacement = TablePlacementPlan.parse(getString(TABLE_PLACEMENT_CONFIG));

    // A missing snapshot plan becomes Optional.empty instead of being parsed.
    String assignmentPlanStr = getString(TABLE_SNAPSHOTS_CONFIG);
    snapshotAssignmentPlan = Optional.ofNullable(
        assignmentPlanStr == null
        ? null
        : SnapshotAssignmentPlan.parse(assignmentPlanStr)
    );

    String partitionStr = getString(TABLE_PARTITIONS_CONFIG);
    partitionsForAssignedTables = Optional.ofNullable(
        partitionStr == null ? null : TablePartitions.parse(partitionStr)
    );

    // Initialize all of the record context's associated with the tables
    recordContextByTable = ImmutableMap.copyOf(
        tables().stream().collect(Collectors.toMap(
            table -> table,
            this::recordContext)));
  }

  public int taskNumber() {
    return taskId;
  }

  @Override
  public String connectorNameAndTask() {
    return connectorAndTask;
  }

  public TablePlacementPlan tablePlacementPlan() {
    return tablePlacement;
  }

  public Optional<SnapshotAssignmentPlan> snapshotAssignmentPlan() {
    return snapshotAssignmentPlan;
  }

  public Optional<Collection<TablePartition>> partitionsForAssignedTables() {
    return partitionsForAssignedTables;
  }

  public TableSet tables() {
    // The task's tables are exactly those listed in its placement plan.
    return tablePlacement.tables();
  }

  public Map<TableId, OracleCdcRecordContext> recordContextByTableId() {
    return recordContextByTable;
  }
  
  @Override
  public String connectionPoolName() {
    return connectorNameAndTask();
  }

  @Override
  public CdcTaskContext taskContext() {
    // Identifies the database by PDB name when one is configured, otherwise by SID.
    return new CdcTaskContext(
      connectorName(),
      () -> taskId,
      Time.SYSTEM,
      pdbName().orElse(sid())
    );
  }

  @Override
  public OracleCdcRecordContext recordContext(TableId tableId) {
    // Each additional-field config value is split on dots not preceded by an escape and indexed by
    // that value. The nested schema tree is then built from these tokens and attached to the new
    // context. Each call builds a fresh context.
    Map<String, List<String>> fieldNameToTokens = new HashMap<>();
    Map<String, String> additionalFieldConfigs = changeRecordAdditionalFieldConfigs();
    additionalFieldConfigs.values().forEach(
        v -> fieldNameToTokens.put(v, StringUtils.splitOnUnescapedDots(v)));
    final OracleCdcRecordContext  context = new OracleCdcRecordContext(
            connectorName(),
            () -> taskId,
            Time.SYSTEM,
            tableId.catalogName(),
            tableId,
            keyTemplate());
    final NestedSchemaTreeNode rootNode =
        NestedSchemaTreeNode.makeSchemaTree(
              additionalFieldConfigs, fieldNameToTokens);
    context.setRootOfNestedSchemaTree(rootNode);
    return context;
  }

  public CdcColumnContext columnContext(TableId tableId, String column) {
    // Built fresh on every call, unlike record contexts; it carries the same connector, task,
    // table and key template fields plus the column name.
    return new CdcColumnContext(
        connectorName(),
        () -> taskId,
        Time.SYSTEM,
        tableId.catalogName(),
        tableId,
        column,
        keyTemplate()
    );
  }
}
