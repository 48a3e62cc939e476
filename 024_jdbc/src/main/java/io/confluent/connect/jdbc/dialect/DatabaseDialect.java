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
import io.confluent.connect.jdbc.util.ConnectionProvider;
import io.confluent.connect.jdbc.util.ExpressionBuilder;
import io.confluent.connect.jdbc.util.IdentifierRules;
import io.confluent.connect.jdbc.util.TableDefinition;
import io.confluent.connect.jdbc.util.TableId;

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
 *  A {@link ConnectionProvider} that can create {@link Connection} instances to a
 *  specific database and which uses common database-specific behaviors.
 */
public interface DatabaseDialect extends ConnectionProvider {

  /**
   * Returns the name of this database dialect.  For example, this could be
   * "PostgreSQL" or "MySQL".
   *
   * @return the name of this database dialect; never null
   */
  String name();

  /**
   * Create a default {@link PreparedStatement} implementation using the supplied SQL and with
   * default options and settings.
   *
   * @param db         the database connection; may not be null
   * @param sqlQuery   the SQL query to be executed; may not be null
   * @return the prepared statement; never null
   * @throws SQLException if there is a problem creating the prepared statement
   */
  PreparedStatement createPreparedStatement(
      Connection db,
      String sqlQuery
  ) throws SQLException;

  /**
   * Parse the specified JDBC fully qualified table name into its identifier.
   *
   * @param fqn the fully qualified name
   * @return the multipart identifier for the table; never null
   */
  TableId parseTableIdentifier(String fqn);

  /**
   * Return the rules for identifiers.
   *
   * @return the identifier rules; never null
   */
  IdentifierRules identifierRules();

  /**
   * Utility to create an {@link ExpressionBuilder} that by default uses backticks and double
   * quotes for delimiters. Invoke {@link ExpressionBuilder#setQuoteIdentifiers} to change this
   * behavior.
   *
   * @return the expression builder for constructing SQL expressions; never null
   */
  ExpressionBuilder expressionBuilder();

  /**
   * Determine the current time on the database.
   *
   * @param conn the database connection; may not be null
   * @param cal the calendar for the time; may not be null
   * @return the current time
   * @throws SQLException if there is an error accessing the time
   * @throws ConnectException if the time could not be accessed without error
   */
  Timestamp currentTimeOnDB(
      Connection conn,
      Calendar cal
  ) throws SQLException, ConnectException;

  /**
   * Get a list of the tables and views in the database.
   *
   * @param conn a connection; may not be null
   * @return the matching tables, or an empty list if there are none
   * @throws SQLException if there is an error with the query
   */
  List<TableId> tableIds(
      Connection conn
  ) throws SQLException;

  /**
   * Determine whether the specified table exists in the database.
   *
   * @param conn an active connection to the database; may not be null
   * @param tableOrQuery the name of the table or the SQL query; may not be null
   * @return {@code true} if the table exists, or {@code false} otherwise
   * @throws SQLException if the table could not be queried due to an error
   */
  boolean tableExists(
      Connection conn,
      TableId tableOrQuery
  ) throws SQLException;

  /**
   * Set the transaction isolation mode of the given connection.
   *
   * @param connection the connection; may not be null
   * @param mode the isolation mode; may not be null
   */
  void setConnectionIsolationMode(
      Connection connection,
      JdbcSourceConnectorConfig.TransactionIsolationMode mode
  );

  /**
   * Describe the columns in the tables of the given catalog and schema.
   *
   * @param conn the database connection
   * @param tableCatalog the database catalog; may be null if none
   * @param tableSchema the database schema; may be null if none
   * @return the map containing each {@link ColumnId} and its corresponding {@link ColumnDefinition}
   * @throws SQLException if there is an error connecting to the database
   */
  Map<ColumnId, ColumnDefinition> describeColumns(
      Connection conn,
      String tableCatalog,
      String tableSchema
  ) throws SQLException;

  /**
   * Describe the columns matching the given catalog, schema, table and column patterns.
   *
   * @param conn the database connection
   * @param tableCatalog the database catalog; may be null if none
   * @param tableSchema the database schema; may be null if none
   * @param tablePattern the pattern matching the name(s) of the table(s); may be null if all tables
   * are to be found
   * @param columnPattern the pattern matching the name(s) of the column(s); may be null if all
   * columns are to be found
   * @return the map containing each {@link ColumnId} and its corresponding {@link ColumnDefinition}
   * @throws SQLException if there is an error connecting to the database
   */
  Map<ColumnId, ColumnDefinition> describeColumns(
      Connection conn,
      String tableCatalog,
      String tableSchema,
      String tablePattern,
      String columnPattern
  ) throws SQLException;

