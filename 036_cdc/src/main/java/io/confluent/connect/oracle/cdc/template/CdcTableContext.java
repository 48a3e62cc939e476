/*
 * Adds table identity, the table's Connect schema and a primary-key schema to the task-level
 * template context. The constructor derives a per-table consumer group string, and changeSchema
 * must be called before the schema accessors return anything, because it builds the primary-key
 * struct schema from named columns and then derives the key schema from the first variable of the
 * optional key template. Variable resolution checks staticMap, then the table variables, then the
 * task context.
 */
package io.confluent.connect.oracle.cdc.template;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.collect.ImmutableMap;
import io.confluent.connect.utils.validators.template.Resolution;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntSupplier;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Timestamp;

public class CdcTableContext extends CdcTaskContext implements TableContext {

  private static final Map<String, Function<TableContext, ?>> METHODS_BY_VARIABLE;

  static {
    ImmutableMap.Builder<String,Function<TableContext, ?>> builder = ImmutableMap.builder();
    builder.put("schemaName", TableContext::schemaName);
    builder.put("tableName", TableContext::tableName);
    builder.put("fullyQualifiedTableName", TableContext::fullQualifiedTableName);
    METHODS_BY_VARIABLE = builder.build();
  }

  private final TableId tableId;
  /**
   * Optional.empty() when no key template is configured; null is rejected by the constructor.
   */
  private final Optional<Template> keyTemplate;
  private final String consumerGroup;
  private Schema tableSchema;
  /**
   * Struct schema of the primary-key columns, or empty when changeSchema got no key columns; null
   * until changeSchema runs.
   */
  private Optional<Schema> primaryKeyStructSchema;
  /**
   * Schema of the key the key template yields, or null when there is no template or its first
   * variable has no known schema.
   */
  private Schema primaryKeySchema;

  public CdcTableContext(String connectorName, IntSupplier taskId, Time clock, TableId tableId,
      Optional<Template> keyTemplate) {
    super(connectorName, taskId, clock, tableId.catalogName());
    this.tableId = Objects.requireNonNull(tableId);
    this.keyTemplate = Objects.requireNonNull(keyTemplate);
    // For example connector cdc with task 2 on catalog ORCL, schema HR and table EMP gives
    // cdc-2-ORCL-HR-EMP.
    this.consumerGroup = String.format("%s-%s-%s-%s", connectorNameAndTaskId(),
        tableId.catalogName(), tableId.schemaName(), tableId.tableName());
  }

  @Override
  public String consumerGroup() {
    return this.consumerGroup;
  }

  @Override
  public CdcTableContext changeSchema(Schema schema, String... pkColumnNames) {
    Objects.requireNonNull(schema);
    Optional<Schema> pkSchema;
    // With no key columns the key struct schema is empty, which later leaves both primaryKeyStruct
    // and primaryKeyStructOrValue unresolved.
    if ( pkColumnNames.length == 0 ) {
      pkSchema = Optional.empty();
    } else {
      SchemaBuilder builder = SchemaBuilder.struct();
      for (String pkColumnName : pkColumnNames) {
        // Each name is sanitized before lookup and must then match a field of the table schema;
        // the key struct keeps that field's name and schema in the order given.
        String sanitizedPkColumnName = StringUtils.sanitizeColumnName(pkColumnName);
        Field column = schema.field(Objects.requireNonNull(sanitizedPkColumnName));
        builder.field(column.name(), column.schema());
      }
      if ( !Strings.isNullOrBlank(schema.name())) {
        // For example a table schema named EMP gives a key schema named EMP_PK; a blank name
        // leaves the key schema unnamed.
        builder.name(schema.name()+"_PK");
      }
      builder.version(schema.version());
      if ( schema.parameters() != null && !schema.parameters().isEmpty()) {
        builder.parameters(schema.parameters());
      }
      pkSchema = Optional.of(builder.schema());
    }
    return changeSchema(schema, pkSchema);
  }

