package io.confluent.connect.oracle.cdc.plan;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TablePartition;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.TableSet;
import io.confluent.license.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plan for assigning snapshot points for each table and optionally for each partition within a
 * table.
 *
 */
public class SnapshotAssignmentPlan {

  /**
   * Splits a segment at its first '=' into the table id and the assignment. The assignment may be
   * empty.
   */
  private static final Pattern PART_PATTERN = Pattern.compile("([^=]+)=(.*)");
  /**
   * Matches position/name:scn, for example "2/P2:300". The name cannot contain '=', but it may
   * contain ':' or '/', because the SCN is taken from the digits after the last ':'.
   */
  private static final Pattern PARTITION_PATTERN = Pattern.compile("(\\d+)/([^=]+):(\\d+)");
  /**
   * Accepts decimal digits only, so a signed or empty SCN is rejected.
   */
  private static final Pattern SCN_PATTERN = Pattern.compile("(\\d+)");
  /**
   * EMPTY is built during class initialization, before log is assigned, so the constructor path
   * must not log.
   */
  private static final SnapshotAssignmentPlan EMPTY = SnapshotAssignmentPlan.builder().build();
  private static final Logger log = LoggerFactory.getLogger(SnapshotAssignmentPlan.class);

  /**
   * Get the empty plan, which is used when no assignments are needed.
   *
   * @return the empty plan; never null
   */
  public static SnapshotAssignmentPlan empty() {
    return EMPTY;
  }

  /**
   * Parse a string representation of a <code>SnapshotAssignmentPlan</code>. The representation
   * consists of multiple semicolon separated assignments for tables, each encoded as
   * <code>[tableid]=[assignment-plan]</code>. The <code>assignment-plan</code> section is either
   * the SCN or a comma separated list of <code>[position]/[name]:[scn]</code> table partition
   * segments.
   *
   * @param placementPlan the compact representation of the placement plan; may be null if there are
   *                      no tables or table partitions and all defaults should apply
   * @return the plan; never null
   * @throws IllegalArgumentException if the placement plan is invalid
   */
  public static SnapshotAssignmentPlan parse(String placementPlan) {
    Builder builder = builder();
    // Null, empty or whitespace-only input returns the shared empty plan.
    if (StringUtils.isBlank(placementPlan)) {
      return empty();
    }
    // Segments without '=', including empty ones between consecutive semicolons, do not match and
    // are skipped without error.
    for (String partitionPlan : placementPlan.split(";")) {
      Matcher matcher = PART_PATTERN.matcher(partitionPlan);
      if (matcher.matches()) {
        // We match the table id and assignment format
        TableId tableId = TableId.parseUnquoted(matcher.group(1));
        String value = matcher.group(2);
        // A '/' anywhere in the value selects the partition format, and then every comma-separated
        // entry must match PARTITION_PATTERN.
        if (value.contains("/")) {
          // We match the tablePartition(s) format, so parse each partition segment
          for (String partition : value.split(",")) {
            Matcher parts = PARTITION_PATTERN.matcher(partition);
            if (!parts.matches()) {
              throw new IllegalArgumentException(
                  String.format(
                      "Invalid partition pattern '%s' in plan '%s'",
                      partition,
                      placementPlan
                  )
              );
            }
            // A number too large for int or long throws NumberFormatException. That is an
            // IllegalArgumentException, so the documented contract still holds.
            int position = Integer.parseInt(parts.group(1));
            String partitionName = parts.group(2);
            Long scnValue = Long.parseLong(parts.group(3));
            TablePartition tablePartition = new TablePartition(
                tableId,
                partitionName,
                position
            );
            // A table given both with and without partitions makes the builder throw. A repeated
            // table or partition keeps the last SCN.
            builder.addTablePartition(tablePartition, new Scn(scnValue));
          }
        } else if (SCN_PATTERN.matcher(value).matches()) {
          // We match the simple table format
          Long scnValue = Long.parseLong(value);
          builder.addTable(tableId, new Scn(scnValue));
        } else {
          throw new IllegalArgumentException(
              String.format("Invalid segment '%s' in plan '%s'", partitionPlan, placementPlan)
          );
        }
      }
    }
    return builder.build();
  }

