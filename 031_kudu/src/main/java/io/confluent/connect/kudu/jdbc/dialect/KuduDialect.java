/*
 * Produces Impala SQL for Kudu tables on top of the generic JDBC dialect, and Provider lets the
 * dialect registry pick this class for "impala" JDBC URLs. Type mapping and the CREATE TABLE,
 * ALTER TABLE and UPSERT statements are overridden, building on the generic output where possible.
 * Timestamps are changed in both directions: maybeBindLogical mangles them on write and
 * columnConverterFor unmangles them on read, both with the same db.timezone zone. A change to one
 * of these two steps needs the matching change in the other.
 */
package io.confluent.connect.kudu.jdbc.dialect;

import io.confluent.connect.jdbc.dialect.DatabaseDialect;
import io.confluent.connect.jdbc.dialect.DatabaseDialectProvider;
import io.confluent.connect.jdbc.dialect.GenericDatabaseDialect;
import io.confluent.connect.jdbc.sink.metadata.SinkRecordField;
import io.confluent.connect.jdbc.source.ColumnMapping;
import io.confluent.connect.jdbc.util.ColumnDefinition;
import io.confluent.connect.jdbc.util.ColumnId;
import io.confluent.connect.jdbc.util.ExpressionBuilder;
import io.confluent.connect.jdbc.util.IdentifierRules;
import io.confluent.connect.jdbc.util.TableId;
import io.confluent.connect.kudu.KuduTimeUtil;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Schema;

/**
 * Dialect of Kudu tables through Impala (subprotocol "impala"): identifiers in backticks, Impala's
 * column types, {@code UPSERT INTO}, tables created {@code STORED AS KUDU} with hash partitions on
 * the key and {@code kudu.tablet.replicas} replicas, columns added with {@code ADD COLUMNS}.
 * Timestamps pass the JDBC driver as wall-clock times in {@code db.timezone} (KuduTimeUtil).
 */
public class KuduDialect extends GenericDatabaseDialect {

  public static class Provider extends DatabaseDialectProvider.SubprotocolBasedProvider {
    public Provider() {
      super(KuduDialect.class.getSimpleName(), "impala");
    }

    @Override
    public DatabaseDialect create(AbstractConfig config) {
      return new KuduDialect(config);
    }
  }

  /**
   * Hash partitions of a created table.
   */
  static final int HASH_PARTITIONS = 16;

  private final TimeZone timeZone;

  public KuduDialect(AbstractConfig config) {
    super(config);
    // Read once at construction; TimeZone.getTimeZone returns GMT for an id it does not recognise.
    this.timeZone = TimeZone.getTimeZone(config.getString("db.timezone"));
  }

  @Override
  public IdentifierRules identifierRules() {
    return new IdentifierRules(".", "`", "`");
  }

  @Override
  protected String currentTimestampDatabaseQuery() {
    return "SELECT now()";
  }

  @Override
  protected String getSqlType(SinkRecordField field) {
    // Logical types are checked first because their schema type alone would map wrongly: a
    // Timestamp is INT64 and a Decimal is BYTES, which the switch would send to the generic type
    // and to BINARY.
    if (field.schemaName() != null) {
      if (field.schemaName().equals(Decimal.LOGICAL_NAME)) {
        return super.getSqlType(field);
      }
      if (field.schemaName().equals(org.apache.kafka.connect.data.Timestamp.LOGICAL_NAME)) {
        return "TIMESTAMP";
      }
    }
    // INT16, INT64 and BOOLEAN fall to the generic dialect's mapping. The Date and Time logical
    // types are INT32 underneath, so they come out as INT.
    switch (field.schemaType()) {
      case INT8:
        return "TINYINT";
      case INT32:
        return "INT";
      case FLOAT32:
        return "FLOAT";
      case FLOAT64:
        return "DOUBLE";
      case STRING:
        return "STRING";
      case BYTES:
        return "BINARY";
      default:
        return super.getSqlType(field);
    }
  }

