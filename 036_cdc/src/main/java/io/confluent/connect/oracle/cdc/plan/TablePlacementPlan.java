package io.confluent.connect.oracle.cdc.plan;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.util.IdFormatter;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.TableSet;
import io.confluent.license.util.StringUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicPartition;

/**
 * A plan for how tables should be placed within topics/partitions.
 */
public interface TablePlacementPlan {

  /**
   * Format: entries of partition=tables, separated by ';'. A blank string yields an empty plan. An
   * entry without a leading number throws IllegalArgumentException. If a table appears twice, the
   * later partition wins.
   */
  static TablePlacementPlan parse(String placementPlan) {
    Builder builder = builder();
    if (StringUtils.isBlank(placementPlan)) {
      return builder.build();
    }
    Pattern partitionPattern = Pattern.compile("(\\d+)=(.*)");
    for (String partitionPlan : placementPlan.split(";")) {
      Matcher matcher = partitionPattern.matcher(partitionPlan);
      if (!matcher.matches()) {
        throw new IllegalArgumentException("Invalid partition plan: '" + partitionPlan + "'");
      }
      int partition = Integer.parseInt(matcher.group(1));
      String tableList = matcher.group(2);
      TableSet tableSet = TableSet.parseCompactString(tableList);
      builder.addTablesToPartition(partition, tableSet);
    }
    return builder.build();
  }

  /**
   * A builder to facilitate building different {@link TablePlacementPlan} implementations.
   */
  class Builder {

    /**
     * A table maps to at most one partition. Defining it again moves it rather than duplicating
     * it.
     */
    private final Map<TableId, Integer> partitionByTableId = new HashMap<>();

    /**
     * Initialize the partition definitions for an existing plan.
     *
     * @param original the existing plan whose partitions are to be used
     * @return this builder for chaining methods
     */
    public Builder definePartitions(TablePlacementPlan original) {
      original.tablesByPartition().entrySet().forEach( e ->
          this.definePartition(e.getKey(), e.getValue())
      );
      return this;
    }

    /**
     * Define the tables for a given partition given a regular expression.
     *
     * @param partition the partition number
     * @param regex     the regular expression selecting which of the supplied tables belong to
     *                  the partition
     * @param from      the tables from which to match against the regular expression
     * @return this builder for chaining methods
     */
    public Builder definePartition(
        int partition,
        String regex,
        TableSet from
    ) {
      return definePartition(partition, Pattern.compile(regex), from);
    }

    /**
     * Define the tables for a given partition given a regular expression.
     *
     * @param partition the partition number
     * @param regex     the regular expression selecting which of the supplied tables belong to
     *                  the partition
     * @param from      the tables from which to match against the regular expression
     * @return this builder for chaining methods
     */
    public Builder definePartition(
        int partition,
        Pattern regex,
        TableSet from
    ) {
      return definePartition(partition, from.includeMatching(regex));
    }

    /**
     * Defines a partition and the tables that belong to it.
     *
     * @param partition the partition number
     * @param tables    the tables that should belong to the partition
     * @return this builder for chaining methods
     */
    public Builder definePartition(
        int partition,
        TableSet tables
    ) {
      tables.stream().forEach(table -> {
        partitionByTableId.put(table, partition);
      });
      return this;
    }

    /**
     * If the table is already placed elsewhere, it is moved to this partition.
     */
    public Builder addTableToPartition(int partition, TableId tableId) {
      partitionByTableId.put(tableId, partition);
      return this;
    }

    public Builder addTablesToPartition(int partition, Iterable<TableId> tableIds) {
      tableIds.forEach(tableId -> {
        partitionByTableId.put(tableId, partition);
      });
      return this;
    }
    
    public Builder addTableToNewPartition(TableId tableId) {
      // This is one past the highest partition in use, or 0 when the builder is empty, e.g.
      // partitions {0, 2} give 3.
      int maxPartition = partitionByTableId.values()
          .stream()
          .max(Integer::compareTo)
          .orElse(-1);
      return addTableToPartition(maxPartition + 1, tableId);
    }

    public Builder addTableToBestPartition(
        TableId tableId,
        Comparator<TableSet> tableSetScorer
    ) {
      if (partitionByTableId.isEmpty()) {
        return addTableToNewPartition(tableId);
      }
      // A temporary plan is built only to group the current tables by partition. The scorer then
      // picks the first partition in sorted order. Ties follow the map's iteration order.
      TablePlacementPlan plan = new MultiPartitionTablePlacementPlan(partitionByTableId);
      LinkedHashMap<Integer, TableSet> byTables = new LinkedHashMap<>();
      plan.tablesByPartition()
          .entrySet()
          .stream()
          .sorted(Map.Entry.comparingByValue(tableSetScorer))
          .forEachOrdered(x -> byTables.put(x.getKey(), x.getValue()));
      int partition = byTables.keySet().stream().findFirst().orElseThrow(IllegalStateException::new);
      return addTableToPartition(partition, tableId);
    }

    public Builder addTablesToBestPartitions(
        int maxPartitions,
        Iterable<TableId> tableIds,
        Comparator<TableSet> tableSetScorer
    ) {
      tableIds.forEach(tableId -> {
        // This compares the number of partitions already in the builder with maxPartitions. While
        // it is lower, each table opens a new partition.
        if (new HashSet<>(partitionByTableId.values()).size() < maxPartitions) {
          addTableToNewPartition(tableId);
        } else {
          addTableToBestPartition(tableId, tableSetScorer);
        }
      });
      return this;
    }

    public Builder addTableToPartitionWithFewestTables(TableId tableId) {
      return addTableToBestPartition(tableId, TableSet.SMALLEST_FIRST);
    }

