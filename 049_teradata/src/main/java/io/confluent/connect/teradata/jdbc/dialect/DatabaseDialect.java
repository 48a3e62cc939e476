package io.confluent.connect.teradata.jdbc.dialect;

import io.confluent.connect.teradata.jdbc.sink.JdbcSinkConfig;
import io.confluent.connect.teradata.jdbc.sink.metadata.FieldsMetadata;
import io.confluent.connect.teradata.jdbc.sink.metadata.SchemaPair;
import io.confluent.connect.teradata.jdbc.sink.metadata.SinkRecordField;
import io.confluent.connect.teradata.jdbc.source.ColumnMapping;
import io.confluent.connect.teradata.jdbc.source.TimestampIncrementingCriteria;
import io.confluent.connect.teradata.jdbc.util.ColumnDefinition;
import io.confluent.connect.teradata.jdbc.util.ColumnId;
import io.confluent.connect.teradata.jdbc.util.ConnectionProvider;
import io.confluent.connect.teradata.jdbc.util.ExpressionBuilder;
import io.confluent.connect.teradata.jdbc.util.IdentifierRules;
import io.confluent.connect.teradata.jdbc.util.TableDefinition;
import io.confluent.connect.teradata.jdbc.util.TableId;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * A component that makes it possible to work with the JDBC connector for a specific database.
 * This interface must be implemented for every dialect.
 */
public interface DatabaseDialect extends ConnectionProvider {

  /**
   * Get the name of this database dialect. The result should be simple, such as {@code MySQL}.
   *
   * @return the database dialect's name; never null
   */
  String name();

  /**
   * Create a PreparedStatement using the specified SQL.
   *
   * @param connection the connection; may not be null
   * @param sql        the SQL for the statement; may not be null
   * @return the prepared statement; never null
   * @throws SQLException if there is an error preparing the statement
   */
  PreparedStatement createPreparedStatement(Connection connection, String sql) throws SQLException;

  /**
   * Utility to parse a table ID from the given fully qualified name.
   *
   * @param fqn the fully qualified name of the table
   * @return the table ID; never null
   */
  TableId parseTableIdentifier(String fqn);

  /**
   * Get the rules for identifiers in this database.
   *
   * @return the identifier rules; never null
   */
  IdentifierRules identifierRules();

  /**
   * Creates a builder for composing SQL in this dialect, following its identifier rules. The
   * dialect decides quoting and literal formats; for example, the Teradata dialect writes byte
   * arrays as hex literals with an XBV suffix and reads the quoting mode from config on each call.
   */
  ExpressionBuilder expressionBuilder();

  /**
   * Determine the current timestamp by using the given database connection.
   *
   * @param conn the DB connection to the database; may not be null
   * @param cal  if supported, the calendar to be used to determine the time by the JDBC driver
   * @return the current timestamp from the database
   */
  Timestamp currentTimeOnDB(Connection conn, Calendar cal) throws SQLException, ConnectException;

  /**
   * Get the list of identifiers of tables as reported by JDBC DatabaseMetaData.
   *
   * @param conn the database connection
   * @return the list of tables as reported by JDBC DatabaseMetaData
   * @throws SQLException
   */
  List<TableId> tableIds(Connection conn) throws SQLException;

  /**
   * Determine if the specified table exists in the database.
   *
   * @param connection the connection to the database; may not be null
   * @param tableId    the identifier of the table
   * @return true if the table exists, or false otherwise
   * @throws SQLException
   */
  boolean tableExists(Connection connection, TableId tableId) throws SQLException;

  /**
   * Get the dialect-specific details about the columns matching the given patterns.
   *
   * @param connection  the database connection
   * @param tablePattern         the unescaped table name
   * @param columnPattern        the unescaped column name pattern
   * @return the column details
   * @throws SQLException
   */
  Map<ColumnId, ColumnDefinition> describeColumns(
      Connection connection, String tablePattern, String columnPattern
  ) throws SQLException;

