/*
 * Parses one Oracle DDL statement with JSqlParser and applies it to the Kafka Connect key and
 * value schemas that a CdcRecordContext holds for a table. parseAndApply copies the current
 * schemas into builders and handles each ALTER clause in order. DROP removes a column. MODIFY
 * removes the named columns and then appends them again. ADD appends new columns. Each appended
 * column gets its type from toSchemaBuilder, or from its existing field when the clause names no
 * type, and its DEFAULT literal is converted to that type. The result reaches the context through
 * a single changeSchema call.
 */
package io.confluent.connect.oracle.cdc;

import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig.NumericMapping;
import io.confluent.connect.oracle.cdc.database.DatabaseUtils;
import io.confluent.connect.oracle.cdc.template.CdcRecordContext;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.oracle.cdc.util.StructUtils;
import io.confluent.connect.utils.collect.ImmutableSet;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.alter.AlterExpression;
import net.sf.jsqlparser.statement.alter.AlterExpression.ColumnDataType;
import net.sf.jsqlparser.statement.create.table.ColDataType;

import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.data.Values;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles applying DDL updates to the table schema.
 *
 * <p>Only supports 'ALTER TABLE x {ADD,MODIFY,DROP column y}' statements.
 */
public class OracleDdlParser {

  private static final Logger log = LoggerFactory.getLogger(OracleRedoLogReader.class);
  /**
   * Fallbacks for NUMBER-family types that have no arguments. DEFAULT_SCALE is also the scale used
   * when a decimal schema carries no scale parameter.
   */
  private static final int DEFAULT_SCALE = 0;
  private static final int DEFAULT_PRECISION = 38;
  /**
   * Matched exactly and case-sensitively against the column spec tokens that JSqlParser returns.
   */
  private static final String DEFAULT = "DEFAULT";

  /**
   * Passed to DatabaseUtils.numericSchemaBuilder to choose the Connect type for numeric columns.
   */
  private final NumericMapping numericMapping;

  public OracleDdlParser(NumericMapping numericMapping) {
    this.numericMapping = numericMapping;
  }

  /**
   * Upper-cases the parsed type name and returns a fresh builder that the caller then marks
   * optional and may give a default. Types in the listed Oracle set throw
   * UnsupportedOperationException, and any other name throws ConnectException. Either exception
   * aborts the whole statement.
   */
  private SchemaBuilder toSchemaBuilder(ColDataType colDataType) {
    String oracleType = colDataType.getDataType().toUpperCase();
    switch (oracleType) {
      case "CHAR":
      case "CHARACTER":
      case "LONG":
      case "LONG RAW":
      case "VARCHAR":
      case "VARCHAR2":
      case "NCHAR":
      case "NVARCHAR2":
        return SchemaBuilder.string();
      case "RAW":
      case "BLOB":
        // RAW and BLOB share the name "BLOB". These names let the BYTES default-value branch tell
        // plain bytes apart from Decimal.
        return SchemaBuilder.bytes().name("BLOB");
      case "CLOB":
        return SchemaBuilder.bytes().name("CLOB");
      case "NCLOB":
        return SchemaBuilder.bytes().name("NCLOB");
      case "NUMBER":
      case "NUMERIC":
      case "INT":
      case "INTEGER":
      case "SMALLINT":
      case "DEC":
      case "DECIMAL": {
        int scale = DEFAULT_SCALE;
        int precision = DEFAULT_PRECISION;

        // If precision and scale are unspecified we want to default to p38,s0
        if (colDataType.getArgumentsStringList() != null) {
          // One argument sets only the precision, so NUMBER(10) gives p10 s0. Two arguments set
          // both, so NUMBER(10,2) gives p10 s2. Any other count keeps p38 s0.
          if (colDataType.getArgumentsStringList().size() == 1) {
            precision = Integer.parseInt(colDataType.getArgumentsStringList().get(0));
          } else if (colDataType.getArgumentsStringList().size() == 2) {
            precision = Integer.parseInt(colDataType.getArgumentsStringList().get(0));
            scale = Integer.parseInt(colDataType.getArgumentsStringList().get(1));
          }
        }
        SchemaBuilder schemaBuilder = DatabaseUtils.numericSchemaBuilder(numericMapping,
            precision,
            scale,
            true
        );
        // A null from the mapping falls back to a Decimal that carries only the scale, so
        // NUMBER(10,2) becomes Decimal with scale 2.
        if (schemaBuilder != null) {
          return schemaBuilder;
        }
        return Decimal.builder(scale);
      }
      case "REAL":
      case "DOUBLE PRECISION":
      case "FLOAT":
        return SchemaBuilder.float64();
      case "DATE":
        // DATE maps to the INT32-based Date logical type, and every TIMESTAMP variant maps to the
        // INT64-based Timestamp, whatever its time-zone form.
        return Date.builder();
      case "TIMESTAMP":
      case "TIMESTAMP WITH TIME ZONE":
      case "TIMESTAMP WITH LOCAL TIME ZONE":
      case "TIMESTAMP WITH TZ":
      case "TIMESTAMP WITH LOCAL TZ":
        return Timestamp.builder();
      case "STRING":
      case "BINARY_INTEGER":
      case "NATURAL":
      case "NATURALN":
      case "PLS_INTEGER":
      case "POSITIVE":
      case "POSITIVEN":
      case "SIGNTYPE":
      case "BOOLEAN":
      case "ROWID":
      case "UROWID":
      case "BFILE":
      case "INTERVAL YEAR TO MONTH":
      case "INTERVAL DAY TO SECOND":
        throw  new UnsupportedOperationException("Unsupported Oracle type: " + oracleType);
      default:
        throw new ConnectException("Unknown Oracle type: " + oracleType);
    }
  }