    /**
     * Spreads out the supplied {@link TableId}s across the maximum of the given number of
     * partitions.
     *
     * @param maxPartitions the maximum number of partitions
     * @param tableIds the tables to add
     * @return this builder for chaining methods
     */
    public Builder addTablesToPartitionsWithFewestTables(
        int maxPartitions,
        Iterable<TableId> tableIds
    ) {
      return addTablesToBestPartitions(maxPartitions, tableIds, TableSet.SMALLEST_FIRST);
    }

    public Builder removeTable(TableId tableId) {
      partitionByTableId.remove(tableId);
      return this;
    }

    /**
     * This is the live key view of the builder's map, so removing from it removes tables from the
     * builder.
     */
    public Set<TableId> tableIds() {
      return partitionByTableId.keySet();
    }

    /**
     * Build the {@link TablePlacementPlan} that matches this builder's specification.
     *
     * @return the {@link TablePlacementPlan} instance
     */
    public TablePlacementPlan build() {
      // The plan keeps this same map, not a copy. Later builder changes show through lookups and
      // tablesByPartition, but not through the cached string or table set.
      return new MultiPartitionTablePlacementPlan(partitionByTableId);
    }
  }

  /**
   * Create a builder for a {@link TablePlacementPlan}.
   *
   * @return the builder
   */
  static Builder builder() {
    return new Builder();
  }

  /**
   * Get the topic partition for the table.
   *
   * @param table the identifier for the table; may not be null
   * @param scn the SCN of interest
   * @return the topic partition number or null if the table was not found
   */
  Integer topicPartitionForTable(TableId table, Scn scn);

  /**
   * Get the tables assigned to a partition.
   *
   * @return the mapping of partition numbers to tables; often empty but never null
   */
  Map<Integer, TableSet> tablesByPartition();

  /**
   * Get the topic partitions in which each table name is placed.
   *
   * @return the mapping of table names to {@link TopicPartition} instances
   */
  Map<TableId, TopicPartition> topicPartitionsByTable(String redoLogTopicName);

  /**
   * Get the set of tables within this plan.
   *
   * @return the tables; never null but may be empty
   */
  TableSet tables();

  /**
   * Get the number of partitions within which the tables are assigned.
   *
   * @return the number of partitions
   */
  default int partitionCount() {
    return tablesByPartition().size();
  }

  /**
   * Get the compact string representation of this plan.
   *
   * @return the string; never null
   */
  String asString();

  /**
   * Get a new instance of a plan containing the subset of this plan's partitions but whose tables
   * reflect only those appearing in the given TableSet.
   *
   * @param subsetOfTables a subset of this instance's tables
   * @return the subsetted plan
   */
  TablePlacementPlan subset(TableSet subsetOfTables);

  /**
   * Implementation of {@link TablePlacementPlan} that maps each table to one partition,
   * regardless of the {@link Scn}.
   */
  class MultiPartitionTablePlacementPlan implements TablePlacementPlan {

    private final Map<TableId, Integer> partitionsByTableId;
    private final String compactString;
    private final TableSet tables;
    
    protected MultiPartitionTablePlacementPlan(Map<TableId, Integer> partitionsByTableId) {
      this.partitionsByTableId = Objects.requireNonNull(partitionsByTableId);
      // The compact string and table set are computed once at construction. Entries are joined
      // with ';', each as partition=tables.
      this.compactString = tablesByPartition().entrySet().stream().map(e -> 
          Integer.toString(e.getKey()) + "=" + e.getValue().asCompactString(IdFormatter.SIMPLE)
      ).collect(Collectors.joining(";"));
      this.tables = new TableSet(partitionsByTableId.keySet());
    }

    @Override
    public Map<Integer, TableSet> tablesByPartition() {
      // A new map is built on every call, so callers may modify the result without affecting the
      // plan.
      Map<Integer, Set<TableId>> tablesByPartition = new HashMap<>();
      partitionsByTableId.entrySet().stream().forEach(entry -> {
        Integer partition = entry.getValue();
        TableId table = entry.getKey();
        tablesByPartition.computeIfAbsent(partition, HashSet::new).add(table);
      });
      return tablesByPartition.entrySet().stream().collect(Collectors.toMap(
          entry -> entry.getKey(), e -> new TableSet(e.getValue()))
      );
    }

    @Override
    public Integer topicPartitionForTable(
        TableId table,
        Scn scn
    ) {
      // The SCN is ignored: a table keeps one partition for all SCNs.
      return partitionsByTableId.get(table);
    }
    
    @Override
    public TableSet tables() {
      return tables;
    }

    @Override
    public TablePlacementPlan subset(TableSet subsetOfTables) {
      TablePlacementPlan.Builder builder = TablePlacementPlan.builder();
      // Tables that are not in this plan are skipped, so the subset never gains tables.
      subsetOfTables.forEach(tableId -> {
        Integer partition = partitionsByTableId.get(tableId);
        if (partition != null) {
          builder.addTableToPartition(partition, tableId);
        }
      });
      return builder.build();
    }

    @Override
    public Map<TableId, TopicPartition> topicPartitionsByTable(String redoLogTopicName) {
      return partitionsByTableId.entrySet().stream().collect(
          Collectors.toMap(
              e -> e.getKey(),
              e -> new TopicPartition(redoLogTopicName, e.getValue())
          )
      );
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      MultiPartitionTablePlacementPlan that = (MultiPartitionTablePlacementPlan) o;
      // Equality depends only on the table-to-partition map. The cached string and table set
      // follow from it.
      return Objects.equals(partitionsByTableId, that.partitionsByTableId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(partitionsByTableId);
    }

    @Override
    public String toString() {
      return asString();
    }

    @Override
    public String asString() {
      return compactString;
    }
    
  }
}
