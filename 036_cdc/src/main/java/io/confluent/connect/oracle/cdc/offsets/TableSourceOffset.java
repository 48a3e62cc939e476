package io.confluent.connect.oracle.cdc.offsets;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TableSchema;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.StructConverter;
import io.confluent.connect.oracle.cdc.util.TableSet;
import io.confluent.connect.utils.collect.ImmutableList;
import io.confluent.connect.utils.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.storage.OffsetStorageReader;

/**
 * Represents a Connect source offset for a row, as well as the Connect source partition.
 */
public class TableSourceOffset implements Comparable<TableSourceOffset> {
  /**
   * These key strings are persisted in stored partitions. Renaming one means existing offsets no
   * longer match sourcePartitionFor and their tables look new.
   */
  public static final String CATALOG = "catalog";
  public static final String SCHEMA = "schema";
  public static final String TABLE = "table";

  /**
   * The offset key strings are persisted too. SCN and DEFINITION are required by
   * isValidSourceOffset, so renaming either one invalidates every stored offset.
   */
  public static final String SCN = "scn";

  public static final String COMMITTED_SCN = "cscn";

  public static final String DEFINITION = "def";

  public static final String ROWS_PER_SECOND = "rps";

  public static final String ROWS = "rows";


  private final TableId tableId;

  private final Map<String, ?> sourcePartition;

  private final Map<String, ?> sourceOffsets;

  private final Scn scn;

  private final String tableDescription;

  private final Optional<Scn> committedScn;

  private final OptionalLong rowsPerSecond;

  private final OptionalLong rows;

  private final TableSchema tableSchema;

  /**
   * Compares the offsets for the tables contained by {@code tables} (see {@link #forTables(
   *TableSet, OffsetStorageReader, StructConverter)}) with the list of tables.
   *
   * @param tables a {@link TableSet}; may not be null
   * @param reader the {@link OffsetStorageReader}; may not be null
   * @param structConverter struct converter
   * @return the subset whose table names do not have a correspoding source offset.
   */
  public static TableSet tablesWithoutOffsets(
      TableSet tables,
      OffsetStorageReader reader,
      StructConverter structConverter
  ) {
    // Tables are left out only when their stored offset passes both validity checks, so a table
    // with an incomplete offset still counts as having no offset.
    return tables.excluding(forTables(tables, reader, structConverter).keySet());
  }

  /**
   * Get a map of table names to the source offset for that table.
   *
   * @param tables a {@link TableSet}; may not be null
   * @param reader the {@link OffsetStorageReader}; may not be null
   * @param structConverter struct converter
   * @return the map; never null
   */
  public static Map<TableId, TableSourceOffset> forTables(
      TableSet tables,
      OffsetStorageReader reader,
      StructConverter structConverter) {
    Objects.requireNonNull(tables);
    // Keyed by partition map because the reader returns offsets keyed by partition. Map equality
    // is by content, so the returned keys find their table id here.
    Map<Map<String, String>, TableId> tableIdsByPartition = new HashMap<>();
    tables.forEach(tableId -> tableIdsByPartition.put(sourcePartitionFor(tableId), tableId));
    Map<TableId, TableSourceOffset> results = new HashMap<>();
    // With no tables there is nothing to look up, so the reader is not called.
    if (tableIdsByPartition.isEmpty()) {
      return results;
    }
    reader.offsets(tableIdsByPartition.keySet()).entrySet().forEach(e -> {
      Map<String, String> partition = e.getKey();
      // A partition missing any of the three keys is skipped, because the constructor calls
      // toString on each of them and would throw.
      if (!isValidSourcePartition(partition)) {
        return;
      }
      Map<String, ?> offset = e.getValue();
      // An offset without an SCN or a definition is dropped rather than parsed.
      if (offset == null || offset.isEmpty() || !isValidSourceOffset(offset)) {
        return;
      }
      TableId tableId = tableIdsByPartition.get(partition);
      results.put(tableId, new TableSourceOffset(partition, offset, structConverter));
    });
    return results;
  }

  /**
   * Checks that partion object contains table, schema and catalog.
   * @param partition a partition {@link Map Map<String, String>}
   * @return whether table, schema and catalog all exist in partition
   */
  public static boolean isValidSourcePartition(Map<String, String> partition) {
    return partition.containsKey(CATALOG)
      && partition.containsKey(SCHEMA)
      && partition.containsKey(TABLE);
  }

  /**
   * Checks that offset object contains scn and definition fileds.
   * @param partition a offset {@link Map Map<String, ?>}
   * @return whether scn and definition both exist in offset
   */
  public static boolean isValidSourceOffset(Map<String, ?> partition) {
    return partition.containsKey(SCN)
      && partition.containsKey(DEFINITION);
  }

  public static Map<String, String> sourcePartitionFor(TableId tableId) {
    return ImmutableMap.of(
        CATALOG, tableId.catalogName(),
        SCHEMA, tableId.schemaName(),
        TABLE, tableId.tableName()
    );
  }