  /**
   * Get a builder of {@link SnapshotAssignmentPlan} instances.
   *
   * @return the builder; never null
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder of {@link SnapshotAssignmentPlan} instances.
   */
  public static class Builder {

    private final Map<TablePartition, Scn> scnByTablePartitions = new HashMap<>();
    private final Map<TableId, Scn> scnByTableIds = new HashMap<>();
    /**
     * Records which tables have partition entries, so addTable can refuse them without scanning
     * the partition map.
     */
    private final Set<TableId> partitionedTables = new HashSet<>();

    /**
     * Add an SCN assignment for the given table partition.
     *
     * @param tablePartition the table partition
     * @param scn            the assigned SCN
     * @return this builder instance for chaining together methods; never null
     * @throws IllegalArgumentException if the table was already added without partitions
     * @see #addTable(TableId, Scn)
     */
    public Builder addTablePartition(TablePartition tablePartition, Scn scn) {
      TableId tableId = tablePartition.tableId();
      if (scnByTableIds.containsKey(tableId)) {
        log.debug("Table {} is already defined to have no partitions", tableId);
        throw new IllegalArgumentException(
            String.format("Table %s is already defined to have no partitions", tableId)
        );
      }
      partitionedTables.add(tableId);
      scnByTablePartitions.put(tablePartition, scn);
      return this;
    }

    /**
     * Add an SCN assignment for the given non-partitioned table.
     *
     * @param tableId               the ID of the table for which the SCN is to be assigned
     * @param scn                   the assigned SCN for this table
     * @return this builder instance for chaining together methods; never null
     * @throws IllegalArgumentException if a partition of the table was already added
     */
    public Builder addTable(TableId tableId, Scn scn) {
      if (partitionedTables.contains(tableId)) {
        log.debug("Table {} is already defined to have at least one partition", tableId);
        throw new IllegalArgumentException(
            String.format("Table %s is already defined to have at least one partition", tableId)
        );
      }
      scnByTableIds.put(tableId, scn);
      return this;
    }

    /**
     * Determine the total number of tables and table partitions defined in this builder.
     *
     * @return the total number of tables and their partitions in this builder
     */
    public int count() {
      return scnByTableIds.size() + scnByTablePartitions.size();
    }

    /**
     * Build the {@link SnapshotAssignmentPlan} instance.
     *
     * @return the placement plan; never null
     */
    public SnapshotAssignmentPlan build() {
      return new SnapshotAssignmentPlan(this);
    }
  }

  private final Map<TablePartition, Scn> scnByTablePartitions;
  private final Map<TableId, Scn> scnByTableIds;
  private final TableSet tableSet;
  private final String compactString;

  /**
   * The builder's maps are copied, so later builder calls do not alter this plan.
   */
  protected SnapshotAssignmentPlan(Builder builder) {
    this.scnByTableIds = Collections.unmodifiableMap(new HashMap<>(builder.scnByTableIds));
    this.scnByTablePartitions = Collections
        .unmodifiableMap(new HashMap<>(builder.scnByTablePartitions));

    // The compact string uses the same format parse reads. Simple tables come first in sorted
    // order. Partitioned tables follow, in the order of their first sorted partition, each with
    // its partitions in sorted order. For example, partitions 1/P1 at SCN 10 and 2/P2 at SCN 20 of
    // table T give "T=1/P1:10,2/P2:20", with T in the table id's string form.
    List<String> parts = new ArrayList<>();

    // Compute the compact string

    // Add the simple tables ...
    scnByTableIds
        .keySet()
        .stream()
        .sorted()
        .forEach(
            tableId -> {
              Scn scn = scnByTableIds.get(tableId);
              parts.add(String.format("%s=%s", tableId, scn));
            }
        );

    // Add the partitioned tables ...
    Map<TableId, String> partitionPartsByTableId = new LinkedHashMap<>();
    scnByTablePartitions
        .keySet()
        .stream()
        .sorted()
        .forEach(
            partition -> {
              TableId tableId = partition.tableId();
              Scn scn = scnByTablePartitions.get(partition);
              // Appends each partition to its table's entry, keeping the sorted order.
              partitionPartsByTableId.compute(
                  tableId,
                  (id, part) -> {
                    String newPart = String.format(
                        "%d/%s:%d",
                        partition.position(),
                        partition.name(),
                        scn.value()
                    );
                    return part == null ? newPart : part + "," + newPart;
                  }
              );
            }
        );
    partitionPartsByTableId.forEach(
        (tableId, partitionParts) -> parts.add(
            String.format("%s=%s", tableId, partitionParts)
        )
    );

    // Combine all parts into a single compact string ...
    this.compactString = String.join(";", parts);

    // And compute the set of tables ...
    Set<TableId> all = new HashSet<>(this.scnByTableIds.keySet());
    // Each partitioned table is counted once, alongside the non-partitioned tables.
    all.addAll(partitionPartsByTableId.keySet());
    this.tableSet = new TableSet(all);
  }