  /**
   * Lookup all of the table's columns metadata.
   *
   * @param resultSetMetaData the columns in a result set
   * @return the map containing each {@link ColumnId} and its corresponding {@link ColumnDefinition}
   * @throws SQLException if there is an error connecting to the database
   */
  Map<ColumnId, ColumnDefinition> describeColumns(
      ResultSetMetaData resultSetMetaData
  ) throws SQLException;

  /**
   * Describe the specified table.
   *
   * @param conn the database connection; may not be null
   * @param tableId the id of the table; may not be null
   * @return the table definition; never null
   * @throws SQLException if there is an error connecting to the database
   */
  TableDefinition describeTable(
      Connection conn,
      TableId tableId
  ) throws SQLException;

  /**
   * Lookup all of the table's columns metadata.
   *
   * @param conn the database connection; may not be null
   * @param tableId the id of the table; may not be null
   * @return the map containing each {@link ColumnId} and its corresponding {@link ColumnDefinition}
   * @throws SQLException if there is an error connecting to the database
   */
  Map<ColumnId, ColumnDefinition> describeColumnsByQuerying(
      Connection conn,
      TableId tableId
  ) throws SQLException;

  /**
   * Create the criteria for querying rows by the given incrementing and timestamp columns.
   *
   * @param incrementingColumn the incrementing column
   * @param timestampColumns the timestamp columns
   * @return the criteria
   */
  TimestampIncrementingCriteria criteriaFor(
      ColumnId incrementingColumn,
      List<ColumnId> timestampColumns
  );

  /**
   * Add the columnDefinition's field to the schema builder, using the definition, field name, and
   * any necessary type constraints or parameters to recommend the appropriate schema type.
   *
   * @param columnDefinition the column defintion
   * @param builder the schema builder
   * @return the name of the resulting field
   */
  String addFieldToSchema(ColumnDefinition columnDefinition, SchemaBuilder builder);

  /**
   * Apply the supplied DDL statements using the given connection.
   *
   * @param connection the JDBC connection to use; may not be null
   * @param statements the list of DDL statements to execute; may not be null but may be empty
   * @throws SQLException if there is an error executing a statement
   */
  void applyDdlStatements(Connection connection, List<String> statements) throws SQLException;

  /**
   * Create the appropriate SQL statements or templates for inserting data into a table.
   *
   * @param table the table ID; never null
   * @param keyColumns the columns comprising the primary/unique key columns; never null and may be
   * empty
   * @param nonKeyColumns the other columns in the table; never null
   * @return the insert statement
   * @deprecated use {@link #buildInsertStatement(TableId, Collection, Collection, TableDefinition)}
   */
  @Deprecated // Use/force buildInsertStatement(TableId, Collection, Collection, TableDefinition) instead
  String buildInsertStatement(
      TableId table,
      Collection<ColumnId> keyColumns,
      Collection<ColumnId> nonKeyColumns
  );

  /**
   * Create the appropriate SQL statements or templates for inserting data into a table.
   *
   * @param table the table ID; never null
   * @param keyColumns the columns comprising the primary/unique key columns; never null and may be
   * empty
   * @param nonKeyColumns the other columns in the table; never null
   * @param definition the table definition metadata; never null
   * @return the insert statement
   */
  default String buildInsertStatement(
      TableId table,
      Collection<ColumnId> keyColumns,
      Collection<ColumnId> nonKeyColumns,
      TableDefinition definition
  ) {
    // The table definition is dropped here, so table metadata only matters in dialects that
    // override this overload. Otherwise callers of either overload get the same statement.
    return buildInsertStatement(table, keyColumns, nonKeyColumns);
  }