  @Override
  public String buildCreateTableStatement(TableId table, Collection<SinkRecordField> fields) {
    List<String> keys = fields.stream().filter(SinkRecordField::isPrimaryKey)
        .map(SinkRecordField::name).collect(Collectors.toList());
    ExpressionBuilder builder = expressionBuilder();
    // The Kudu clauses follow the whole generic CREATE TABLE text. With key id and
    // kudu.tablet.replicas set to 3, the statement ends PARTITION BY HASH(id) PARTITIONS 16 STORED
    // AS KUDU TBLPROPERTIES ('kudu.num_tablet_replicas'='3'). Key order inside HASH follows the
    // order of fields.
    builder.append(super.buildCreateTableStatement(table, fields));
    builder.append(" PARTITION BY HASH(");
    builder.appendList(",", keys, ExpressionBuilder::appendColumnName);
    builder.append(") PARTITIONS ").append(HASH_PARTITIONS);
    // The replica count is taken from the raw original settings rather than a defined config key,
    // so it is copied into the SQL text exactly as written.
    return builder.append(" STORED AS KUDU TBLPROPERTIES ('kudu.num_tablet_replicas'='")
        .append(config.originalsStrings().get("kudu.tablet.replicas")).append("')").toString();
  }

  @Override
  public List<String> buildAlterTable(TableId table, Collection<SinkRecordField> fields) {
    ExpressionBuilder builder = expressionBuilder();
    // One statement adds every new field, for example ALTER TABLE t ADD COLUMNS (a INT, b STRING),
    // instead of one ALTER per column.
    builder.append("ALTER TABLE ").appendTableName(table).append(" ADD COLUMNS (");
    builder.appendList(", ", fields, this::appendColumnDefinition);
    return List.of(builder.append(")").toString());
  }

  @Override
  public String buildUpsertQueryStatement(
      TableId table, Collection<ColumnId> keyColumns, Collection<ColumnId> nonKeyColumns) {
    // Keys come first, then the other columns, with one placeholder per column. Keys [id] and
    // others [name, at] give UPSERT INTO t (id,name,at) VALUES (?,?,?).
    List<ColumnId> columns = new ArrayList<>(keyColumns);
    columns.addAll(nonKeyColumns);
    ExpressionBuilder builder = expressionBuilder();
    builder.append("UPSERT INTO ").appendTableName(table).append(" (");
    builder.appendList(",", columns, (b, c) -> b.appendColumnName(c.name()));
    builder.append(") VALUES (");
    builder.appendList(",", columns, (b, c) -> b.append("?"));
    return builder.append(")").toString();
  }

  @Override
  protected ColumnConverter columnConverterFor(
      ColumnMapping mapping, ColumnDefinition defn, int col, boolean isJdbc4) {
    if (defn.type() == Types.TIMESTAMP) {
      return rs -> {
        Timestamp value = rs.getTimestamp(col);
        // NULL stays null. Other values are unmangled with the dialect's zone, undoing the shift
        // that was applied when binding.
        return value == null ? null : KuduTimeUtil.unmangleTimestamp(value, timeZone);
      };
    }
    return super.columnConverterFor(mapping, defn, col, isJdbc4);
  }

  @Override
  protected boolean maybeBindLogical(
      PreparedStatement statement, int index, Schema schema, Object value) throws SQLException {
    if (org.apache.kafka.connect.data.Timestamp.LOGICAL_NAME.equals(schema.name())) {
      // The Connect value is a java.util.Date; it becomes a SQL Timestamp with the same epoch
      // millis before mangling. A null is bound as a null timestamp.
      statement.setTimestamp(index, value == null ? null : KuduTimeUtil.mangleTimestamp(
          new Timestamp(((java.util.Date) value).getTime()), timeZone));
      // Returning true tells the generic binder the parameter is already set, so it skips its own
      // binding.
      return true;
    }
    return super.maybeBindLogical(statement, index, schema, value);
  }
}
