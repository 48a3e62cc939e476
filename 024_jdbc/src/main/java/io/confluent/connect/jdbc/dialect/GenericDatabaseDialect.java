/*
 * Connects through DriverManager with retries and keeps one connection for reuse. It reads table,
 * column and primary-key metadata, maps JDBC column types to Connect schemas and per-column value
 * readers for the source side, and builds INSERT, UPDATE, DELETE and DDL text for the sink side.
 * It also binds record values to statement placeholders in the order those statements define. The
 * cached connection and the driver info are shared state, filled by getConnection and cleared by
 * close, and both of those methods are synchronized. Subclasses adjust behaviour through the
 * protected hooks, such as getSqlType, maybeBindLogical, columnConverterFor and
 * currentTimestampDatabaseQuery.
 */
package io.confluent.connect.jdbc.dialect;

import io.confluent.connect.jdbc.sink.JdbcSinkConfig;
import io.confluent.connect.jdbc.sink.metadata.FieldsMetadata;
import io.confluent.connect.jdbc.sink.metadata.SchemaPair;
import io.confluent.connect.jdbc.sink.metadata.SinkRecordField;
import io.confluent.connect.jdbc.source.ColumnMapping;
import io.confluent.connect.jdbc.source.JdbcSourceConnectorConfig;
import io.confluent.connect.jdbc.source.TimestampIncrementingCriteria;
import io.confluent.connect.jdbc.util.ColumnDefinition;
import io.confluent.connect.jdbc.util.ColumnId;
import io.confluent.connect.jdbc.util.ExpressionBuilder;
import io.confluent.connect.jdbc.util.IdentifierRules;
import io.confluent.connect.jdbc.util.JdbcDriverInfo;
import io.confluent.connect.jdbc.util.QuoteMethod;
import io.confluent.connect.jdbc.util.TableDefinition;
import io.confluent.connect.jdbc.util.TableId;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dialect of any database with a JDBC driver: standard SQL, identifiers in double quotes,
 * metadata from {@link DatabaseMetaData}. It has no upsert. Dialects of particular databases
 * extend it.
 */
public class GenericDatabaseDialect implements DatabaseDialect {

  /**
   * No subprotocols are passed, so score is 0 for every URL and findBestFor never picks this
   * provider by score. The generic dialect is reached by its simple class name through
   * DatabaseDialects.create or as findBestFor's fallback.
   */
  public static class Provider extends DatabaseDialectProvider.SubprotocolBasedProvider {
    public Provider() {
      super(GenericDatabaseDialect.class.getSimpleName());
    }

    @Override
    public DatabaseDialect create(AbstractConfig config) {
      return new GenericDatabaseDialect(config);
    }
  }

  /**
   * DATE values are read and bound with UTC whatever db.timezone says; only TIME and TIMESTAMP use
   * the configured zone.
   */
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  protected final Logger log = LoggerFactory.getLogger(getClass());
  protected final AbstractConfig config;
  /**
   * Comes from db.timezone; TimeZone.getTimeZone gives GMT for an ID it does not recognise. TIME
   * and TIMESTAMP conversions and the timestamp criteria use this zone.
   */
  private final TimeZone timeZone;
  /**
   * Single cached connection, read and replaced only under the object's lock by getConnection and
   * close.
   */
  private Connection connection;
  /**
   * Null until the first successful connection; jdbcDriverInfo substitutes 4.0 until then.
   */
  private JdbcDriverInfo driverInfo;

  public GenericDatabaseDialect(AbstractConfig config) {
    this.config = config;
    this.timeZone = TimeZone.getTimeZone(config.getString("db.timezone"));
  }

  @Override
  public String name() {
    return getClass().getSimpleName();
  }

  // --- connections