  /**
   * Get the optional assigned SCN for the given table partition.
   *
   * @param tablePartition the table partition
   * @return the assigned SCN for the table partition, or empty Optional if no SCN was
   *     defined for the partition
   */
  public Optional<Scn> scnForTablePartition(TablePartition tablePartition) {
    Scn scn = scnByTablePartitions.get(tablePartition);
    return Optional.ofNullable(scn);
  }

  /**
   * Get the optional assigned SCN for the given non-partitioned table.
   *
   * @param id the table ID
   * @return the assigned SCN for the table, or empty Optional if no SCN was defined for the
   *     table
   */
  public Optional<Scn> scnForTable(TableId id) {
    Scn scn = scnByTableIds.get(id);
    return Optional.ofNullable(scn);
  }

  /**
   * Get the set of all tables planned for snapshot assignment.
   *
   * @return all tables in the plan; never null
   */
  public TableSet allTables() {
    return tableSet;
  }

  /**
   * Get the set of non-partitioned tables defined in this plan.
   *
   * @return the non-partitioned tables for which an SCN is specified; never null
   */
  public TableSet tables() {
    // Returns a fresh set on each call, so changes to it do not affect the plan.
    return new TableSet(scnByTableIds.keySet());
  }

  /**
   * Get all of the table partitions defined in this plan with custom SCNs.
   *
   * @return the set of table partitions defined in this plan; never null
   */
  public Set<TablePartition> tablePartitions() {
    // Returns a fresh copy on each call, so changes to it do not affect the plan.
    return new HashSet<>(scnByTablePartitions.keySet());
  }

  /**
   * Determine the number of non-partitioned tables defined in this plan.
   *
   * @return the number of non-partitioned tables defined in this plan
   */
  public int tableCount() {
    return scnByTableIds.size();
  }

  /**
   * Determine the number of table partitions defined in this plan
   *
   * @return the number of table partitions defined in this plan
   */
  public int tablePartitionCount() {
    return scnByTablePartitions.size();
  }

  /**
   * Determine the total number of tables and table partitions for which this plan specifies custom
   * SCNs.
   *
   * @return the total number of tables and their partitions for which this plan specifies custom
   *     SCNs
   */
  public int size() {
    return tableCount() + tablePartitionCount();
  }

  /**
   * Determine whether this plan specifies custom SCNs for any tables or table partitions.
   *
   * @return true if there are no custom SCNs in this plan, or false if there is at least one custom
   *     SCN
   */
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SnapshotAssignmentPlan that = (SnapshotAssignmentPlan) o;
    // Equality and hashing rest on the compact string. Because that string is built in sorted
    // order, plans with the same assignments are equal whatever order they were added in.
    return Objects.equals(compactString, that.compactString);
  }

  @Override
  public int hashCode() {
    return this.compactString.hashCode();
  }

  /**
   * Get the string representation of this plan. This method is equivalent to {@link
   * #asString()}.
   *
   * @return the string representation of this plan; never null
   */
  @Override
  public String toString() {
    return asString();
  }

  /**
   * Get the string representation of this plan.
   *
   * @return the string representation of this plan; never null
   */
  public String asString() {
    return compactString;
  }
}
