/*
 * Adapts the generic JDBC dialect to Teradata for both the source and sink connectors. The nested
 * provider builds one instance per config, and the constructor picks a time zone from whichever
 * config kind it receives. That single zone is then shared by the timestamp criteria, the column
 * converters and parameter binding. Temporal values go through TeradataTimeUtil mangle helpers
 * before they are bound and through unmangle helpers after they are read, so reads and writes stay
 * paired. Sink DDL maps Connect schemas to Teradata column types, and binary literals are written
 * as quoted hex followed by XBV.
 */
package io.confluent.connect.teradata.jdbc;

import io.confluent.connect.teradata.TeradataTimeUtil;
import io.confluent.connect.jdbc.dialect.DatabaseDialect;
import io.confluent.connect.jdbc.dialect.DatabaseDialectProvider;
import io.confluent.connect.jdbc.dialect.GenericDatabaseDialect;
import io.confluent.connect.jdbc.sink.JdbcSinkConfig;
import io.confluent.connect.jdbc.sink.metadata.SinkRecordField;
import io.confluent.connect.jdbc.source.ColumnMapping;
import io.confluent.connect.jdbc.source.JdbcSourceConnectorConfig;
import io.confluent.connect.jdbc.source.TimestampIncrementingCriteria;
import io.confluent.connect.jdbc.util.BytesUtil;
import io.confluent.connect.jdbc.util.ColumnId;
import io.confluent.connect.jdbc.util.DateTimeUtils;
import io.confluent.connect.jdbc.util.ExpressionBuilder;
import io.confluent.connect.jdbc.util.QuoteMethod;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;

public class TeradataDatabaseDialect extends GenericDatabaseDialect {

  /**
   * Set once in the constructor and read by criteria binding, logical-type binding and the plain
   * TIME and TIMESTAMP converters; DATE columns are read with UTC instead.
   */
  private final TimeZone timeZone;

  /**
   * Lets the dialect registry select this dialect for JDBC URLs whose subprotocol is teradata,
   * naming it after this class's simple name.
   */
  public static class Provider extends DatabaseDialectProvider.SubprotocolBasedProvider {
    public Provider() {
      super(TeradataDatabaseDialect.class.getSimpleName(), "teradata");
    }

    @Override
    public DatabaseDialect create(AbstractConfig config) {
      return new TeradataDatabaseDialect(config);
    }
  }

  /**
   * A source config supplies its zone through timeZone() and a sink config through its timeZone
   * field; any other config kind, such as a plain AbstractConfig, falls back to UTC.
   */
  public TeradataDatabaseDialect(AbstractConfig config) {
    super(config);
    if (config instanceof JdbcSourceConnectorConfig) {
      this.timeZone = ((JdbcSourceConnectorConfig) config).timeZone();
    } else if (config instanceof JdbcSinkConfig) {
      this.timeZone = ((JdbcSinkConfig) config).timeZone;
    } else {
      this.timeZone = TimeZone.getTimeZone(ZoneOffset.UTC);
    }
  }

  // 重载配置类型映射
  @Override
  protected String getSqlType(SinkRecordField field) {
    // Logical schema names are checked before the physical type so that, for example, a Decimal,
    // whose physical type is bytes, does not become VARBYTE.
    if (field.schemaName() != null) {
      switch (field.schemaName()) {
        case "org.apache.kafka.connect.data.Decimal":
          // Precision is fixed at 38 and only the scale comes from the schema, so scale "2" gives
          // DECIMAL(38,2); a missing scale parameter makes parseInt throw NumberFormatException.
          int scale = Integer.parseInt(field.schemaParameters().get("scale"));
          return "DECIMAL(38," + scale + ")";
        case "org.apache.kafka.connect.data.Date":
          return "DATE";
        case "org.apache.kafka.connect.data.Time":
          return "TIME WITH TIME ZONE";
        case "org.apache.kafka.connect.data.Timestamp":
          return "TIMESTAMP WITH TIME ZONE";
        // An unrecognised logical name falls through to the mapping on the physical type below.
        default:
          // fall through to normal types
      }
    }
    switch (field.schemaType()) {
      case INT8:
        return "BYTEINT";
      case INT16:
        return "SMALLINT";
      case INT32:
        return "INTEGER";
      case INT64:
        return "BIGINT";
      case FLOAT32:
        return "FLOAT";
      case FLOAT64:
        return "DOUBLE PRECISION";
      // Booleans share BYTEINT with INT8 columns.
      case BOOLEAN:
        return "BYTEINT";
      case STRING:
        return "LONG VARCHAR CHARACTER SET UNICODE";
      case BYTES:
        return "VARBYTE(64000)";
      default:
        // Types not listed here, such as arrays, maps and structs, are left to the generic
        // dialect.
        return super.getSqlType(field);
    }
  }