  @Override
  public synchronized Connection getConnection() throws SQLException {
    // A cached connection is reused only if it passes a validity check of up to 5 seconds;
    // otherwise close discards it before a new one is opened.
    if (connection != null && isConnectionValid(connection, 5)) {
      return connection;
    }
    close();
    Properties props = new Properties();
    // User and password go into the driver properties only when they are configured, so a URL that
    // carries its own credentials is left alone.
    if (config.getString("connection.user") != null) {
      props.put("user", config.getString("connection.user"));
    }
    Password password = config.getPassword("connection.password");
    if (password != null) {
      props.put("password", password.value());
    }
    int attempts = config.getInt("connection.attempts");
    // Attempts count from 1. With connection.attempts at 3, failures on tries 1 and 2 each log a
    // warning and sleep connection.backoff.ms, and a failure on try 3 is rethrown. A value of 1 or
    // less rethrows the first failure with no sleep.
    for (int attempt = 1; ; attempt++) {
      try {
        connection = DriverManager.getConnection(config.getString("connection.url"), props);
        DatabaseMetaData metadata = connection.getMetaData();
        // The driver's JDBC version is recorded on every new connection; createColumnConverter
        // uses it to choose between getNString and getString.
        driverInfo = new JdbcDriverInfo(metadata.getJDBCMajorVersion(),
            metadata.getJDBCMinorVersion());
        return connection;
      } catch (SQLException e) {
        if (attempt >= attempts) {
          throw e;
        }
        log.warn("Connection attempt {} of {} to {} failed", attempt, attempts, identifier(), e);
        try {
          Thread.sleep(config.getLong("connection.backoff.ms"));
        } catch (InterruptedException ie) {
          // The interrupt flag is restored and the retry loop ends with the connection error, so a
          // stopping thread is not held up by further attempts.
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
  }

  @Override
  public boolean isConnectionValid(Connection connection, int timeoutSeconds)
      throws SQLException {
    return connection.isValid(timeoutSeconds);
  }

  @Override
  public synchronized void close() {
    // A failure to close is only logged, and the field is always cleared, so the next
    // getConnection opens a fresh connection instead of reusing a broken one.
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        log.warn("Failed to close the connection to {}", identifier(), e);
      }
      connection = null;
    }
  }

  @Override
  public String identifier() {
    return name() + " on " + config.getString("connection.url");
  }

  protected JdbcDriverInfo jdbcDriverInfo() {
    // Before any connection exists, JDBC 4.0 is assumed, which makes national-character columns
    // read through getNString.
    return driverInfo != null ? driverInfo : new JdbcDriverInfo(4, 0);
  }

  @Override
  public void setConnectionIsolationMode(
      Connection connection, JdbcSourceConnectorConfig.TransactionIsolationMode mode) {
    try {
      // Each mode maps to the matching java.sql.Connection constant; any mode not listed leaves
      // the connection's isolation unchanged. A driver's refusal becomes a ConnectException.
      switch (mode) {
        case READ_UNCOMMITTED:
          connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
          break;
        case READ_COMMITTED:
          connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
          break;
        case REPEATABLE_READ:
          connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
          break;
        case SERIALIZABLE:
          connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
          break;
        default:
      }
    } catch (SQLException e) {
      throw new ConnectException("Failed to set the isolation mode " + mode, e);
    }
  }

  @Override
  public PreparedStatement createPreparedStatement(Connection db, String sqlQuery)
      throws SQLException {
    log.trace("Preparing {}", sqlQuery);
    return db.prepareStatement(sqlQuery);
  }

  // --- names

  @Override
  public IdentifierRules identifierRules() {
    return IdentifierRules.DEFAULT;
  }

  @Override
  public ExpressionBuilder expressionBuilder() {
    // A fresh builder is made for each statement, and it quotes identifiers as
    // quote.sql.identifiers says.
    return new ExpressionBuilder(identifierRules())
        .setQuoteIdentifiers(QuoteMethod.get(config.getString("quote.sql.identifiers")));
  }

  @Override
  public TableId parseTableIdentifier(String fqn) {
    // Parts are taken from the right: "db.sales.orders" gives catalog db, schema sales and table
    // orders; "sales.orders" leaves the catalog null; "orders" leaves both null; in "a.b.c.d" the
    // leading "a" is dropped.
    List<String> parts = identifierRules().parseQualifiedIdentifier(fqn);
    int n = parts.size();
    return new TableId(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null,
        parts.get(n - 1));
  }

  // --- time

  protected String currentTimestampDatabaseQuery() {
    // Hook for databases that need another query to report their current time; currentTimeOnDB
    // reads the first column of its first row.
    return "SELECT CURRENT_TIMESTAMP";
  }

  @Override
  public Timestamp currentTimeOnDB(Connection conn, Calendar cal)
      throws SQLException, ConnectException {
    String query = currentTimestampDatabaseQuery();
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
      if (rs.next()) {
        // The calendar supplied by the caller sets the zone in which the driver reads the
        // timestamp.
        return rs.getTimestamp(1, cal);
      }
      // An empty result is an error, so callers never get a null time.
      throw new ConnectException("No current time from " + this + " with '" + query + "'");
    }
  }