  /**
   * Parse an ALTER TABLE statement and apply it to the table schema.
   *
   * @param ddlContent       ALTER TABLE statement
   * @param context          RecordContext with current table schema
   * @throws JSQLParserException  On invalid statement
   */
  public void parseAndApply(String ddlContent,
                            CdcRecordContext context) throws JSQLParserException {
    // Parsing comes before the statement-type check, so malformed DDL of any kind throws
    // JSQLParserException to the caller.
    final Statement stmt = CCJSqlParserUtil.parse(ddlContent);

    // When the table has no primary key, the key builder stays an empty struct and the final key
    // list is empty.
    SchemaBuilder keyBuilder = SchemaBuilder.struct();
    if (context.primaryKeyStructSchema().isPresent()) {
      keyBuilder = StructUtils.toBuilder(context.primaryKeyStructSchema().get());
    }
    SchemaBuilder valueBuilder = StructUtils.toBuilder(context.tableSchema());

    Alter alter;
    // For a non-ALTER statement the method returns here, changeSchema is never called, and the
    // context keeps its old schema.
    if (stmt instanceof Alter) {
      alter = (Alter) stmt;
    } else {
      log.warn("DDL statements other than ALTER not supported. " + ddlContent);
      return;
    }

    List<AlterExpression> expressions = alter.getAlterExpressions();

    log.info("Updating table {} with current schema {} with DDL {}",
        context.tableName(),
        context.tableSchema(),
        ddlContent
    );

    // Clauses apply in sequence to the running builders, so a later clause sees the columns that
    // earlier clauses dropped or added.
    for (AlterExpression expression : expressions) {
      List<ColumnDataType> types = expression.getColDataTypeList();

      switch (expression.getOperation()) {
        // The names go through StructUtils.toBuilder for both builders, and the loop below then
        // appends each column again to the value builder. Removal has to come first, because
        // SchemaBuilder.field rejects a name that is already present.
        case MODIFY:
          Set<String> modifyColumns = types.stream()
              .map(dt -> StringUtils.sanitizeColumnName((dt.getColumnName())))
              .collect(Collectors.toSet());
          keyBuilder = StructUtils.toBuilder(keyBuilder, modifyColumns);
          valueBuilder = StructUtils.toBuilder(valueBuilder, modifyColumns);
          break;
        // Nothing is removed, so the loop appends the new columns after the existing ones.
        case ADD:
          break;
        // DROP names a single column. The continue statement skips the type loop, so nothing is
        // added back.
        case DROP:
          String columnName = StringUtils.sanitizeColumnName(expression.getColumnName());
          // Drop column could drop a primary key too.
          keyBuilder = StructUtils.toBuilder(keyBuilder, ImmutableSet.of(columnName));
          valueBuilder = StructUtils.toBuilder(valueBuilder, ImmutableSet.of(columnName));
          continue;
        default:
          // Any other operation aborts the statement. Because changeSchema runs only at the end,
          // clauses handled before this one leave no trace.
          throw new ConnectException("Unknown ALTER operation " + expression.getOperation());
      }

      for (ColumnDataType type : types) {
        SchemaBuilder schemaBuilder;

        // With no data type in the clause, the column's schema is taken from
        // context.tableSchema(), which is the schema from before this statement, not from
        // valueBuilder.
        if (type.getColDataType() == null) {
          Field field = StructUtils.getField(context.tableSchema(),
              StringUtils.sanitizeColumnName(type.getColumnName()));
          schemaBuilder = StructUtils.toFieldBuilder(field.schema());

        } else {

          schemaBuilder = toSchemaBuilder(type.getColDataType());
        }
        // Every added or modified column becomes optional. This has to happen before
        // defaultValue(null), because Connect validates a null default and accepts it only on
        // optional schemas.
        schemaBuilder.optional();

        // Look for a DEFAULT clause in the column specs to set the default value
        List<String> columnSpecs = new ArrayList<>(type.getColumnSpecs());
        // The token after DEFAULT is the literal. For "DEFAULT 'abc'" the specs hold DEFAULT and
        // 'abc', and StringUtils.unquote is applied to the second.
        int defaultIndex = columnSpecs.indexOf(DEFAULT);
        if (defaultIndex >= 0) {
          String defaultValue = StringUtils.unquote(columnSpecs.get(defaultIndex + 1));
          // The word NULL, in any case, gives a null default rather than the string "NULL".
          if (defaultValue.equalsIgnoreCase("NULL")) {
            schemaBuilder.defaultValue(null);
          } else {
            // The switch goes by physical type. Date defaults therefore go through integer
            // conversion and Timestamp defaults through long conversion, and the Values converters
            // throw when the text does not parse.
            switch (schemaBuilder.type()) {
              case STRING:
                schemaBuilder.defaultValue(defaultValue);
                break;
              case BOOLEAN:
                schemaBuilder.defaultValue(Values.convertToBoolean(
                    org.apache.kafka.connect.data.Schema.STRING_SCHEMA,
                    defaultValue
                ));
                break;

              case INT8:
                schemaBuilder.defaultValue(Values.convertToByte(
                    org.apache.kafka.connect.data.Schema.STRING_SCHEMA,
                    defaultValue));
                break;
              case INT16:
                schemaBuilder.defaultValue(Values.convertToShort(
                    org.apache.kafka.connect.data.Schema.STRING_SCHEMA,
                    defaultValue));
                break;
              case INT32:
                schemaBuilder.defaultValue(Values.convertToInteger(
                    org.apache.kafka.connect.data.Schema.STRING_SCHEMA,
                    defaultValue
                ));
                break;
              case INT64:
                schemaBuilder.defaultValue(Values.convertToLong(
                    org.apache.kafka.connect.data.Schema.STRING_SCHEMA,
                    defaultValue
                ));
                break;
              case BYTES:
                // Decimal is recognised by its logical name, and its scale is read from the
                // builder parameters. setScale does not round: "12.5" with scale 2 becomes 12.50,
                // while "1.234" with scale 2 throws ArithmeticException.
                if (schemaBuilder.name().equals(org.apache.kafka.connect.data.Decimal.LOGICAL_NAME
                    )) {
                  String scale = schemaBuilder.parameters().getOrDefault(
                      org.apache.kafka.connect.data.Decimal.SCALE_FIELD,
                      Integer.toString(DEFAULT_SCALE)
                  );
                  BigDecimal unscaled = new BigDecimal(defaultValue);
                  schemaBuilder.defaultValue(unscaled.setScale(Integer.parseInt(scale)));
                } else {
                  // BLOB, CLOB and NCLOB defaults are stored as the UTF-8 bytes of the literal
                  // text.
                  schemaBuilder.defaultValue(defaultValue.getBytes(StandardCharsets.UTF_8));
                }
                break;
              case FLOAT64:
                schemaBuilder.defaultValue(Values.convertToDouble(
                    org.apache.kafka.connect.data.Schema.STRING_SCHEMA,
                    defaultValue
                ));
                break;
              case FLOAT32:
                schemaBuilder.defaultValue(Values.convertToFloat(
                    org.apache.kafka.connect.data.Schema.STRING_SCHEMA,
                    defaultValue
                ));
                break;
              default:
                throw new ConnectException(
                    "Unable to parse " + defaultValue + " into type " + schemaBuilder.build()
                        .toString());
            }
          }
        }
        // The field is appended under its sanitized name. SchemaBuilder.field throws if that name
        // already exists, for example when ADD repeats an existing column.
        valueBuilder.field(StringUtils.sanitizeColumnName(type.getColumnName()),
            schemaBuilder.build()
        );
      }
    }

    // Key names are read only after all clauses have run, so they reflect whatever
    // StructUtils.toBuilder left in keyBuilder.
    List<String> keyFields = keyBuilder.build().fields().stream()
        .map(org.apache.kafka.connect.data.Field::name)
        .collect(Collectors.toList());

    Schema updated = valueBuilder.build();
    log.info("Applying schema change to table {}, updated schema: {}, updated primary keys: {}",
        context.tableName(),
        updated,
        keyFields
    );
    // The context is updated once, and only after every clause has succeeded.
    context.changeSchema(updated, keyFields.toArray(new String[0]));
  }
}