  /**
   * Variant of the column lookup that also narrows results by catalog and schema pattern as well
   * as table and column pattern. Results are keyed by column identifier, so each matching column
   * appears once in the returned map.
   */
  Map<ColumnId, ColumnDefinition> describeColumns(
      Connection connection,
      String catalogPattern,
      String schemaPattern,
      String tablePattern,
      String columnPattern
  ) throws SQLException;

  /**
   * Return metadata about each column in the result set.
   *
   * @param metadata the result set metadata
   * @return the {@link ColumnDefinition} for each column in the result set.
   * @throws SQLException
   */
  Map<ColumnId, ColumnDefinition> describeColumns(
      ResultSetMetaData metadata
  ) throws SQLException;

  /**
   * Get the dialect-specific details about the given table.
   *
   * @param connection the database connection
   * @return the table details; never null
   * @throws SQLException
   */
  TableDefinition describeTable(Connection connection, TableId tableId) throws SQLException;

  /**
   * Describe the definitions of the columns in the query.
   *
   * @param connection the database connection
   * @param tableId    the query-based table identifier
   * @return the list of column definitions; never null
   * @throws SQLException if there is a problem accessing the metadata
   */
  Map<ColumnId, ColumnDefinition> describeColumnsByQuerying(
      Connection connection, TableId tableId
  ) throws SQLException;

  /**
   * Create a component that can be used to build a SQL WHERE clause containing the correct number
   * of positional arguments placeholders.
   *
   * @return the column criteria for timestamp and/or incrementing value strategy
   */
  TimestampIncrementingCriteria criteriaFor(
      ColumnId incrementingColumn,
      List<ColumnId> timestampColumns
  );

  /**
   * Add any additional fields to a {@link SchemaBuilder} that is to hold a column value.
   * This method is called when constructing the Kafka Connect source schema for a column in an
   * result set.
   *
   * @param columnDefinition      the description of the column; may not be null
   * @param builder               the Kafka Connect {@link SchemaBuilder}
   * @return the name of the field added to the source schema for this column; may not be null
   */
  String addFieldToSchema(ColumnDefinition columnDefinition, SchemaBuilder builder);

  /**
   * Create a {@link ColumnConverter} for the column with the given mapping.
   *
   * @param mapping  the mapping for the column; may not be null
   * @return the converter for the column; may not be null
   */
  ColumnConverter createColumnConverter(ColumnMapping mapping);

  /**
   * Apply a primitive DDL statement/update to the existing JDBC connection.
   *
   * @param connection DB connection.
   * @param statements list of SQL DDL statements.
   * @throws SQLException
   */
  void applyDdlStatements(Connection connection, List<String> statements) throws SQLException;

  /**
   * Create the {@code INSERT} statement with named parameters that can be used to insert a single
   * row into the database table.
   *
   * @param table          the identifier of the table; may not be null
   * @param keyColumns     the identifiers of the columns in the primary/unique key; may be null or
   *                       empty
   * @param nonKeyColumns  the identifiers of the other columns; may be null or empty
   * @return the named parameterized INSERT statement; may not be null
   */
  String buildInsertStatement(
      TableId table,
      Collection<ColumnId> keyColumns,
      Collection<ColumnId> nonKeyColumns
  );

  /**
   * Create the {@code UPDATE} statement with named parameters that can be used to update a single
   * row in the database table.
   *
   * @param table          the identifier of the table; may not be null
   * @param keyColumns     the identifiers of the columns in the primary/unique key; may be null or
   *                       empty if none are to be used in the WHERE clause
   * @param nonKeyColumns  the identifiers of the other columns; may be null or empty
   * @return the named parameterized UPDATE statement; may not be null
   */
  String buildUpdateStatement(
      TableId table,
      Collection<ColumnId> keyColumns,
      Collection<ColumnId> nonKeyColumns
  );