  protected CdcTableContext changeSchema(Schema schema, Optional<Schema> pkSchema) {
    // Only struct key schemas are accepted; the check runs before any field is assigned, so a
    // rejected call leaves the previous schemas in place.
    if ( pkSchema.isPresent() && pkSchema.get().type() != Schema.Type.STRUCT ) {
      throw new IllegalArgumentException("The primary key schema must be a struct schema but was "+pkSchema.get());
    }
    this.tableSchema = Objects.requireNonNull(schema);
    this.primaryKeyStructSchema = Objects.requireNonNull(pkSchema);
    // Runs after the table and key schemas are stored, since resolving primaryKeyStruct or
    // primaryKeyStructOrValue reads them.
    this.primaryKeySchema = keyTemplate.map(this::resolveKeyTemplate).orElse(null);
    return this;
  }

  protected Schema resolveKeyTemplate(Template keyTemplate) {
    return keyTemplate.resolver()
                      .resolveFirstVariableValue(this::resolveVariableToSchema)
                      .orElse(null);
  }

  /**
   * Gives the schema a variable's value would have when it is the key template's first variable;
   * unknown names and null are unresolved.
   */
  protected Resolution<Schema> resolveVariableToSchema(String variableName, String variable, Object parsedForm) {
    switch (variableName) {
      case "opType":
        return Resolution.with(Schema.STRING_SCHEMA);
      case "opTimestamp":
        return Resolution.with(Timestamp.SCHEMA);
      case "rowId":
        return Resolution.with(Schema.STRING_SCHEMA);
      case "schemaName":
      case "tableName":
      case "fullyQualifiedTableName":
        return Resolution.with(Schema.STRING_SCHEMA);
      case "connectorName":
      case "databaseName":
        return Resolution.with(Schema.STRING_SCHEMA);
      case "taskNumber":
        return Resolution.with(Schema.INT32_SCHEMA);
      case "emptyString":
        return Resolution.with(Schema.STRING_SCHEMA);
      case "currentTimestamp":
        return Resolution.with(Schema.STRING_SCHEMA);
      case "primaryKey":
        return Resolution.with(Schema.OPTIONAL_STRING_SCHEMA);
      case "primaryKeyStruct": {
        Resolution<Schema> result;
        if (primaryKeyStructSchema().isPresent()) {
          result = Resolution.with(primaryKeyStructSchema().get());
        } else {
          result = Resolution.unresolved();
        }
        return result;
      }
      case "primaryKeyStructOrValue":
        // With key columns ID and DEPT the whole key struct schema is used; with only ID, that
        // field's own schema; with none, unresolved.
        int fieldCount = primaryKeyFieldCount();
        if ( fieldCount > 1 ) {
          return Resolution.with(primaryKeyStructSchema().orElse(null));
        } else if ( fieldCount == 1 ) {
          return Resolution.with(primaryKeyStructSchema().get().fields().get(0).schema());
        }
        return Resolution.unresolved();
      case "null":
      default:
        return Resolution.unresolved();
    }
  }

  protected int primaryKeyFieldCount() {
    return primaryKeyStructSchema().isPresent() ? primaryKeyStructSchema().get().fields().size() : 0;
  }

  protected Optional<Template> keyTemplate() {
    return keyTemplate;
  }

  @Override
  public String schemaName() {
    return tableId.schemaName();
  }

  @Override
  public String tableName() {
    return tableId.tableName();
  }

  @Override
  public TableId fullQualifiedTableName() {
    return tableId;
  }

  @Override
  public Optional<Schema> primaryKeyStructSchema() {
    return this.primaryKeyStructSchema;
  }

  @Override
  public Schema tableSchema() {
    return this.tableSchema;
  }

  @Override
  public Schema primaryKeySchema() {
    return this.primaryKeySchema;
  }

  @Override
  public <T> Resolution<T> resolveVariable(String variableName, String variable,
      Object parsed) {
    // Each table looks up its own entry, so a table missing from the map resolves to null.
    if ( variableName.equals("staticMap") ) {
      // The parsed form was a map of TableId object to arbitrary values
      TableId tableId = fullQualifiedTableName();
      @SuppressWarnings("unchecked")
      Map<TableId, Object> parsedMap = (Map<TableId, Object>) parsed;
      return unwrap(parsedMap.get(tableId));
    }
    Function<TableContext, ?> resolver = METHODS_BY_VARIABLE.get(variableName);
    if (resolver != null) {
      return unwrap(resolver.apply(this));
    }
    return super.resolveVariable(variableName, variable, parsed);
  }
}