  // 从数据库获取当前系统时间
  @Override
  public Timestamp currentTimeOnDB(
      Connection conn,
      Calendar cal
  ) throws SQLException, ConnectException {
    String query = currentTimestampDatabaseQuery();
    assert query != null;
    assert !query.isEmpty();
    try (Statement stmt = conn.createStatement()) {
      log.debug("executing query " + query + " to get current time from database");
      try (ResultSet rs = stmt.executeQuery(query)) {
        if (rs.next()) {
          // The cal argument is ignored; the value is read with a calendar in the JVM default zone
          // and unmangled with that same zone.
          Calendar tzCalendar = Calendar.getInstance();
          Timestamp timestamp = rs.getTimestamp(1, tzCalendar);
          return TeradataTimeUtil.unmangleTimestamp(timestamp, tzCalendar.getTimeZone());
        } else {
          // An empty result set is treated as a failure rather than returning null.
          throw new ConnectException(
              "Unable to get current time from DB using " + this + " and query '" + query + "'");
        }
      }
    } catch (SQLException e) {
      // Only SQLException is logged here before being rethrown unchanged; the ConnectException
      // above passes straight through.
      log.error("Failed to get current time from DB using {} and query '{}'", this, query, e);
      throw e;
    }
  }

  // 基于时间戳模式获取数据库的条件表达式
  @Override
  public TimestampIncrementingCriteria criteriaFor(
      ColumnId incrementingColumn,
      List<ColumnId> timestampColumns
  ) {
    // The base criteria builds the WHERE clause; this subclass changes only how timestamps are
    // bound, so the parameter positions below must match that clause.
    return new TimestampIncrementingCriteria(incrementingColumn, timestampColumns, timeZone) {
      @Override
      protected void setQueryParametersTimestamp(
          PreparedStatement stmt, CriteriaValues values
      ) throws SQLException {
        Timestamp beginTime = values.beginTimetampValue();
        Timestamp endTime = values.endTimetampValue();
        // Position 1 takes the begin time and position 2 the end time, each mangled with the
        // configured zone.
        stmt.setTimestamp(1, TeradataTimeUtil.mangleTimestamp(beginTime, timeZone));
        stmt.setTimestamp(2, TeradataTimeUtil.mangleTimestamp(endTime, timeZone));
        log.debug("Executing prepared statement with timestamp value = {} end time = {}",
                DateTimeUtils.formatTimestamp(beginTime, timeZone),
                DateTimeUtils.formatTimestamp(endTime, timeZone)
        );
      }

      @Override
      protected void setQueryParametersTimestampIncrementing(
          PreparedStatement stmt, CriteriaValues values
      ) throws SQLException {
        Timestamp beginTime = values.beginTimetampValue();
        Timestamp endTime = values.endTimetampValue();
        Long incOffset = values.lastIncrementedValue();
        // Four parameters are bound in the order end time, begin time, last incrementing value,
        // begin time; the begin time fills two placeholders.
        stmt.setTimestamp(1, TeradataTimeUtil.mangleTimestamp(endTime, timeZone));
        stmt.setTimestamp(2, TeradataTimeUtil.mangleTimestamp(beginTime, timeZone));
        // incOffset is unboxed here, so a null last incrementing value would throw
        // NullPointerException.
        stmt.setLong(3, incOffset);
        stmt.setTimestamp(4, TeradataTimeUtil.mangleTimestamp(beginTime, timeZone));
        log.debug("Executing prepared statement with start time value = {} end time = {}"
                        + " and incrementing value = {}",
                DateTimeUtils.formatTimestamp(beginTime, timeZone),
                DateTimeUtils.formatTimestamp(endTime, timeZone),
                incOffset
        );
      }
    };
  }