  /**
   * Create the appropriate SQL statements or templates for updating data in a table.
   *
   * @param table the table ID; never null
   * @param keyColumns the columns comprising the primary/unique key columns; never null and may be
   * empty
   * @param nonKeyColumns the other columns in the table; never null
   * @deprecated use {@link #buildUpdateStatement(TableId, Collection, Collection, TableDefinition)}
   */
  @Deprecated // Use/force buildUpdateStatement(TableId, Collection, Collection, TableDefinition) instead
  String buildUpdateStatement(
      TableId table,
      Collection<ColumnId> keyColumns,
      Collection<ColumnId> nonKeyColumns
  );

  /**
   * Create the appropriate SQL statements or templates for updating data in a table.
   *
   * @param table the table ID; never null
   * @param keyColumns the columns comprising the primary/unique key columns; never null and may be
   * empty
   * @param nonKeyColumns the other columns in the table; never null
   * @param definition the table definition metadata; never null
   * @return the update statement
   */
  default String buildUpdateStatement(
      TableId table,
      Collection<ColumnId> keyColumns,
      Collection<ColumnId> nonKeyColumns,
      TableDefinition definition
  ) {
    // Same as for inserts: the definition is ignored unless a dialect overrides this four-argument
    // form.
    return buildUpdateStatement(table, keyColumns, nonKeyColumns);
  }

  /**
   * Create the appropriate SQL statements or templates for inserting data into a table.
   *
   * @param table the table ID; never null
   * @param keyColumns the columns comprising the primary/unique key columns; never null and may be
   * empty
   * @param nonKeyColumns the other columns in the table; never null
   * @deprecated use {@link #buildUpsertQueryStatement(TableId, Collection, Collection, TableDefinition)}
   */
  @Deprecated // Use/force buildUpsertQueryStatement(TableId, Collection, Collection, TableDefinition) instead
  String buildUpsertQueryStatement(
      TableId table,
      Collection<ColumnId> keyColumns,
      Collection<ColumnId> nonKeyColumns
  );


  /**
   * Create the appropriate SQL statements or templates for inserting data into a table.
   *
   * @param table the table ID; never null
   * @param keyColumns the columns comprising the primary/unique key columns; never null and may be
   * empty
   * @param nonKeyColumns the other columns in the table; never null
   * @param definition the table definition metadata; never null
   * @return the upsert statement
   */
  default String buildUpsertQueryStatement(
      TableId table,
      Collection<ColumnId> keyColumns,
      Collection<ColumnId> nonKeyColumns,
      TableDefinition definition
  ) {
    // The definition is ignored by default; the result is whatever the three-argument upsert
    // builder produces.
    return buildUpsertQueryStatement(table, keyColumns, nonKeyColumns);
  }

  /**
   * Create the multi-row DELETE SQL statement for deleting data in a table.
   *
   * @param table the table ID; never null
   * @param keyColumns the columns comprising the primary/unique key columns; never null and may
   * not be empty
   * @return the delete statement or statement template; never null
   */
  default String buildDeleteStatement(
      TableId table,
      Collection<ColumnId> keyColumns
  ) {
    // Dialects that do not override this throw on any delete request, whatever the arguments. Code
    // that enables deletes needs a dialect that implements it.
    throw new UnsupportedOperationException();
  }

  /**
   * Build the CREATE TABLE statement for the given table.
   *
   * @param table the table ID
   * @param fields the fields
   * @return the SQL
   */
  String buildCreateTableStatement(
      TableId table,
      Collection<SinkRecordField> fields
  );

  /**
   * Build the DROP TABLE statement for the given table.
   *
   * @param table the table ID
   * @param options the options specifying drop behavior
   * @return the SQL
   */
  String buildDropTableStatement(
      TableId table,
      DropOptions options
  );

  /**
   * Build alter table statements for the given table and fields.
   *
   * @param table the table ID
   * @param fields the fields
   * @return the SQL statements
   */
  List<String> buildAlterTable(
      TableId table,
      Collection<SinkRecordField> fields
  );