  // --- metadata

  @Override
  public List<TableId> tableIds(Connection conn) throws SQLException {
    // table.types applies only when the configuration defines it; otherwise only ordinary tables
    // are listed. Null catalog and schema with the pattern "%" cover every catalog and schema the
    // driver reports.
    String[] types = config.values().containsKey("table.types")
        ? config.getList("table.types").toArray(new String[0]) : new String[] {"TABLE"};
    List<TableId> result = new ArrayList<>();
    try (ResultSet rs = conn.getMetaData().getTables(null, null, "%", types)) {
      while (rs.next()) {
        // Columns 1 to 3 of getTables are the catalog, schema and table name, as the JDBC metadata
        // standard orders them.
        result.add(new TableId(rs.getString(1), rs.getString(2), rs.getString(3)));
      }
    }
    return result;
  }

  @Override
  public boolean tableExists(Connection conn, TableId table) throws SQLException {
    // Passing null as the table types counts an object of any type as existing.
    try (ResultSet rs = conn.getMetaData().getTables(
        table.catalogName(), table.schemaName(), table.tableName(), null)) {
      return rs.next();
    }
  }

  @Override
  public Map<ColumnId, ColumnDefinition> describeColumns(
      Connection conn, String tableCatalog, String tableSchema) throws SQLException {
    // Null patterns describe every column of every table in the given catalog and schema.
    return describeColumns(conn, tableCatalog, tableSchema, null, null);
  }

  @Override
  public Map<ColumnId, ColumnDefinition> describeColumns(
      Connection conn, String tableCatalog, String tableSchema, String tablePattern,
      String columnPattern) throws SQLException {
    DatabaseMetaData metadata = conn.getMetaData();
    // LinkedHashMap keeps the order in which the driver reports the columns, which later becomes
    // the field order of schemas and tables.
    Map<ColumnId, ColumnDefinition> result = new LinkedHashMap<>();
    try (ResultSet rs = metadata.getColumns(tableCatalog, tableSchema, tablePattern,
        columnPattern)) {
      while (rs.next()) {
        TableId table = new TableId(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"),
            rs.getString("TABLE_NAME"));
        ColumnId id = new ColumnId(table, rs.getString("COLUMN_NAME"));
        // Any nullability other than columnNoNulls, including columnNullableUnknown, counts as
        // optional. Every column starts outside the primary key, and the second pass below marks
        // key columns.
        result.put(id, new ColumnDefinition(id, rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"),
            rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
            rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, false));
      }
    }
    // Distinct tables are collected first so that each table's primary keys are fetched once.
    // computeIfPresent only marks columns already described, so key columns outside columnPattern
    // are not added.
    for (TableId table : result.keySet().stream().map(ColumnId::tableId).distinct()
        .collect(Collectors.toList())) {
      try (ResultSet rs = metadata.getPrimaryKeys(
          table.catalogName(), table.schemaName(), table.tableName())) {
        while (rs.next()) {
          result.computeIfPresent(new ColumnId(table, rs.getString("COLUMN_NAME")),
              (id, defn) -> defn.asPartOfPrimaryKey());
        }
      }
    }
    return result;
  }

