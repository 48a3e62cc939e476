package io.confluent.connect.oracle.cdc.schemas;

import io.confluent.connect.oracle.cdc.logging.LogUtils;
import io.confluent.connect.oracle.cdc.parser.SelLobLocatorVisitor;
import io.confluent.connect.oracle.cdc.template.OpType;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.template.RecordContext;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.oracle.cdc.util.StructConverter;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to support LOB operations.
 *
 * This class defines the key schema for LOB records, builds keys from
 * LOB related statements and separates LOB and XMLType fields from a schema.
 *
 * A key for column B of table "ORCL"."LOBS" looks like:
 * <code>{
 * "table":"ORCL.LOBS",
 * "column":"B",
 * "primary_key":{"ID":"1"}
 * }
 * </code>
 */
public class LobRecordSchema {

  /**
   * field name for the fully-qualified table name as a string
   */
  public static final String TABLE_FIELD = "table";

  /**
   * field name for the column name that tells what column this
   * schema is in reference to
   */
  public static final String COLUMN_FIELD = "column";

  /**
   * field name for the primary key value as a struct
   */
  public static final String PK_FIELD = "primary_key";

  public static final Set<String> LOB_TYPES = new HashSet<>(
          Arrays.asList("BLOB", "CLOB", "NCLOB")
  );

  /**
   * prefix of the statement that begins an XMLType document
   */
  public static final String XML_DOC_BEGIN = "XML DOC BEGIN:  ";

  /**
   * No DOTALL, so the select must end on the same line it starts. find() permits surrounding text,
   * and the greedy match ends at the last "for update;" on that line.
   */
  private static final Pattern SELECT_FOR_UPDATE_PATTERN = Pattern.compile(
          "(select .* for update;)"
  );

  /**
   * The two-space prefix is matched literally. Group 1 takes the rest of that line, starting at a
   * lowercase "select".
   */
  private static final Pattern XML_DOC_BEGIN_PATTERN = Pattern.compile(
          XML_DOC_BEGIN + "(select .*)"
  );

  private static final Logger log = LoggerFactory.getLogger(LobRecordSchema.class);

  /**
   * Provides the Key schema based on the supplied primary key Schema
   * @param primaryKeySchema the primary key schema
   * @return new key schema representing a lob record
   */
  public static Schema keySchema(Schema primaryKeySchema) {
    // A new unnamed struct schema is built on each call. Its primary_key field uses the supplied
    // schema as given.
    return SchemaBuilder.struct()
            .field(TABLE_FIELD, Schema.STRING_SCHEMA)
            .field(COLUMN_FIELD, Schema.STRING_SCHEMA)
            .field(PK_FIELD, primaryKeySchema)
            .build();
  }

  /**
   * Provides a Key struct based on the context and supplied column field name
   *
   * @param context oracle cdc record context from current SQL statement
   * @param fieldName the column field name
   *
   * @return key struct for LOB based on supplied context and LOB column name
   *
   */
  public static Struct getKey(
          String fieldName,
          OracleCdcRecordContext context) {
    // Builds the same key as buildKey.
    return new Struct(keySchema(context.primaryKeySchema()))
            .put(TABLE_FIELD, context.fullQualifiedTableName().toString())
            .put(COLUMN_FIELD, fieldName)
            .put(PK_FIELD, context.primaryKey());
  }

  /**
   * Matching is case-sensitive on lowercase "select" and "for update;". No match throws
   * ConnectException naming the table.
   */
  public static Struct getKeyFromSelLobLocatorStatement(
          RecordContext recordContext,
          String catalog,
          String sql,
          StructConverter structConverter,
          Object rowId,
          Instant opTimestamp
          ) throws JSQLParserException {
    Matcher m = SELECT_FOR_UPDATE_PATTERN.matcher(sql);
    if (!m.find()) {
      throw new ConnectException("Could not find SELECT FOR UPDATE statement "
              + "for LOB in SQL: '" + sql + "', table: " + recordContext.tableName());
    }
    return getKeyFromSelectStatement(recordContext, catalog, m, structConverter, rowId, opTimestamp);
  }

  private static Struct getKeyFromSelectStatement(
          RecordContext recordContext,
          String catalog,
          Matcher m,
          StructConverter structConverter,
          Object rowId,
          Instant opTimestamp
  ) throws JSQLParserException {
    // Both callers' patterns capture the select text in group 1.
    String selectForUpdateStatement = m.group(1);
    // a trailing backslash is doubled before parsing
    selectForUpdateStatement = StringUtils.maybeDoubleTrailingBackslash(selectForUpdateStatement);
    // The cast assumes the parser returns a Select. Any other statement type throws
    // ClassCastException.
    Select stmt = (Select) CCJSqlParserUtil.parse(selectForUpdateStatement);
    SelLobLocatorVisitor visitor = new SelLobLocatorVisitor(catalog, structConverter);
    stmt.accept(visitor);
    return visitor.buildLobRecordKey(recordContext, rowId, opTimestamp);
  }