  /**
   * Obtain a statement binder implementation that can set the given fields on a prepared statement
   * using the specified primary key mode, insert mode, schema, and fields metadata.
   *
   * @param statement the prepared statement; never null
   * @param pkMode the primary key mode; never null
   * @param schemaPair the key and value schemas; may be null
   * @param fieldsMetadata the metadata for the fields in the key and value schemas; never null
   * @param insertMode the insert mode; never null
   * @return the statement binder; never null
   * @deprecated use {@link #statementBinder(PreparedStatement, JdbcSinkConfig.PrimaryKeyMode,
   *         SchemaPair, FieldsMetadata, TableDefinition, JdbcSinkConfig.InsertMode)}
   */
  @Deprecated // Use statementBinder(PreparedStatement, PrimaryKeyMode, SchemaPair, FieldsMetadata, TableDefinition, InsertMode) instead
  StatementBinder statementBinder(
      PreparedStatement statement,
      JdbcSinkConfig.PrimaryKeyMode pkMode,
      SchemaPair schemaPair,
      FieldsMetadata fieldsMetadata,
      JdbcSinkConfig.InsertMode insertMode
  );

  /**
   * Obtain a statement binder implementation that can set the given fields on a prepared statement
   * using the specified primary key mode, insert mode, schema, and fields metadata.
   *
   * @param statement the prepared statement; never null
   * @param pkMode the primary key mode; never null
   * @param schemaPair the key and value schemas; may be null
   * @param fieldsMetadata the metadata for the fields in the key and value schemas; never null
   * @param tableDefinition the table definition metadata; may be null
   * @param insertMode the insert mode; never null
   * @return the statement binder; never null
   */
  default StatementBinder statementBinder(
      PreparedStatement statement,
      JdbcSinkConfig.PrimaryKeyMode pkMode,
      SchemaPair schemaPair,
      FieldsMetadata fieldsMetadata,
      TableDefinition tableDefinition,
      JdbcSinkConfig.InsertMode insertMode
  ) {
    // tableDefinition may be null and is dropped by default. Binding then depends only on the
    // schemas, fields metadata and modes.
    return statementBinder(statement, pkMode, schemaPair, fieldsMetadata, insertMode);
  }

  /**
   * Validate the types of the given columns in the JDBC {@link ResultSetMetaData}.
   *
   * @param metadata the result set meta data to check
   * @param nameIndexes the columns to check
   * @throws ConnectException if a column type is not supported
   */
  void validateSpecificColumnTypes(
          ResultSetMetaData metadata,
          List<ColumnId> nameIndexes
  )
    throws ConnectException;

  /**
   * Bind the given field to the statement.
   *
   * @param statement the statement to bind; may not be null
   * @param index the 1-based index of the bound field
   * @param schema the schema for the field; may not be null
   * @param value the field's value to be bound
   * @throws SQLException if there is an error with the statement
   * @deprecated use {@link #bindField(PreparedStatement, int, Schema, Object, ColumnDefinition)}
   */
  @Deprecated
  void bindField(
      PreparedStatement statement,
      int index,
      Schema schema,
      Object value
  ) throws SQLException;

  /**
   * Bind the given field to the statement.
   *
   * @param statement the statement to bind; may not be null
   * @param index the 1-based index of the bound field
   * @param schema the schema for the field; may not be null
   * @param value the field's value to be bound
   * @param columnDefn the definition for the column; may be null if unknown
   * @throws SQLException if there is an error with the statement
   */
  default void bindField(
      PreparedStatement statement,
      int index,
      Schema schema,
      Object value,
      ColumnDefinition columnDefn
  ) throws SQLException {
    // columnDefn is dropped by default, so a null or known definition makes no difference unless a
    // dialect overrides this overload.
    bindField(statement, index, schema, value);
  }

  /**
   * Obtain a function that converts values of a column to the value of a field with the given
   * schema.
   *
   * @param columnMapping the mapping of the column; never null
   * @return the converter
   */
  ColumnConverter createColumnConverter(
          ColumnMapping columnMapping
  );

  /**
   * Takes the whole ResultSet rather than one value, so each converter chooses its own column and
   * getter. As a functional interface, it can be a lambda built once per column mapping.
   */
  @FunctionalInterface
  interface ColumnConverter {
    /**
     * IOException is declared alongside SQLException, so converters that read stream-backed column
     * data can let read failures escape.
     */
    Object convert(
        ResultSet resultSet
    ) throws SQLException, IOException;
  }

  /**
   * Binds all of one record's fields to a prepared statement captured when the binder was created,
   * so each binder serves the single statement it was built for.
   */
  @FunctionalInterface
  interface StatementBinder {
    /**
     * May throw only SQLException. Any other failure while binding a record must surface as an
     * unchecked exception.
     */
    void bindRecord(
        SinkRecord record
    ) throws SQLException;
  }

}