  // 获取字段在Connect中的对应类型（优先使用逻辑类型）
  @Override
  public ColumnConverter createColumnConverter(ColumnMapping mapping) {
    // First handle Teradata-specific temporal types
    int col = mapping.columnNumber();
    // Only the five temporal type names below get Teradata-specific converters; every other type
    // goes to the generic converter.
    switch (mapping.columnDefn().typeName()) {
      case "DATE":
        return resultSet -> {
          // DATE values are unmangled with UTC, not the configured zone.
          Date rawDate = resultSet.getDate(col);
          return TeradataTimeUtil.unmangleDate(rawDate, TimeZone.getTimeZone("UTC"));
        };
      case "TIME":
        return resultSet -> {
          Time rawTime = resultSet.getTime(col);
          // Plain TIME is unmangled with the configured zone and then passed through zeroTime.
          return TeradataTimeUtil.zeroTime(
              TeradataTimeUtil.unmangleTime(rawTime, timeZone)
          );
        };
      case "TIME WITH TIME ZONE":
        return resultSet -> {
          // The WITH TIME ZONE variants read with a default-zone calendar and unmangle with that
          // calendar's zone, so the configured zone plays no part.
          Calendar tzCalendar = Calendar.getInstance();
          Time rawTime = resultSet.getTime(col, tzCalendar);
          return TeradataTimeUtil.zeroTime(
              TeradataTimeUtil.unmangleTime(rawTime, tzCalendar.getTimeZone())
          );
        };
      case "TIMESTAMP":
        return resultSet -> {
          Timestamp rawTimestamp = resultSet.getTimestamp(col);
          return TeradataTimeUtil.unmangleTimestamp(rawTimestamp, timeZone);
        };
      case "TIMESTAMP WITH TIME ZONE":
        return resultSet -> {
          Calendar tzCalendar = Calendar.getInstance();
          Timestamp rawTimestamp = resultSet.getTimestamp(col, tzCalendar);
          return TeradataTimeUtil.unmangleTimestamp(rawTimestamp, tzCalendar.getTimeZone());
        };
      default:
        // The generic converter is told whether the driver reports JDBC 4.0 or later.
        return columnConverterFor(mapping, mapping.columnDefn(), mapping.columnNumber(),
                jdbcDriverInfo().jdbcVersionAtLeast(4, 0));
    }
  }

  @Override
  public void applyDdlStatements(Connection connection, List<String> statements)
      throws SQLException {
    // DDL runs with auto-commit switched on, so each statement commits as it runs and a failure
    // stops the rest while earlier ones stay applied.
    boolean autoCommitPreviously = connection.getAutoCommit();
    if (!autoCommitPreviously) {
      connection.setAutoCommit(true);
    }
    try (Statement statement = connection.createStatement()) {
      for (String ddlStatement : statements) {
        statement.executeUpdate(ddlStatement);
      }
    } finally {
      // Restores the caller's auto-commit setting even when a statement throws.
      connection.setAutoCommit(autoCommitPreviously);
    }
  }

  // 构建查询表达式
  @Override
  public ExpressionBuilder expressionBuilder() {
    // The quoting mode is read from the config on every call, so each builder reflects the current
    // setting.
    QuoteMethod quoteSqlIdentifiers = QuoteMethod.get(
            config.getString("quote.sql.identifiers"));
    ExpressionBuilder expressionBuilder = new ExpressionBuilder(identifierRules()) {
      @Override
      public ExpressionBuilder appendBinaryLiteral(byte[] value) {
        // Byte arrays are rendered as hex text between single quotes followed by XBV.
        return append("'").append(BytesUtil.toHex(value)).append("'XBV");
      }
    };
    return expressionBuilder.setQuoteIdentifiers(quoteSqlIdentifiers);
  }

  // 参数绑定
  @Override
  public void bindField(
      PreparedStatement statement,
      int index,
      Schema schema,
      Object value
  ) throws SQLException {
    // Logical types are tried first, then null, then primitive types; a value that none of these
    // bind causes a ConnectException.
    boolean bound = maybeBindLogical(statement, index, schema, value);
    if (!bound) {
      if (value == null) {
        // The SQL type for the null comes from the statement's parameter metadata, which requires
        // the driver to report it.
        statement.setNull(index, statement.getParameterMetaData().getParameterType(index));
        bound = true;
      } else {
        bound = maybeBindPrimitive(statement, index, schema, value);
      }
    }
    if (!bound) {
      throw new ConnectException("Unsupported source data type: " + schema.type());
    }
  }

  // 参数逻辑类型绑定
  @Override
  protected boolean maybeBindLogical(
          PreparedStatement statement,
          int index,
          Schema schema,
          Object value
  ) throws SQLException {
    // A schema without a name returns false at once, without consulting the generic dialect.
    if (schema.name() != null) {
      switch (schema.name()) {
        case "org.apache.kafka.connect.data.Date":
          // Dates are bound without a calendar, whereas Time and Timestamp below pass a calendar
          // in the configured zone.
          statement.setDate(
              index,
              value != null ? TeradataTimeUtil.mangleDate(
                      new java.sql.Date(((java.util.Date) value).getTime()), timeZone) : null);
          return true;
        case "org.apache.kafka.connect.data.Time":
          statement.setTime(index, value != null ? TeradataTimeUtil.mangleTime(
                  new java.sql.Time(((java.util.Date) value).getTime()), timeZone) : null,
                  Calendar.getInstance(timeZone));
          return true;
        case "org.apache.kafka.connect.data.Timestamp":
          statement.setTimestamp(
              index,
              value != null
                  ? TeradataTimeUtil.mangleTimestamp(
                      new java.sql.Timestamp(((java.util.Date) value).getTime()), timeZone)
                  : null,
              Calendar.getInstance(timeZone));
          return true;
        default:
          // Other logical names, such as Decimal, are left to the generic dialect.
          return super.maybeBindLogical(statement, index, schema, value);
      }
    }
    return false;
  }

}
