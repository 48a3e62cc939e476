package io.confluent.connect.oracle.cdc.template;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.utils.validators.Validators;

import java.util.Optional;

import org.apache.kafka.connect.data.Schema;

/**
 * Table-level context. Its name variables all come from fullQualifiedTableName.
 */
public interface TableContext extends TaskContext {

  String FULLY_QUALIFIED_TABLE_NAME_VARIABLE = "fullyQualifiedTableName";
  String SCHEMA_NAME_VARIABLE = "schemaName";
  String TABLE_NAME_VARIABLE = "tableName";
  String STATIC_MAP_VARIABLE = "staticMap";

  static Validators.OptionalVariablesBuilder addVariables(
      Validators.OptionalVariablesBuilder builder) {
    TaskContext.addVariables(builder);
    builder.withVariableName(FULLY_QUALIFIED_TABLE_NAME_VARIABLE);
    builder.withVariableName(SCHEMA_NAME_VARIABLE);
    builder.withVariableName(TABLE_NAME_VARIABLE);
    // staticMap keys follow the same unquoted-identifier rules as columnValue.
    builder.withMapVariable(
        STATIC_MAP_VARIABLE,
        TableId.UNQUOTED_VALIDATOR,
        Validators.nonEmptyString(),
        TableId::parseUnquoted,
        s -> s
    );
    return builder;
  }

  /**
   * Find the catalog name from {@link #fullQualifiedTableName}
   */
  default String catalogName() {
    // Each of these three accessors throws NullPointerException if fullQualifiedTableName returns
    // null.
    return fullQualifiedTableName().catalogName();
  }

  /**
   * Find the schema name from {@link #fullQualifiedTableName}
   */
  default String schemaName() {
    return fullQualifiedTableName().schemaName();
  }

  /**
   * Find the table name from {@link #fullQualifiedTableName}
   */
  default String tableName() {
    return fullQualifiedTableName().tableName();
  }

  /**
   * This value should not be null
   * Gets the full qualified table name
   */
  TableId fullQualifiedTableName();

  /**
   * The current suggested key schema
   *
   * @return the key schema, which is always a struct; or empty if there is no tracked key schema
   */
  Optional<Schema> primaryKeyStructSchema();

  /**
   * The current suggested table schema
   *
   * @return The suggested full table schema. This value should not be null
   */
  Schema tableSchema();

  /**
   * The optional primary key schema returned from @see{@link #primaryKeyStructSchema} or the top level schema.
   *
   * @return the key schema to use when no key is configured; never null
   */
  Schema primaryKeySchema();

  /**
   * Instruct the context that the table structure has changed
   *
   * @param tableSchema               the new table schema
   * @param primaryKeyOrNonNullColumn the primary key column names
   * @return this instance to support chaining
   */
  TableContext changeSchema(
      Schema tableSchema, String... primaryKeyOrNonNullColumn);

  /**
   * Get the consumer group
   */
  String consumerGroup();
}