  @Override
  public Map<ColumnId, ColumnDefinition> describeColumns(ResultSetMetaData rsmd)
      throws SQLException {
    Map<ColumnId, ColumnDefinition> result = new LinkedHashMap<>();
    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
      // Catalog, schema and table come from the result-set metadata, which may be empty for
      // computed columns. The column label is kept beside the name so that aliases reach the
      // schema.
      TableId table = new TableId(rsmd.getCatalogName(i), rsmd.getSchemaName(i),
          rsmd.getTableName(i));
      ColumnId id = new ColumnId(table, rsmd.getColumnName(i), rsmd.getColumnLabel(i));
      result.put(id, new ColumnDefinition(id, rsmd.getColumnType(i), rsmd.getColumnTypeName(i),
          rsmd.getPrecision(i), rsmd.getScale(i),
          rsmd.isNullable(i) != ResultSetMetaData.columnNoNulls, false));
    }
    return result;
  }

  @Override
  public TableDefinition describeTable(Connection conn, TableId tableId) throws SQLException {
    Map<ColumnId, ColumnDefinition> columns = describeColumns(conn, tableId.catalogName(),
        tableId.schemaName(), tableId.tableName(), null);
    // A table with no columns is reported as null, which marks it as absent.
    return columns.isEmpty() ? null : new TableDefinition(tableId, columns.values());
  }

  @Override
  public Map<ColumnId, ColumnDefinition> describeColumnsByQuerying(
      Connection conn, TableId tableId) throws SQLException {
    // WHERE 1 = 0 returns no rows, yet executing the query still yields the table's column
    // metadata.
    String sql = expressionBuilder().append("SELECT * FROM ").appendTableName(tableId)
        .append(" WHERE 1 = 0").toString();
    try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
      return describeColumns(rs.getMetaData());
    }
  }

  /**
   * The generic dialect accepts every column type; this is an override point for dialects with
   * restrictions.
   */
  @Override
  public void validateSpecificColumnTypes(ResultSetMetaData metadata, List<ColumnId> columns) {
  }

  // --- source: rows to records

  @Override
  public TimestampIncrementingCriteria criteriaFor(
      ColumnId incrementingColumn, List<ColumnId> timestampColumns) {
    // The criteria compare timestamps in the configured db.timezone.
    return new TimestampIncrementingCriteria(incrementingColumn, timestampColumns, timeZone);
  }

  @Override
  public String addFieldToSchema(ColumnDefinition defn, SchemaBuilder builder) {
    // The alias is preferred, so "SELECT price AS cost" produces a field named cost.
    String name = defn.id().aliasOrName();
    SchemaBuilder field;
    switch (defn.type()) {
      case Types.BOOLEAN:
      case Types.BIT:
        field = SchemaBuilder.bool();
        break;
      case Types.TINYINT:
        field = SchemaBuilder.int8();
        break;
      case Types.SMALLINT:
        field = SchemaBuilder.int16();
        break;
      case Types.INTEGER:
        field = SchemaBuilder.int32();
        break;
      case Types.BIGINT:
        field = SchemaBuilder.int64();
        break;
      case Types.REAL:
        field = SchemaBuilder.float32();
        break;
      case Types.FLOAT:
      case Types.DOUBLE:
        field = SchemaBuilder.float64();
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        // A negative scale is clamped to 0: a NUMERIC with scale -2 becomes a Connect Decimal with
        // scale 0, matching the converter's rounding below.
        field = Decimal.builder(Math.max(defn.scale(), 0));
        break;
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB:
      case Types.SQLXML:
        field = SchemaBuilder.string();
        break;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
        field = SchemaBuilder.bytes();
        break;
      case Types.DATE:
        field = Date.builder();
        break;
      case Types.TIME:
      case Types.TIME_WITH_TIMEZONE:
        field = Time.builder();
        break;
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        field = org.apache.kafka.connect.data.Timestamp.builder();
        break;
      default:
        log.warn("Column {} of type {} ({}) is left out of the records", name, defn.typeName(),
            defn.type());
        // Columns of other types get no field, and null is returned instead of a field name; the
        // column's value is still read by the default converter.
        return null;
    }
    // Fields of nullable columns are optional, so a NULL value fits the schema.
    builder.field(name, defn.isOptional() ? field.optional().build() : field.build());
    return name;
  }

  @Override
  public ColumnConverter createColumnConverter(ColumnMapping mapping) {
    // The driver's JDBC version, or 4.0 before any connection exists, decides how
    // national-character columns are read.
    return columnConverterFor(mapping, mapping.columnDefn(), mapping.columnNumber(),
        jdbcDriverInfo().jdbcVersionAtLeast(4, 0));
  }

  protected ColumnConverter columnConverterFor(
      ColumnMapping mapping, ColumnDefinition defn, int col, boolean isJdbc4) {
    ColumnConverter converter;
    switch (defn.type()) {
      case Types.BOOLEAN:
      case Types.BIT:
        // Each converter reads by column number.
        converter = rs -> rs.getBoolean(col);
        break;
      case Types.TINYINT:
        converter = rs -> rs.getByte(col);
        break;
      case Types.SMALLINT:
        converter = rs -> rs.getShort(col);
        break;
      case Types.INTEGER:
        converter = rs -> rs.getInt(col);
        break;
      case Types.BIGINT:
        converter = rs -> rs.getLong(col);
        break;
      case Types.REAL:
        converter = rs -> rs.getFloat(col);
        break;
      case Types.FLOAT:
      case Types.DOUBLE:
        converter = rs -> rs.getDouble(col);
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        // The scale is fixed once per column and values are rounded half up to it: with scale 2,
        // 1.235 becomes 1.24 and 1.2 becomes 1.20.
        int scale = Math.max(defn.scale(), 0);
        converter = rs -> {
          BigDecimal value = rs.getBigDecimal(col);
          return value == null ? null : value.setScale(scale, java.math.RoundingMode.HALF_UP);
        };
        break;
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.NCLOB:
        // Only the national-character types use getNString, and only on JDBC 4 or later. CHAR,
        // VARCHAR and the other character types fall to the default getString.
        converter = isJdbc4 ? rs -> rs.getNString(col) : rs -> rs.getString(col);
        break;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
        converter = rs -> rs.getBytes(col);
        break;
      case Types.DATE:
        // A new Calendar is made on each read, and DATE uses UTC so that the day is not shifted by
        // db.timezone.
        converter = rs -> rs.getDate(col, Calendar.getInstance(UTC));
        break;
      case Types.TIME:
      case Types.TIME_WITH_TIMEZONE:
        converter = rs -> rs.getTime(col, Calendar.getInstance(timeZone));
        break;
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        converter = rs -> rs.getTimestamp(col, Calendar.getInstance(timeZone));
        break;
      default:
        // Types without a case, including those that addFieldToSchema leaves out, are read as
        // strings.
        converter = rs -> rs.getString(col);
    }
    // Primitive getters return 0 or false for SQL NULL, so wasNull, checked right after the read,
    // turns those into null. An INTEGER NULL read by getInt as 0 becomes null.
    return rs -> {
      Object value = converter.convert(rs);
      return rs.wasNull() ? null : value;
    };
  }

  // --- sink: statements

  protected String getSqlType(SinkRecordField field) {
    // Logical names are checked before the plain type, because Decimal, Date, Time and Timestamp
    // have an underlying bytes or integer type that would otherwise map to the wrong column.
    if (field.schemaName() != null) {
      switch (field.schemaName()) {
        case Decimal.LOGICAL_NAME:
          // Precision is always 38 and the scale comes from the schema's scale parameter, so a
          // Decimal with scale "2" gives DECIMAL(38,2).
          return "DECIMAL(38," + field.schemaParameters().get(Decimal.SCALE_FIELD) + ")";
        case Date.LOGICAL_NAME:
          return "DATE";
        case Time.LOGICAL_NAME:
          return "TIME";
        case org.apache.kafka.connect.data.Timestamp.LOGICAL_NAME:
          return "TIMESTAMP";
        default:
      }
    }
    switch (field.schemaType()) {
      case INT8:
      // INT8 is widened to SMALLINT.
      case INT16:
        return "SMALLINT";
      case INT32:
        return "INTEGER";
      case INT64:
        return "BIGINT";
      case FLOAT32:
        return "REAL";
      case FLOAT64:
        return "DOUBLE PRECISION";
      case BOOLEAN:
        return "BOOLEAN";
      case STRING:
        return "VARCHAR(4000)";
      case BYTES:
        return "BLOB";
      // Array, map and struct fields have no column type and stop table creation with a
      // ConnectException.
      default:
        throw new ConnectException(name() + " has no column type for field " + field.name()
            + " of type " + field.schemaType());
    }
  }

  @Override
  public String buildInsertStatement(
      TableId table, Collection<ColumnId> keyColumns, Collection<ColumnId> nonKeyColumns) {
    // Key columns come first and then non-key columns, with one placeholder each; statementBinder
    // binds in the same order for every mode except UPDATE. Key id with non-key name gives INSERT
    // INTO t(id,name) VALUES(?,?), with the names quoted as the builder decides.
    List<ColumnId> columns = new ArrayList<>(keyColumns);
    columns.addAll(nonKeyColumns);
    ExpressionBuilder builder = expressionBuilder();
    builder.append("INSERT INTO ").appendTableName(table).append("(");
    builder.appendList(",", columns, (b, c) -> b.appendColumnName(c.name()));
    builder.append(") VALUES(");
    builder.appendList(",", columns, (b, c) -> b.append("?"));
    return builder.append(")").toString();
  }

  @Override
  public String buildUpdateStatement(
      TableId table, Collection<ColumnId> keyColumns, Collection<ColumnId> nonKeyColumns) {
    ExpressionBuilder builder = expressionBuilder();
    // SET lists the non-key columns and WHERE the key columns, so statementBinder binds non-keys
    // first in UPDATE mode. With no key columns there is no WHERE clause.
    builder.append("UPDATE ").appendTableName(table).append(" SET ");
    builder.appendList(",", nonKeyColumns, (b, c) -> b.appendColumnName(c.name()).append(" = ?"));
    if (!keyColumns.isEmpty()) {
      builder.append(" WHERE ");
      builder.appendList(" AND ", keyColumns,
          (b, c) -> b.appendColumnName(c.name()).append(" = ?"));
    }
    return builder.toString();
  }

  @Override
  public String buildUpsertQueryStatement(
      TableId table, Collection<ColumnId> keyColumns, Collection<ColumnId> nonKeyColumns) {
    // Always throws; dialects that support upsert override this.
    throw new UnsupportedOperationException(name() + " has no upsert (insert.mode=upsert)");
  }

  @Override
  public String buildDeleteStatement(TableId table, Collection<ColumnId> keyColumns) {
    ExpressionBuilder builder = expressionBuilder();
    // Only key columns appear, joined with AND, and each takes one placeholder in key order.
    builder.append("DELETE FROM ").appendTableName(table).append(" WHERE ");
    builder.appendList(" AND ", keyColumns,
        (b, c) -> b.appendColumnName(c.name()).append(" = ?"));
    return builder.toString();
  }

  @Override
  public String buildCreateTableStatement(TableId table, Collection<SinkRecordField> fields) {
    ExpressionBuilder builder = expressionBuilder();
    builder.append("CREATE TABLE ").appendTableName(table).append(" (");
    builder.appendList(",", fields, this::appendColumnDefinition);
    // Fields flagged as primary key make up a PRIMARY KEY clause in field order; when no field is
    // flagged, the clause is left out.
    List<String> keys = fields.stream().filter(SinkRecordField::isPrimaryKey)
        .map(SinkRecordField::name).collect(Collectors.toList());
    if (!keys.isEmpty()) {
      builder.append(", PRIMARY KEY(");
      builder.appendList(",", keys, ExpressionBuilder::appendColumnName);
      builder.append(")");
    }
    return builder.append(")").toString();
  }

  protected void appendColumnDefinition(ExpressionBuilder builder, SinkRecordField field) {
    // Each column is declared NULL or NOT NULL from the field's optionality, and its type comes
    // from getSqlType.
    builder.appendColumnName(field.name()).append(" ").append(getSqlType(field))
        .append(field.isOptional() ? " NULL" : " NOT NULL");
  }

  @Override
  public List<String> buildAlterTable(TableId table, Collection<SinkRecordField> fields) {
    ExpressionBuilder builder = expressionBuilder();
    builder.append("ALTER TABLE ").appendTableName(table).append(" ");
    // All new columns go into one ALTER TABLE as comma-separated ADD clauses, such as ALTER TABLE
    // t ADD a INTEGER NULL, ADD b BIGINT NOT NULL, returned as a one-element list.
    builder.appendList(", ", fields, (b, f) -> appendColumnDefinition(b.append("ADD "), f));
    return List.of(builder.toString());
  }

  @Override
  public String buildDropTableStatement(TableId table, DropOptions options) {
    ExpressionBuilder builder = expressionBuilder();
    builder.append("DROP TABLE ");
    if (options.ifExists()) {
      builder.append("IF EXISTS ");
    }
    builder.appendTableName(table);
    // Options default to false, giving a plain DROP TABLE t.
    return builder.append(options.cascade() ? " CASCADE" : "").toString();
  }

  @Override
  public void applyDdlStatements(Connection connection, List<String> statements)
      throws SQLException {
    // Statements run in list order on one Statement, which is closed afterwards. A failing
    // statement throws before the commit below.
    try (Statement statement = connection.createStatement()) {
      for (String ddl : statements) {
        log.info("Applying {}", ddl);
        statement.executeUpdate(ddl);
      }
    }
    // The commit is made only when auto-commit is off; in auto-commit mode each statement has
    // already taken effect.
    if (!connection.getAutoCommit()) {
      connection.commit();
    }
  }

  // --- sink: values

  @Override
  public StatementBinder statementBinder(
      PreparedStatement statement, JdbcSinkConfig.PrimaryKeyMode pkMode, SchemaPair schemaPair,
      FieldsMetadata fields, JdbcSinkConfig.InsertMode insertMode) {
    // For each record the binder builds ordered schema-value pairs and binds them from index 1,
    // the first JDBC parameter. UPDATE puts non-keys first to match SET before WHERE, and every
    // other mode puts keys first to match buildInsertStatement. Non-key values are read by name
    // from the record value, which is expected to be a Struct.
    return record -> {
      List<Object[]> keys = keyValues(record, pkMode, schemaPair, fields);
      List<Object[]> nonKeys = new ArrayList<>();
      for (String name : fields.nonKeyFieldNames) {
        Field field = schemaPair.valueSchema.field(name);
        nonKeys.add(new Object[] {field.schema(), ((Struct) record.value()).get(field)});
      }
      List<Object[]> all = new ArrayList<>();
      all.addAll(insertMode == JdbcSinkConfig.InsertMode.UPDATE ? nonKeys : keys);
      all.addAll(insertMode == JdbcSinkConfig.InsertMode.UPDATE ? keys : nonKeys);
      int index = 1;
      for (Object[] value : all) {
        bindField(statement, index++, (Schema) value[0], value[1]);
      }
    };
  }

  private List<Object[]> keyValues(SinkRecord record, JdbcSinkConfig.PrimaryKeyMode pkMode,
                                   SchemaPair schemaPair, FieldsMetadata fields) {
    List<Object[]> result = new ArrayList<>();
    switch (pkMode) {
      case KAFKA:
        // KAFKA mode contributes three key values, the topic, partition and offset, in that order.
        result.add(new Object[] {Schema.STRING_SCHEMA, record.topic()});
        result.add(new Object[] {Schema.INT32_SCHEMA, record.kafkaPartition()});
        result.add(new Object[] {Schema.INT64_SCHEMA, record.kafkaOffset()});
        break;
      case RECORD_KEY:
      case RECORD_VALUE:
        Schema schema = pkMode == JdbcSinkConfig.PrimaryKeyMode.RECORD_KEY
            ? schemaPair.keySchema : schemaPair.valueSchema;
        Object value = pkMode == JdbcSinkConfig.PrimaryKeyMode.RECORD_KEY
            ? record.key() : record.value();
        // A non-struct key or value is bound whole as one column; a struct contributes the fields
        // named in keyFieldNames, in that order.
        if (schema.type() != Schema.Type.STRUCT) {
          result.add(new Object[] {schema, value});
        } else {
          for (String name : fields.keyFieldNames) {
            result.add(new Object[] {schema.field(name).schema(), ((Struct) value).get(name)});
          }
        }
        break;
      // Any other mode contributes no key values.
      default:
    }
    return result;
  }

  @Override
  public void bindField(PreparedStatement statement, int index, Schema schema, Object value)
      throws SQLException {
    // Logical types are tried first, and they bind null themselves, so a null Date is set through
    // setDate and not setNull.
    if (maybeBindLogical(statement, index, schema, value)) {
      return;
    }
    if (value == null) {
      // A null plain value is bound with the SQL type that matches its schema type.
      statement.setNull(index, sqlTypeOf(schema));
    } else if (!maybeBindPrimitive(statement, index, schema, value)) {
      // Types with no primitive binding, such as struct, array and map, throw.
      throw new ConnectException("Unsupported source data type: " + schema.type());
    }
  }

  private static int sqlTypeOf(Schema schema) {
    switch (schema.type()) {
      case INT8:
        return Types.TINYINT;
      case INT16:
        return Types.SMALLINT;
      case INT32:
        return Types.INTEGER;
      case INT64:
        return Types.BIGINT;
      case FLOAT32:
        return Types.REAL;
      case FLOAT64:
        return Types.DOUBLE;
      case BOOLEAN:
        return Types.BOOLEAN;
      case STRING:
        return Types.VARCHAR;
      case BYTES:
        return Types.VARBINARY;
      default:
        // Types.NULL covers every schema type without its own SQL type.
        return Types.NULL;
    }
  }

  protected boolean maybeBindLogical(
      PreparedStatement statement, int index, Schema schema, Object value) throws SQLException {
    // Unnamed schemas are plain values, and maybeBindPrimitive handles them.
    if (schema.name() == null) {
      return false;
    }
    switch (schema.name()) {
      case Decimal.LOGICAL_NAME:
        // The BigDecimal is passed as is, so its own scale reaches the driver.
        statement.setBigDecimal(index, (BigDecimal) value);
        return true;
      case Date.LOGICAL_NAME:
        // java.util.Date values are turned into java.sql types by their millisecond time; DATE is
        // bound in UTC, and TIME and TIMESTAMP in the configured zone, mirroring how the
        // converters read them.
        statement.setDate(index, value == null ? null
            : new java.sql.Date(((java.util.Date) value).getTime()), Calendar.getInstance(UTC));
        return true;
      case Time.LOGICAL_NAME:
        statement.setTime(index, value == null ? null
            : new java.sql.Time(((java.util.Date) value).getTime()), Calendar.getInstance(timeZone));
        return true;
      case org.apache.kafka.connect.data.Timestamp.LOGICAL_NAME:
        statement.setTimestamp(index, value == null ? null
            : new Timestamp(((java.util.Date) value).getTime()), Calendar.getInstance(timeZone));
        return true;
      default:
        // A named schema that is not one of these four logical types goes on to the primitive
        // binding.
        return false;
    }
  }

  protected boolean maybeBindPrimitive(
      PreparedStatement statement, int index, Schema schema, Object value) throws SQLException {
    // Each cast expects the boxed Java type that Connect uses for the schema type, for example
    // Integer for INT32; a null value never gets here because bindField handles it first.
    switch (schema.type()) {
      case INT8:
        statement.setByte(index, (Byte) value);
        return true;
      case INT16:
        statement.setShort(index, (Short) value);
        return true;
      case INT32:
        statement.setInt(index, (Integer) value);
        return true;
      case INT64:
        statement.setLong(index, (Long) value);
        return true;
      case FLOAT32:
        statement.setFloat(index, (Float) value);
        return true;
      case FLOAT64:
        statement.setDouble(index, (Double) value);
        return true;
      case BOOLEAN:
        statement.setBoolean(index, (Boolean) value);
        return true;
      case STRING:
        statement.setString(index, (String) value);
        return true;
      case BYTES:
        // BYTES values may arrive either as a ByteBuffer or as a byte array, and both are bound as
        // bytes.
        statement.setBytes(index, value instanceof ByteBuffer
            ? ((ByteBuffer) value).array() : (byte[]) value);
        return true;
      default:
        return false;
    }
  }

  @Override
  public String toString() {
    return name();
  }
}