  /**
   * Create the statement to use to insert and update objects to a given table
   * @return the value of the upsert query statement for the dialect
   */
  String buildUpsertQueryStatement(
          TableId table,
          Collection<ColumnId> keyColumns,
          Collection<ColumnId> nonKeyColumns
  );

  /**
   * Create the {@code DELETE} statement that can be used to delete a single row from the database
   * table by the primary or composite key. Unsupported unless overridden.
   *
   * @param table                the identifier of the table; may not be null
   * @param keyColumns           the identifiers of the columns in the primary/unique key; may be
   *                             null or empty if none are to be used in the WHERE clause
   * @return the delete statement; may not be null
   */
  default String buildDeleteStatement(TableId table, Collection<ColumnId> keyColumns) {
    // Deletes are unsupported by default: any dialect that does not override this throws
    // UnsupportedOperationException. Callers that build delete statements must be prepared for
    // that exception.
    throw new UnsupportedOperationException();
  }

  /**
   * Build a DROP TABLE statement for the given table.
   * @param table                     the table identifier.
   * @param options                   options for how the statement should be formed.
   * @return                          the SQL statement to drop the table; may not be null
   */
  String buildDropTableStatement(
      TableId table,
      DropOptions options
  );

  /**
   * Return the DDL statement to create the specified table.
   * @param table                     the table identifier.
   * @param fields                    the sink records used to define the new table.
   * @return                          the SQL statement to create the table; may not be null
   */
  String buildCreateTableStatement(
      TableId table,
      Collection<SinkRecordField> fields
  );

  /**
   * Return the DDL statements to perform ALTER operation on the specified table
   * @param table                     the table identifier.
   * @param fieldsToAdd               the sink records used to define the new fields.
   * @return the SQL statement for alter action; may not be null
   */
  List<String> buildAlterTable(
      TableId table,
      Collection<SinkRecordField> fieldsToAdd
  );

  /**
   * Create a StatementBinder with the given parameters.
   *
   * @param statement     the prepared statement that will be bound
   * @param pkMode        the primary key mode
   * @param schemaPair    the key and value schemas
   * @param fieldsMetadata the field metadata
   * @param insertMode    the insert mode
   * @return the statement binder; may not be null
   */
  StatementBinder statementBinder(
      PreparedStatement statement,
      JdbcSinkConfig.PrimaryKeyMode pkMode,
      SchemaPair schemaPair,
      FieldsMetadata fieldsMetadata,
      JdbcSinkConfig.InsertMode insertMode
  );

  /**
   * Binds one value to the parameter at the given JDBC index, which starts at 1. The schema
   * decides which setter is used, and the value may be null. In the Teradata dialect, logical
   * types are tried first. Plain nulls are then bound from the statement's parameter metadata, and
   * primitives come last. A schema type nobody handles ends in a ConnectException rather than
   * leaving the parameter unset.
   */
  void bindField(
      PreparedStatement statement,
      int index,
      Schema schema,
      Object value
  ) throws SQLException;

  /**
   * A functional interface for binding a {@link SinkRecord} to a {@link PreparedStatement}.
   *
   * @see #statementBinder
   */
  @FunctionalInterface
  interface StatementBinder {
    /**
     * Binds one record's fields onto the prepared statement the binder was created for. Setter
     * failures surface as SQLException.
     */
    void bindRecord(SinkRecord record) throws SQLException;
  }

  /**
   * A function that can extract a value from the JDBC result set.
   */
  @FunctionalInterface
  interface ColumnConverter {
    /**
     * Reads one column from the row the result set is currently positioned on. The caller moves
     * the cursor, and the converter only reads. In the Teradata dialect each converter captures
     * its column number when created and applies temporal unmangling. Both SQLException and
     * IOException may be thrown while reading.
     */
    Object convert(ResultSet rs) throws SQLException, IOException;
  }

}