  public static Struct getKeyFromXmlDocBeginStatement(
          RecordContext recordContext,
          String catalog,
          String sql,
          StructConverter structConverter,
          Object rowId,
          Instant opTimestamp
  ) throws JSQLParserException {
    Matcher m = XML_DOC_BEGIN_PATTERN.matcher(sql);
    if (!m.find()) {
      throw new ConnectException("Could not find XML DOC BEGIN statement "
              + "for XMLType in SQL: '" + sql + "', table: " + recordContext.tableName());
    }
    return getKeyFromSelectStatement(recordContext, catalog, m, structConverter, rowId, opTimestamp);
  }

  /**
   * The update is only logged; the key comes entirely from the context and column name.
   */
  public static Struct getKeyFromUpdateStatement(OracleCdcRecordContext context, String column,
                                                 Update update) {
    Struct updateKey = buildKey(context, column);
    log.trace("Built LOB key {} from update statement '{}'", updateKey, update);
    return updateKey;
  }


  private static Struct buildKey(OracleCdcRecordContext context, String column) {
    Schema keySchema = keySchema(context.primaryKeySchema());
    return new Struct(keySchema)
            .put(TABLE_FIELD, context.fullQualifiedTableName().toString())
            .put(COLUMN_FIELD, column)
            .put(PK_FIELD, context.primaryKey());
  }

  /**
   * Yields one key per LOB or XMLType column in the table schema, whatever the DELETE text says.
   * The SQL is used only for logging. A table with no such columns yields an empty list.
   */
  public static List<Struct> getKeysFromDeleteStatement(OracleCdcRecordContext context, String sql) {
    List<Struct> deleteKeys = context.tableSchema()
            .fields()
            .stream()
            .filter(LobRecordSchema::isLobOrXmlTypeField)
            .map(f -> buildKey(context, f.name()))
            .collect(Collectors.toList());
    log.trace("LOB delete for keys: {} generated from DELETE sql: '{}'",
            deleteKeys,
            sql
    );
    return deleteKeys;
  }

  /**
   * Non-struct schemas are returned unchanged with a warning. The rebuilt struct keeps field order
   * but drops the original schema's name, optionality, version and doc.
   */
  public static Schema removeLobFieldsFrom(Schema schema) {
    if (schema.type() != Schema.Type.STRUCT) {
      log.warn("Only works for struct schema!");
      return schema;
    }
    SchemaBuilder sb = SchemaBuilder.struct();
    for (Field f: schema.fields()) {
      if (!isLobOrXmlTypeField(f)) {
        sb.field(f.name(), f.schema());
      }
    }
    return sb.build();
  }

  public static boolean isLobOrXmlTypeField(Field f) {
    return isLobField(f) || isXmlTypeField(f);
  }

  /**
   * Classification uses the schema name, not its type. The upper-casing lets "blob" match. A field
   * whose schema has no name is never a LOB.
   */
  public static boolean isLobField(Field f) {
    return f.schema().name() != null
        && isLobType(f.schema().name().toUpperCase());
  }

  public static boolean isLobType(String name) {
    return LOB_TYPES.contains(name);
  }

  public static boolean isXmlType(String name) {
    return "XMLTYPE".equalsIgnoreCase(name);
  }

  public static boolean isXmlTypeField(Field f) {
    return f.schema().name() != null && isXmlType(f.schema().name());
  }

  /**
   * A new struct is used so that columns missing from the map stay unset rather than carrying
   * values from an earlier row. The row is recorded as SEL_LOB_LOCATOR.
   */
  public static void setCurrentRowDirectLobUpdate(
          RecordContext recordContext,
          Object rowId,
          Instant opTimestamp,
          Map<String, String> columnNameToValue,
          StructConverter structConverter
  ) {
    Struct currentRow = new Struct(recordContext.tableSchema());
    updateFields(recordContext, currentRow, columnNameToValue, structConverter);
    recordContext.setCurrentRow(OpType.SEL_LOB_LOCATOR, opTimestamp, rowId, currentRow);
  }

  public static void updateFields(
          RecordContext recordContext,
          Struct currentRow,
          Map<String, String> columnNameToValue,
          StructConverter structConverter
  ) {
    for (Field f : recordContext.tableSchema().fields()) {
      // Map keys must equal field names exactly. A missing key, or one mapped to null, leaves the
      // field unset.
      String rawValue = columnNameToValue.get(f.name());
      if (rawValue == null) {
        continue;
      }
      // Values are unquoted before conversion. Any conversion failure stops the row with a
      // ConnectException naming the field and raw value.
      try {
        currentRow.put(
                f.name(),
                structConverter.convertTo(f.schema(), StringUtils.unquote(rawValue))
        );
      } catch (Exception e) {
        log.debug(LogUtils.formatExceptionMessage(f, rawValue));
        throw new ConnectException(LogUtils.formatExceptionMessage(f, rawValue));
      }
    }
  }
}