  /**
   * Construct a TableSourceOffset.
   *
   * @param sourcePartition        a {@link Map Map&lt;String, ?&gt;}
   * @param sourceOffsets          a {@link Map Map&lt;String, ?&gt;}
   * @param structConverter        struct converter
   */
  public TableSourceOffset(Map<String, ?> sourcePartition, Map<String, ?> sourceOffsets,
      StructConverter structConverter) {
    this.sourcePartition = Objects.requireNonNull(sourcePartition);
    this.sourceOffsets = Objects.requireNonNull(sourceOffsets);
    // Assumes isValidSourcePartition holds; a missing key throws NullPointerException.
    String catalog = sourcePartition.get(CATALOG).toString();
    String schema = sourcePartition.get(SCHEMA).toString();
    String table = sourcePartition.get(TABLE).toString();
    this.tableId = new TableId(catalog, schema, table);
    // The SCN must be stored as a String, as constructOffsetsMap writes it. Any other type fails
    // the cast.
    this.scn = Scn.parseScn((String) sourceOffsets.get(SCN));
    this.committedScn = Scn.parseOptionalScn(sourceOffsets.get(COMMITTED_SCN));

    // Absent means empty. A present value is parsed from its text, so a non-numeric value throws
    // NumberFormatException.
    Object rowsPerSecond = sourceOffsets.get(ROWS_PER_SECOND);
    this.rowsPerSecond =
        rowsPerSecond == null
        ? OptionalLong.empty()
        : OptionalLong.of(Long.parseLong(rowsPerSecond.toString()));

    Object rows = sourceOffsets.get(ROWS);
    this.rows = rows == null
        ? OptionalLong.empty()
        : OptionalLong.of(Long.parseLong(rows.toString()));

    // Required. A missing definition throws NullPointerException.
    this.tableDescription = sourceOffsets.get(DEFINITION).toString();

    this.tableSchema = TableSchema.parseFromDescription(this.tableId, tableDescription,
        structConverter);
  }

  public Map<String, ?> sourceOffsets() {
    // Returns a copy, so callers may change it without affecting this offset.
    return new HashMap<>(this.sourceOffsets);
  }

  public Map<String, ?> sourcePartition() {
    // Returned as is, not copied.
    return this.sourcePartition;
  }

  public Scn scn() {
    return this.scn;
  }

  public TableId tableId() {
    return this.tableId;
  }

  public String tableDescription() {
    return this.tableDescription;
  }

  public TableSchema tableSchema() {
    return this.tableSchema;
  }

  public OptionalLong rowCount() {
    return this.rows;
  }

  public OptionalLong rowChangesPerSecond() {
    return this.rowsPerSecond;
  }

  /**
   * Create the offsets map for a specific record context.
   */
  public static Map<String, ?> offsetsWith(OracleCdcRecordContext context) {
    // The primary key field names go into the stored definition; with no key struct the list is
    // empty.
    Optional<Struct> pk = context.primaryKeyStruct();
    List<String> pkFields = pk.isPresent()
        ? pk.get().schema().fields().stream()
            .map(Field::name)
            .collect(Collectors.toList())
        : ImmutableList.of();
    TableSchema schema = new TableSchema(
        context.fullQualifiedTableName(),
        pkFields, context.tableSchema());

    return constructOffsetsMap(context, schema);
  }

  /**
   * Create the offsets map for a specific record context with empty primary key.
   *
   * @return Offset record for error msg.
   */
  public static Map<String, ?> getOffsetForErrorRecord(OracleCdcRecordContext context) {
    // Same as offsetsWith, but the definition lists no primary key fields.
    TableSchema schema = new TableSchema(
        context.fullQualifiedTableName(),
        ImmutableList.of(), context.tableSchema());
    return constructOffsetsMap(context, schema);
  }
  private static Map<String, ?> constructOffsetsMap(final OracleCdcRecordContext context,
      final TableSchema schema) {
    Map<String, String> result = new HashMap<>();
    result.put(SCN, context.scn().toString());

    // The key is always written. Its value is null when the context has no committed SCN, and that
    // null is what parseOptionalScn later receives.
    result.put(
        COMMITTED_SCN,
        context.committedScn() == null ? null : context.committedScn().toString()
    );
    result.put(DEFINITION, schema.toDescription());
    // Written as text and read back with Long.parseLong in the constructor.
    result.put(ROWS_PER_SECOND, Long.toString(context.rowChangesPerSecond()));
    result.put(ROWS, Long.toString(context.rowCount()));
    return result;
  }

  @Override
  public int hashCode() {
    // Uses a subset of the fields that equals compares, so equal offsets still hash alike.
    return Objects.hash(tableId, scn);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof TableSourceOffset) {
      TableSourceOffset that = (TableSourceOffset) obj;
      return this.tableId().equals(that.tableId()) && this.scn().equals(that.scn())
          && this.tableDescription().equals(that.tableDescription());
    }
    return false;
  }

  @Override
  public String toString() {
    return super.toString();
  }

  @Override
  public int compareTo(TableSourceOffset that) {
    // Orders by table, then SCN. The description is ignored, so this can return 0 for offsets that
    // equals treats as different.
    int diff = this.tableId().compareTo(that.tableId());
    if (diff != 0) {
      return diff;
    }
    return this.scn().compareTo(that.scn());
  }
}
