package io.confluent.connect.oracle.cdc.database;

import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig.DateMapping;
import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig.NumericMapping;
import io.confluent.connect.oracle.cdc.database.SchemaMapping.ColumnConverter;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.util.StringUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import oracle.sql.CharacterSet;

import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseUtils {
  
  /**
   * This is the lowest scale accepted for an integer mapping under best fit.
   */
  private static final int NUMERIC_TYPE_SCALE_LOW = -84;
  /**
   * This scale value marks an unset scale, which decimalScale replaces with defaultScale.
   */
  static final int NUMERIC_TYPE_SCALE_UNSET = -127;
  /**
   * This precision value marks an unset precision, which decimalPrecision replaces with
   * NUMERIC_TYPE_PRECISION_HIGH.
   */
  private static final int NUMERIC_TYPE_PRECISION_UNSET = 0;
  static final int NUMERIC_TYPE_PRECISION_HIGH = 38;
  private static final int MAX_INTEGER_TYPE_PRECISION = 18;
  
  static final String TABLE_NAME_WILDCARD_CHAR = "_";
  static final String DEFAULT_TABLE_NAME_ESCAPE_CHAR = "/";
  static final String CONNECT_DECIMAL_PRECISION_PROP = "connect.decimal.precision";
  
  private static final Logger log = LoggerFactory.getLogger(DatabaseUtils.class);
  private final TimeZone defaultTimeZone;
  private final TimeZone defaultTimeZoneDate;
  private final ResultSetReader reader;
  
  private final String sid;
  private final NumericMapping numericMapping;
  private final DateMapping dateMapping;
  private final int defaultScale;
  
  private CharacterSet nlsCharset; 
  private CharacterSet nlsNcharCharset; 
  
  public DatabaseUtils(String sid, NumericMapping numericMapping, TimeZone defaultTimeZone, 
      TimeZone defaultTimeZoneDate, DateMapping dateMapping, int defaultScale) {
    
    // These defaults stay in effect until setNlsCharset or setNlsNcharCharset replaces them.
    this.nlsCharset = CharacterSet.make(873); // Default encoding as per oracle document
    this.nlsNcharCharset = CharacterSet.make(2000); // Default encoding as per oracle document
    
    this.defaultTimeZone = defaultTimeZone;
    // This may be null. DATE columns then use defaultTimeZone.
    this.defaultTimeZoneDate = defaultTimeZoneDate;
    this.reader = new OracleResultSetReader();
    this.sid = sid;
    
    this.numericMapping = numericMapping;
    this.dateMapping = dateMapping;
    this.defaultScale = defaultScale;
  }

  /*
   * When getColumns is called on a table name, underscore characters (_) in
   * the name are treated as wildcards that match any character in that
   * position. In order to retrieve the info only for the exact table name
   * we need to escape the escape character itself and the underscores.
   */
  String escapeTableNamePattern(String tableNamePattern, String escapeChar) {
    String escapedTablePattern = tableNamePattern;
    
    
    // The escape character is escaped before the underscores. Reversing the order would double the
    // escapes just added. With "/", the name "A/B_C" becomes "A//B_C" and then "A//B/_C". The
    // reverse order gives "A//B//_C", which no longer matches the table.
    escapedTablePattern = escapeCharInString(escapedTablePattern, 
        escapeChar, escapeChar);
    
    escapedTablePattern = escapeCharInString(escapedTablePattern, 
        DatabaseUtils.TABLE_NAME_WILDCARD_CHAR, escapeChar);
    
    return escapedTablePattern;
  }
  
  private String escapeCharInString(String tableNamePattern, 
      String charToBeEscaped, String escapeChar) {
    // A null escape string leaves the name unchanged, so any underscore still matches any single
    // character.
    if (escapeChar == null) {
      return tableNamePattern;
    }
    
    if (tableNamePattern.contains(charToBeEscaped)) {
      log.trace("{} contains wildcard character {}. Escaping it with {}",
          tableNamePattern, charToBeEscaped, escapeChar);
    }
    
    return tableNamePattern.replace(charToBeEscaped, 
        escapeChar + charToBeEscaped);
  }

  public Map<ColumnId, ColumnDefinition> describeColumns(
      ResultSet rs, OracleCdcRecordContext context, final TableId tableId) throws SQLException {

    // Generated columns are looked up once per table, then compared against every column of the
    // result set.
    Set<ColumnId> virtualColumns = this.getVirtualColumnsSet(
        rs.getStatement().getConnection(), tableId);
    
    // Process each column, creating a ColumnDefinition which gives us some 
    // basic information.
    Map<ColumnId, ColumnDefinition> result = new LinkedHashMap<>();
    // JDBC column indexes start at 1. The LinkedHashMap keeps the result in column order.
    for (int i = 1; i <= rs.getMetaData().getColumnCount(); ++i) {
      ColumnDefinition defn = describeColumn(rs, i, context, virtualColumns, tableId);
      result.put(defn.id(), defn);
    }

    return result;
  }
  /*
   *  1. TABLE_CAT String => table catalog (may be null)
   *  2. TABLE_SCHEM String => table schema (may be null) (Refers to Oracle User Name)
   *  3. TABLE_NAME String => table name 
   *  4. COLUMN_NAME String => column name 
   *  5. DATA_TYPE int => SQL type from java.sql.Types 
   *  6. TYPE_NAME String => Data source dependent type name, for a UDT the type name is fully qualified
   *  7. COLUMN_SIZE int => column size. For char or date types this is the maximum number of characters; 
   *     for numeric or decimal types this is precision
   *  8. not used
   *  9. DECIMAL_DIGITS int => the number of fractional digits. Null is returned for data types 
   *     where DECIMAL_DIGITS is not applicable
   * 10. NUM_PREC_RADIX int => Radix (typically either 10 or 2)
   * 11. NULLABLE int => nullable? 
   *     * columnNoNulls - might not allow NULL values
   *     * columnNullable - definitely allows NULL values
   *     * columnNullableUnknown - nullability unknown
   * 12. REMARKS String => comment describing column (may be null)
   * 13. COLUMN_DEF String => default value for the column, which should be interpreted as a
   *     string when the value is enclosed in single quotes (may be null)
   * 14. not used
   * 15. not used
   * 16. CHAR_OCTET_LENGTH int => for char types the maximum number of bytes in the column
   * 17. ORDINAL_POSITION int => index of column in table (starting at 1)
   * 18. IS_NULLABLE String => ISO rules are used to determine the nullability for a column.
   *     * YES --- if the column can include NULLs
   *     * NO --- if the column cannot include NULLs
   *     * empty string --- if the nullability for the column is unknown
   * 19. SCOPE_CATALOG String => catalog of table that is the scope of a reference attribute (null if DATA_TYPE isn't REF)
   * 20. SCOPE_SCHEMA String => schema of table that is the scope of a reference attribute (null if the DATA_TYPE isn't REF)
   * 21. SCOPE_TABLE String => table name that this the scope of a reference attribute (null if the DATA_TYPE isn't REF)
   * 22. SOURCE_DATA_TYPE short => source type of a distinct type or user-generated Ref type, 
   *     SQL type from java.sql.Types (null if DATA_TYPE isn't DISTINCT or user-generated REF)
   * 23. IS_AUTOINCREMENT String => Indicates whether this column is auto incremented
   *     * YES --- if the column is auto incremented
   *     * NO --- if the column is not auto incremented
   *     * empty string --- if it cannot be determined whether the column is auto incremented
   *       parameter is unknown
   * 24. IS_GENERATEDCOLUMN String => Indicates whether this is a generated column
   *     * YES --- if this a generated column
   *     * NO --- if this not a generated column
   *     * empty string --- if it cannot be determined whether this is a generated column
   */
  public Map<ColumnId, ColumnDefinition> describeColumns(Connection connection, 
      String catalogPattern, String schemaPattern, String tablePattern, 
      String columnPattern) throws SQLException {
    
    String escapedTablePattern = tablePattern;
    String escapeChar;
    try {
      //Gets the string that can be used to escape wildcard characters. 
      //This is the string that can be used to escape '_' or '%' in the
      //catalog search parameters that are a pattern (and therefore use one
      //of the wildcard characters).
      //The '_' character represents any single character: 
      //The '%' character represents any sequence of zero or more characters.
      escapeChar = connection.getMetaData().getSearchStringEscape();
    } catch (SQLException e) {
      log.error("Failed to get search string escape character. Error: {}."
          + " Defaulting to {}", e, DEFAULT_TABLE_NAME_ESCAPE_CHAR);
      escapeChar = DEFAULT_TABLE_NAME_ESCAPE_CHAR;
    }
    escapedTablePattern = escapeTableNamePattern(escapedTablePattern, escapeChar);
    
    log.debug("Querying column metadata for schema:{} table:{} escapedTablePattern:{}", schemaPattern, tablePattern, escapedTablePattern);
    
    // The unescaped name is passed here because JDBC getPrimaryKeys takes a plain table name, not
    // a search pattern.
    Set<ColumnId> pkColumns = primaryKeyColumns(
        connection, catalogPattern, schemaPattern, tablePattern);
    Map<ColumnId, ColumnDefinition> results = new LinkedHashMap<>();
    try (ResultSet rs = connection.getMetaData().getColumns(
        catalogPattern, schemaPattern, escapedTablePattern, columnPattern)) {
      final int rsColumnCount = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        final String catalogName = rs.getString(1);
        final String schemaName = rs.getString(2);
        final String tableName = rs.getString(3);
        // CDB$ROOT is replaced by the sid in the same way as in primaryKeyColumns. The
        // pkColumns.contains check below relies on both ids being built the same way.
        final TableId tableId = new TableId(
            "CDB$ROOT".equalsIgnoreCase(catalogName) ? this.sid : catalogName, schemaName, tableName);
        final String columnName = rs.getString(4);
        final ColumnId columnId = new ColumnId(tableId, columnName, null);
        final int jdbcType = rs.getInt(5);
        final String typeName = rs.getString(6);
        final int precision = rs.getInt(7);
        final int scale = rs.getInt(9);
        ColumnDefinition.Nullability nullability;
        final int nullableValue = rs.getInt(11);
        switch (nullableValue) {
          case DatabaseMetaData.columnNoNulls:
            nullability = ColumnDefinition.Nullability.NOT_NULL;
            break;
          case DatabaseMetaData.columnNullable:
            nullability = ColumnDefinition.Nullability.NULL;
            break;
          case DatabaseMetaData.columnNullableUnknown:
          default:
            nullability = ColumnDefinition.Nullability.UNKNOWN;
            break;
        }
        final String isVirtualColumn = rs.getString(24);
        // Column 24 is IS_GENERATEDCOLUMN. Generated columns and LOB/XMLTYPE columns are forced to
        // nullable whatever the driver reports.
        if ("YES".equalsIgnoreCase(isVirtualColumn) || isLobOrXmlType(jdbcType)) {
          nullability = ColumnDefinition.Nullability.NULL;
        }
        Boolean autoIncremented = null;
        // Column 23 is read only when the driver returns at least 23 columns. Otherwise
        // autoIncremented stays null and becomes false in columnDefinition.
        if (rsColumnCount >= 23) {
          // Not all drivers include all columns ...
          String isAutoIncremented = rs.getString(23);
          if ("yes".equalsIgnoreCase(isAutoIncremented)) {
            autoIncremented = Boolean.TRUE;
          } else if ("no".equalsIgnoreCase(isAutoIncremented)) {
            autoIncremented = Boolean.FALSE;
          }
        }
        Boolean signed = null;
        Boolean caseSensitive = null;
        Boolean searchable = null;
        Boolean currency = null;
        Integer displaySize = null;
        // Primary key membership overrides the nullability worked out above, so a key column is
        // always NOT_NULL, even if it is also virtual or a LOB.
        boolean isPrimaryKey = pkColumns.contains(columnId);
        if (isPrimaryKey) {
          // Some DBMSes report pks as null
          nullability = ColumnDefinition.Nullability.NOT_NULL;
        }
        ColumnDefinition defn = columnDefinition(
            columnId,
            jdbcType,
            typeName,
            nullability,
            precision,
            scale,
            signed,
            displaySize,
            autoIncremented,
            caseSensitive,
            searchable,
            currency,
            isPrimaryKey);
        results.put(columnId, defn);
      }
      return results;
    }
  }
  
  private ColumnDefinition columnDefinition(
      ColumnId id,
      int jdbcType,
      String typeName,
      ColumnDefinition.Nullability nullability,
      int precision,
      int scale,
      Boolean signedNumbers,
      Integer displaySize,
      Boolean autoIncremented,
      Boolean caseSensitive,
      Boolean searchable,
      Boolean currency,
      Boolean isPrimaryKey) {
    // Null flags default to false. Mutability is always UNKNOWN because database metadata does not
    // report it.
    return new ColumnDefinition(
        id,
        jdbcType,
        typeName,
        null, // classNameForType
        nullability,
        ColumnDefinition.Mutability.UNKNOWN, 
        precision,
        scale,
        signedNumbers != null ? signedNumbers.booleanValue() : false,
        displaySize != null ? displaySize.intValue() : 0,
        autoIncremented != null ? autoIncremented.booleanValue() : false,
        caseSensitive != null ? caseSensitive.booleanValue() : false,
        searchable != null ? searchable.booleanValue() : false,
        currency != null ? currency.booleanValue() : false,
        isPrimaryKey != null ? isPrimaryKey.booleanValue() : false
            );
  }
  
  private Set<ColumnId> primaryKeyColumns(
      Connection connection, String catalogPattern, 
      String schemaPattern, String tablePattern) throws SQLException {
    // Get the primary keys of the table(s) ...
    final Set<ColumnId> pkColumns = new HashSet<>();
    try (ResultSet rs = connection.getMetaData().getPrimaryKeys(
        catalogPattern, schemaPattern, tablePattern)) {
      while (rs.next()) {
        
        final String catalogName = rs.getString(1);
        final String schemaName = rs.getString(2);
        final String tableName = rs.getString(3);
        final TableId tableId = new TableId(
            "CDB$ROOT".equalsIgnoreCase(catalogName) ? this.sid : catalogName, 
                schemaName, tableName);
        
        final String colName = rs.getString(4);
        final ColumnId columnId = new ColumnId(tableId, colName);
        pkColumns.add(columnId);
      }
    }
    return pkColumns;
  }

  private int decimalPrecision(ColumnDefinition defn) {
    
    // An unset precision falls back to the highest NUMBER precision
    return defn.precision() == NUMERIC_TYPE_PRECISION_UNSET
        ? NUMERIC_TYPE_PRECISION_HIGH
                : defn.precision();
  }
  
  private int decimalScale(ColumnDefinition defn) {
    
    // An unset scale falls back to the configured default scale
    return (defn.scale() == NUMERIC_TYPE_SCALE_UNSET) 
        ? this.defaultScale : defn.scale();
  }
  
  private ColumnDefinition describeColumn(
      ResultSet rs, int column, OracleCdcRecordContext context, 
      Set<ColumnId> virtualColumns, TableId tableId) throws SQLException {
    ResultSetMetaData rsMetadata = rs.getMetaData();
    String name = rsMetadata.getColumnName(column);
    int typeCode = rsMetadata.getColumnType(column);
    String typeName = rsMetadata.getColumnTypeName(column);
    String className = rsMetadata.getColumnClassName(column);
    
    // Handling scenario where schema is specified by the user
    // Set the column type code/className according to the type specified in the schema
    if (typeCode == Types.NUMERIC) {
      Schema contextSchema = context.tableSchema();
      if (contextSchema != null) {
        // The lookup uses the sanitized name because schema field names are built with
        // StringUtils.sanitizeColumnName (see fieldNameFor).
        String sanitizedName = StringUtils.sanitizeColumnName(name);
        Field field = contextSchema.field(sanitizedName);
        if (field != null) {
          switch (field.schema().type()) {
            case FLOAT64:
              typeCode = Types.FLOAT;
              typeName = "FLOAT";
              className = Double.TYPE.getName();
              break;
            case FLOAT32:
              typeCode = Types.REAL;
              typeName = "REAL";
              className = Float.TYPE.getName();
              break;
            case INT64:
              typeCode = Types.BIGINT;
              typeName = "BIGINT";
              className = Long.TYPE.getName();
              break;
            case INT32:
              typeCode = Types.INTEGER;
              typeName = "INTEGER";
              className = Integer.TYPE.getName();
              break;
            case INT16:
              typeCode = Types.SMALLINT;
              typeName = "SMALLINT";
              className = Short.TYPE.getName();
              break;
            default:
              break;
          }
        }
      }
    }
    
    ColumnDefinition.Nullability nullability;
    switch (rsMetadata.isNullable(column)) {
      case ResultSetMetaData.columnNoNulls:
        nullability = ColumnDefinition.Nullability.NOT_NULL;
        break;
      case ResultSetMetaData.columnNullable:
        nullability = ColumnDefinition.Nullability.NULL;
        break;
      case ResultSetMetaData.columnNullableUnknown:
      default:
        nullability = ColumnDefinition.Nullability.UNKNOWN;
        break;
    }
    final ColumnDefinition.Mutability mutability;
    // Read-only is checked first. A column reported as both read-only and definitely writable is
    // treated as READ_ONLY.
    if (rsMetadata.isReadOnly(column)) {
      mutability = ColumnDefinition.Mutability.READ_ONLY;
    } else if (rsMetadata.isDefinitelyWritable(column)) {
      mutability = ColumnDefinition.Mutability.WRITABLE;
    } else {
      mutability = ColumnDefinition.Mutability.MAYBE_WRITABLE;
    }

    String alias = rsMetadata.getColumnLabel(column);
    final ColumnId id = new ColumnId(tableId, name, alias);
    if (virtualColumns.contains(id) || isLobOrXmlType(typeCode)) {
      // Virtual, LOB and XMLTYPE columns are always treated as nullable
      nullability = ColumnDefinition.Nullability.NULL;
    }

    return new ColumnDefinition(
        id,
        typeCode,
        typeName,
        className,
        nullability,
        mutability,
        rsMetadata.getPrecision(column),
        rsMetadata.getScale(column),
        rsMetadata.isSigned(column),
        rsMetadata.getColumnDisplaySize(column),
        rsMetadata.isAutoIncrement(column),
        rsMetadata.isCaseSensitive(column),
        rsMetadata.isSearchable(column),
        rsMetadata.isCurrency(column),
        false // isPrimaryKey
        );
  }
  
  /**
   * Column 24 of getColumns is IS_GENERATEDCOLUMN. Only columns reporting YES are collected.
   */
  public Set<ColumnId> getVirtualColumnsSet(
      Connection connection, TableId tableId) throws SQLException {
    
    log.debug("Querying column metadata for table:{} ", tableId);
    
    Set<ColumnId> virtualColumns = new HashSet<>();
    
    try (ResultSet rs = connection.getMetaData().getColumns(
        tableId.catalogName(), tableId.schemaName(), tableId.tableName(), null)) {
      while (rs.next()) {
        final String columnName = rs.getString(4);
        final String isVirtualColumn = rs.getString(24);
        if ("YES".equalsIgnoreCase(isVirtualColumn)) {
          virtualColumns.add(new ColumnId(tableId, columnName));
        }
      }
    }
    
    log.debug("Virtual columns present in table: {} are: {}", tableId, virtualColumns);
    
    return virtualColumns;
  }
  
  private String fieldNameFor(ColumnDefinition columnDefinition) {
    return StringUtils.sanitizeColumnName(columnDefinition.id().aliasOrName());
  }
  
  /**
   * Columns of these types are always forced to nullable in both describeColumns overloads.
   */
  private boolean isLobOrXmlType(int jdbcType) {
    return jdbcType == Types.CLOB
        || jdbcType == Types.BLOB
        || jdbcType == Types.NCLOB
        || jdbcType == Types.SQLXML;
  }
  
  /**
   * The field name comes from the alias when there is one, otherwise from the column name, after
   * sanitizing.
   */
  public String addFieldToSchema(ColumnDefinition columnDefn, SchemaBuilder builder) {
    return addFieldToSchema(columnDefn, builder, fieldNameFor(columnDefn), columnDefn.type(),
        columnDefn.isOptional());
  }

  /**
   * Adds a field for the given column to the schema builder.
   *
   * @return field name or null if the type is not supported
   */
  public String addFieldToSchema(
      ColumnDefinition columnDefn, SchemaBuilder builder, String fieldName, 
      int sqlType, boolean optional) {

    int precision = decimalPrecision(columnDefn);
    int scale = decimalScale(columnDefn);
    switch (sqlType) {
    
    case Types.NULL: {
      log.trace("JDBC type 'NULL' not currently supported for column '{}'", fieldName);
      return null;
    }
    
    case Types.BIGINT: {
      builder.field(fieldName, optional ? Schema.OPTIONAL_INT64_SCHEMA : Schema.INT64_SCHEMA);
      break;
    }
    
    // When numericSchemaBuilder finds no narrower type, this falls through to the DECIMAL case.
    // The column then becomes a Connect Decimal carrying its precision as a schema parameter.
    case Types.NUMERIC: {
      SchemaBuilder numericSchema = numericSchemaBuilder(
          this.numericMapping, precision, scale, optional);
      if (numericSchema != null) {
        builder.field(fieldName, numericSchema.build());
        break;
      }
      //$FALL-THROUGH$
    }
    case Types.DECIMAL: {
      log.trace("DECIMAL with precision: '{}' and scale: '{}'", precision, scale);
      // This reassigns the same value computed above, so a NUMERIC falling through here keeps the
      // scale the NUMERIC case saw.
      scale = decimalScale(columnDefn);
      // Decimal carries only the scale. The precision, after the unset-to-38 fallback, travels in
      // the connect.decimal.precision parameter.
      final SchemaBuilder fieldBuilder = Decimal.builder(scale)
          .parameter(CONNECT_DECIMAL_PRECISION_PROP, String.valueOf(precision));
      if (optional) {
        fieldBuilder.optional();
      }
      log.trace("DECIMAL({},{}) treating as decimal", precision, scale);
      builder.field(fieldName, fieldBuilder.build());
      break;
    }
    // FLOAT shares the float64 schema of DOUBLE, matching the double converter used for both.
    case Types.FLOAT: {

      //$FALL-THROUGH$
    }
    case Types.DOUBLE: {
      builder.field(fieldName, optional ? Schema.OPTIONAL_FLOAT64_SCHEMA : Schema.FLOAT64_SCHEMA);
      break;
    }
    
    case Types.REAL: {
      builder.field(fieldName, optional ? Schema.OPTIONAL_FLOAT32_SCHEMA : Schema.FLOAT32_SCHEMA);
      break;
    }
    
    case Types.VARBINARY: {
      builder.field(fieldName, optional ? Schema.OPTIONAL_BYTES_SCHEMA : Schema.BYTES_SCHEMA);
      break;
    }
    
    case Types.INTEGER: {
      // Unsigned integers widen one step so the full unsigned range fits. An unsigned INTEGER can
      // reach 4294967295, beyond int32.
      if (columnDefn.isSignedNumber()) {
        builder.field(fieldName, optional ? Schema.OPTIONAL_INT32_SCHEMA : Schema.INT32_SCHEMA);
      } else {
        builder.field(fieldName, optional ? Schema.OPTIONAL_INT64_SCHEMA : Schema.INT64_SCHEMA);
      }
      break;
    }

    
    case Types.SMALLINT: {
      if (columnDefn.isSignedNumber()) {
        builder.field(fieldName, optional ? Schema.OPTIONAL_INT16_SCHEMA : Schema.INT16_SCHEMA);
      } else {
        builder.field(fieldName, optional ? Schema.OPTIONAL_INT32_SCHEMA : Schema.INT32_SCHEMA);
      }
      break;
    }
    
    //  CHAR, VARCHAR, NVARCHAR, NCHAR, LONGVARCHAR
    case Types.CHAR:
    case Types.VARCHAR:
    case Types.NVARCHAR:
    case Types.NCHAR:
    case Types.LONGVARCHAR: {
      builder.field(fieldName, optional ? Schema.OPTIONAL_STRING_SCHEMA : Schema.STRING_SCHEMA);
      break;
    }
    
    case Types.BLOB: {
      final SchemaBuilder blobSchemaBuilder = SchemaBuilder.bytes();
      if (optional) {
        blobSchemaBuilder.optional();
      }
      // LOB and XMLTYPE columns are all bytes schemas. The schema name is the only thing that
      // tells them apart for consumers.
      blobSchemaBuilder.name("BLOB");
      builder.field(fieldName, blobSchemaBuilder.build());
      break;
    }
    
    case Types.CLOB: {
      final SchemaBuilder clobSchemaBuilder = SchemaBuilder.bytes();
      if (optional) {
        clobSchemaBuilder.optional();
      }
      clobSchemaBuilder.name("CLOB");
      builder.field(fieldName, clobSchemaBuilder.build());
      break;
    }
    
    case Types.NCLOB: {
      final SchemaBuilder nclobSchemaBuilder = SchemaBuilder.bytes();
      if (optional) {
        nclobSchemaBuilder.optional();
      }
      nclobSchemaBuilder.name("NCLOB");
      builder.field(fieldName, nclobSchemaBuilder.build());
      break;
    }

    case Types.SQLXML: {
      final SchemaBuilder xmlSchemaBuilder = SchemaBuilder.bytes();
      if (optional) {
        xmlSchemaBuilder.optional();
      }
      xmlSchemaBuilder.name("XMLTYPE");
      builder.field(fieldName, xmlSchemaBuilder.build());
      break;
    }
    
    case -102: // Oracle TIMESTAMP WITH LOCAL TIME ZONE
    case -101: // Oracle TIMESTAMP WITH TIME ZONE
    case Types.DATE:
    case Types.TIMESTAMP: {
      SchemaBuilder tsSchemaBuilder = null;
      // Only an Oracle DATE column with DateMapping.DATE becomes the Connect Date type. Every
      // other date or timestamp column becomes Timestamp.
      if ("DATE".equalsIgnoreCase(columnDefn.typeName()) 
          && this.dateMapping == DateMapping.DATE) {
        
        tsSchemaBuilder = Date.builder();
      } else {
        tsSchemaBuilder = Timestamp.builder();
      }
      
      if (optional) {
        tsSchemaBuilder.optional();
      }
      builder.field(fieldName, tsSchemaBuilder.build());
      break;
    }
    
    // A null return tells the caller that this column has no field in the schema.
    default: {
      log.warn("JDBC type {} ({}) not currently supported for column '{}'", sqlType, columnDefn.typeName(), fieldName);
      return null;
    }
    }
    return fieldName;
  }
  
  public static SchemaBuilder numericSchemaBuilder(NumericMapping numericMapping, 
      int precision, int scale, boolean optional) {
    // This branch structure must stay in step with the NUMERIC case of columnConverterFor.
    // Otherwise the schema type and the value produced for it will disagree. A null return means
    // no narrower type applies, and the caller falls back to Decimal.
    if (numericMapping == NumericMapping.PRECISION_ONLY){
      log.trace("NUMERIC with precision: '{}' and scale: '{}'", 
          precision, scale);
      if (scale == 0) {
        // At most 18 digits always fit in a long, whose maximum is about 9.22e18. Nineteen digits
        // may not.
        if (precision <= MAX_INTEGER_TYPE_PRECISION) {
          final SchemaBuilder schemaBuilder;
          // The cut-offs follow the digits each type can always hold. Ten digits exceed the int
          // maximum 2147483647, so they need int64. Five digits exceed the short maximum 32767, so
          // they need int32. Three digits exceed the byte maximum 127, so they need int16. For
          // example, NUMBER(10,0) gives int64, NUMBER(5,0) int32, NUMBER(3,0) int16 and
          // NUMBER(2,0) int8.
          if (precision > 9) {
            schemaBuilder = SchemaBuilder.int64();   
          } else if (precision > 4) {
            schemaBuilder = SchemaBuilder.int32();   
          } else if (precision > 2) {
            schemaBuilder = SchemaBuilder.int16();   
          } else {
            schemaBuilder = SchemaBuilder.int8();   
          }
          if (optional) {
            schemaBuilder.optional();
          }
          return schemaBuilder;
        }
      }
    } else if (numericMapping.isBestFit()) {
      log.trace("NUMERIC with precision: '{}' and scale: '{}'", 
          precision, scale);
      // Best fit also treats negative scales as integers. NUMBER(5,-2) holds whole multiples of
      // 100 and maps to int32. A scale below NUMERIC_TYPE_SCALE_LOW returns null and becomes a
      // Decimal.
      if (scale < 1 && scale >= NUMERIC_TYPE_SCALE_LOW) {
        if (precision <= MAX_INTEGER_TYPE_PRECISION) {
          final SchemaBuilder schemaBuilder;
          if (precision > 9) {
            schemaBuilder = SchemaBuilder.int64();   
          } else if (precision > 4) {
            schemaBuilder = SchemaBuilder.int32();   
          } else if (precision > 2) {
            schemaBuilder = SchemaBuilder.int16();   
          } else {
            schemaBuilder = SchemaBuilder.int8();   
          }
          if (optional) {
            schemaBuilder.optional();
          }
          return schemaBuilder;
        } else if (numericMapping == NumericMapping.BEST_FIT_OR_DOUBLE) {
          final SchemaBuilder schemaBuilder = SchemaBuilder.float64();
          if (optional) {
            schemaBuilder.optional();
          }
          return schemaBuilder;
        } else if (numericMapping == NumericMapping.BEST_FIT_OR_STRING) {
          final SchemaBuilder schemaBuilder = SchemaBuilder.string();
          if (optional) {
            schemaBuilder.optional();
          }
          return schemaBuilder;
        }
      } else if (scale > 0) {
        final SchemaBuilder schemaBuilder = SchemaBuilder.float64();
        if (optional) {
          schemaBuilder.optional();
        }
        return schemaBuilder;
      }
    }
    return null;
  }
  
  public ColumnConverter<?> createColumnConverter(ColumnMapping mapping) {
    return columnConverterFor(mapping, mapping.columnDefn(), mapping.columnNumber());
  }
  
  protected ColumnConverter<?> columnConverterFor(
      ColumnMapping mapping, ColumnDefinition defn, int col) {
    switch (mapping.columnDefn().type()) {
    
    case Types.BOOLEAN: {
      return reader.booleanConverter(col);
    }

    // BIT is read as a byte.
    case Types.BIT: {
      return reader.byteConverter(col);
    }

    case Types.TINYINT: {
      if (defn.isSignedNumber()) {
        return reader.byteConverter(col);
      } else {
        return reader.shortConverter(col);
      }
    }

    case Types.SMALLINT: {
      if (defn.isSignedNumber()) {
        return reader.shortConverter(col);
      } else {
        return reader.integerConverter(col);
      }
    }

    case Types.INTEGER: {
      if (defn.isSignedNumber()) {
        return reader.integerConverter(col);
      } else {
        return reader.longConverter(col);
      }
    }

    case Types.BIGINT: {
      return reader.longConverter(col);
    }

    case Types.REAL: {
      return reader.floatConverter(col);
    }

    case Types.FLOAT:
    case Types.DOUBLE: {
      return reader.doubleConverter(col);
    }

    // This must mirror numericSchemaBuilder branch for branch, so each schema type gets a
    // converter producing the same Java type. Cases with no narrower type fall through to the
    // decimal converter.
    case Types.NUMERIC: {
      if (numericMapping == NumericMapping.PRECISION_ONLY){
        final int precision = decimalPrecision(defn);
        final int scale = decimalScale(defn);
        log.trace("NUMERIC with precision: '{}' and scale: '{}'", 
            precision, scale);
        if (scale == 0) {
          if (precision <= MAX_INTEGER_TYPE_PRECISION) {
            if (precision > 9) {
              return reader.longConverter(col);
            }
            if (precision > 4) {
              return reader.integerConverter(col);
            }
            if (precision > 2) {
              return reader.shortConverter(col);
            }
            return reader.byteConverter(col);
          }
        }
        //$FALL-THROUGH$
      } else if (numericMapping.isBestFit()) {
        final int precision = decimalPrecision(defn);
        final int scale = decimalScale(defn);
        log.trace("NUMERIC with precision: '{}' and scale: '{}'", 
            precision, scale);
        if (scale < 1 && scale >= NUMERIC_TYPE_SCALE_LOW) {
          if (precision <= MAX_INTEGER_TYPE_PRECISION) {
            if (precision > 9) {
              return reader.longConverter(col);
            }
            if (precision > 4) {
              return reader.integerConverter(col);
            }
            if (precision > 2) {
              return reader.shortConverter(col);
            }
            return reader.byteConverter(col);
          } else if (numericMapping == NumericMapping.BEST_FIT_OR_DOUBLE) {
            return reader.doubleConverter(col);
          } else if (numericMapping == NumericMapping.BEST_FIT_OR_STRING) {
            return reader.stringConverter(col);
          }
        } else if (scale > 0) {
          return reader.doubleConverter(col);
        }
      }
      //$FALL-THROUGH$
    }

    case Types.DECIMAL: {
      final int precision = decimalPrecision(defn);
      final int scale = decimalScale(defn);
      log.trace("NUMERIC({},{}) treating as decimal", precision, scale);
      // The scale given to the converter must equal the one used for the Decimal schema in
      // addFieldToSchema. Both come from decimalScale.
      return reader.decimalConverter(col, scale);
    }

    case Types.CHAR:
    case Types.VARCHAR: 
    case Types.LONGVARCHAR: {
      return reader.stringConverter(col);
    }

    case Types.NCHAR:
    case Types.NVARCHAR: 
    case Types.LONGNVARCHAR: {
      return reader.nstringConverter(col);
    }
    
    case Types.DATALINK: {
      return reader.urlConverter(col);
    }

    case Types.ROWID:
      return reader.rowIdConverter(col);
      
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY: {
      return reader.bytesConverter(col);
    }

    case Types.BLOB: {
      return reader.blobConverter(col);
    }
    
    
    case Types.CLOB: {
      // CLOB and XMLTYPE values are decoded with the database character set, and NCLOB with the
      // national character set. The converter receives whichever charset is current when it is
      // created.
      return reader.clobConverter(col, nlsCharset);
    }

    case Types.NCLOB: {
      return reader.nclobConverter(col, nlsNcharCharset);
    }
    
    case Types.SQLXML: {
      return reader.xmlConverter(col, nlsCharset);
    }

    case -102: // Oracle TIMESTAMP WITH LOCAL TIME ZONE
    case -101: // Oracle TIMESTAMP WITH TIME ZONE
    case Types.DATE:
    case Types.TIMESTAMP: {
      // DATE columns use defaultTimeZoneDate when it is set and fall back to defaultTimeZone. All
      // other timestamp types always use defaultTimeZone.
      if ("DATE".equalsIgnoreCase(defn.typeName()) 
          && this.dateMapping == DateMapping.DATE) {
        return reader.dateConverter(col, 
            this.defaultTimeZoneDate == null 
            ? this.defaultTimeZone 
                : this.defaultTimeZoneDate);
      } else if ("DATE".equalsIgnoreCase(defn.typeName())) {
        return reader.timestampConverter(col, 
            this.defaultTimeZoneDate == null 
            ? this.defaultTimeZone 
                : this.defaultTimeZoneDate);
      }
      
      return reader.timestampConverter(col, defaultTimeZone);
    }

    case Types.TIME: {
      return reader.timeConverter(col, defaultTimeZone);
    }

    default: {
      break;
    }
    }

    // A null converter means the column type is not supported here.
    return null;
  }
  
  /**
   * Converters created earlier were given the previous charset, so set this before
   * createColumnConverter is called.
   */
  public void setNlsCharset(CharacterSet charset) {
    this.nlsCharset = charset;
  }
  
  public void setNlsNcharCharset(CharacterSet charset) {
    this.nlsNcharCharset = charset;
  }
  
  public CharacterSet nlsCharset() {
    return this.nlsCharset;
  }
  
  public CharacterSet nlsNcharCharset() {
    return this.nlsNcharCharset;
  }

}
