/*
 * Turns the configured incrementing column and timestamp columns into the filter and ordering of
 * an incremental poll, binds the positional values, and computes the new position from each row
 * read. The mode is inferred from which columns are present. whereClause and setQueryParameters
 * must take the same branch, because the bind order follows the placeholder order. ts is either a
 * single column or a COALESCE of several, and extractValues mirrors this by taking the first
 * non-null value in the same order.
 */
package io.confluent.connect.jdbc.source;

import io.confluent.connect.jdbc.util.ColumnId;
import io.confluent.connect.jdbc.util.ExpressionBuilder;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WHERE and ORDER BY of the incrementing and timestamp modes, the binding of their values,
 * and the offset a row moves them to. Placeholders, in order:
 * <ul>
 * <li>incrementing: {@code inc > ?} (last value)</li>
 * <li>timestamp: {@code ts > ? AND ts < ?} (begin, end)</li>
 * <li>timestamp+incrementing: {@code ts < ? AND ((ts = ? AND inc > ?) OR ts > ?)}
 * (end, begin, last value, begin)</li>
 * </ul>
 * With several timestamp columns, {@code ts} is the first non-null of them.
 */
public class TimestampIncrementingCriteria {

  /**
   * The values a query binds: the timestamp range and the last incrementing value.
   */
  public interface CriteriaValues {
    Timestamp beginTimetampValue() throws SQLException;

    Timestamp endTimetampValue() throws SQLException;

    Long lastIncrementedValue() throws SQLException;
  }

  protected final Logger log = LoggerFactory.getLogger(getClass());
  protected final ColumnId incrementingColumn;
  protected final List<ColumnId> timestampColumns;
  protected final TimeZone timeZone;

  public TimestampIncrementingCriteria(
      ColumnId incrementingColumn, List<ColumnId> timestampColumns, TimeZone timeZone) {
    this.incrementingColumn = incrementingColumn;
    this.timestampColumns = timestampColumns;
    this.timeZone = timeZone;
  }

  protected boolean hasTimestampColumns() {
    // Null and an empty list both count as having no timestamp columns.
    return timestampColumns != null && !timestampColumns.isEmpty();
  }

  protected boolean hasIncrementingColumn() {
    return incrementingColumn != null;
  }

  public void whereClause(ExpressionBuilder builder) {
    // Example: an offset of ts T and inc 5 selects rows at T with inc above 5, or rows after T,
    // all before the end bound. Ordering by ts and then inc means a batch cut by the row limit
    // resumes right after its last row.
    if (hasTimestampColumns() && hasIncrementingColumn()) {
      builder.append(" WHERE ");
      appendTimestamp(builder).append(" < ? AND ((");
      appendTimestamp(builder).append(" = ? AND ");
      builder.appendColumnName(incrementingColumn.name()).append(" > ?) OR ");
      appendTimestamp(builder).append(" > ?) ORDER BY ");
      appendTimestamp(builder).append(",");
      builder.appendColumnName(incrementingColumn.name()).append(" ASC");
    } else if (hasIncrementingColumn()) {
      // Incrementing-only queries have no upper bound: every row whose value exceeds the last one
      // is eligible.
      builder.append(" WHERE ").appendColumnName(incrementingColumn.name()).append(" > ?");
      builder.append(" ORDER BY ").appendColumnName(incrementingColumn.name()).append(" ASC");
    } else if (hasTimestampColumns()) {
      builder.append(" WHERE ");
      // Both bounds are strict, so a row stamped exactly at begin or exactly at end is excluded.
      appendTimestamp(builder).append(" > ? AND ");
      appendTimestamp(builder).append(" < ? ORDER BY ");
      appendTimestamp(builder).append(" ASC");
    }
  }

  private ExpressionBuilder appendTimestamp(ExpressionBuilder builder) {
    // A single column is written bare. Several columns become COALESCE(a,b,...), with each name
    // quoted by the builder.
    if (timestampColumns.size() == 1) {
      return builder.appendColumnName(timestampColumns.get(0).name());
    }
    builder.append("COALESCE(");
    builder.appendList(",", timestampColumns, (b, c) -> b.appendColumnName(c.name()));
    return builder.append(")");
  }

  public void setQueryParameters(PreparedStatement stmt, CriteriaValues values)
      throws SQLException {
    if (hasTimestampColumns() && hasIncrementingColumn()) {
      setQueryParametersTimestampIncrementing(stmt, values);
    } else if (hasIncrementingColumn()) {
      setQueryParametersIncrementing(stmt, values);
    } else if (hasTimestampColumns()) {
      setQueryParametersTimestamp(stmt, values);
    }
  }

  protected void setQueryParametersTimestampIncrementing(
      PreparedStatement stmt, CriteriaValues values) throws SQLException {
    // begin is fetched once and bound twice, at placeholders 2 and 4, so both comparisons use the
    // same value. end is bound first because its placeholder comes first in the WHERE.
    Timestamp begin = values.beginTimetampValue();
    // Timestamps are bound with a calendar in the configured zone, so the driver sends them as
    // wall-clock times in that zone.
    Calendar cal = Calendar.getInstance(timeZone);
    stmt.setTimestamp(1, values.endTimetampValue(), cal);
    stmt.setTimestamp(2, begin, cal);
    // The value is unboxed to a long here. TableQuerier's values never supply null, because the
    // offset defaults to -1.
    stmt.setLong(3, values.lastIncrementedValue());
    stmt.setTimestamp(4, begin, cal);
  }

  protected void setQueryParametersIncrementing(PreparedStatement stmt, CriteriaValues values)
      throws SQLException {
    stmt.setLong(1, values.lastIncrementedValue());
  }

  protected void setQueryParametersTimestamp(PreparedStatement stmt, CriteriaValues values)
      throws SQLException {
    Calendar cal = Calendar.getInstance(timeZone);
    stmt.setTimestamp(1, values.beginTimetampValue(), cal);
    stmt.setTimestamp(2, values.endTimetampValue(), cal);
  }

  /**
   * The offset after the row: its incrementing value and its timestamp, each only where the
   * mode has its column.
   */
  public TimestampIncrementingOffset extractValues(
      Struct row, TimestampIncrementingOffset previous) {
    Long inc = null;
    if (hasIncrementingColumn()) {
      Object value = row.get(incrementingColumn.aliasOrName());
      // Any Number is accepted and narrowed with longValue. A null value or a non-number fails the
      // poll.
      if (!(value instanceof Number)) {
        throw new ConnectException(
            "Incrementing column " + incrementingColumn.name() + " holds no integer: " + value);
      }
      inc = ((Number) value).longValue();
    }
    Timestamp ts = null;
    if (hasTimestampColumns()) {
      // Starts from the previous timestamp, which is the epoch if there is none, so a row whose
      // timestamp columns are all null keeps the old position. The result is never null in this
      // branch, so an epoch start is stored as 0.
      ts = previous.timestampOffset();
      for (ColumnId column : timestampColumns) {
        Object value = row.get(column.aliasOrName());
        if (value != null) {
          // Columns are tried in the configured order, matching the COALESCE. A Date that is not a
          // Timestamp is converted at millisecond precision.
          ts = value instanceof Timestamp ? (Timestamp) value
              : new Timestamp(((java.util.Date) value).getTime());
          break;
        }
      }
    }
    // Fields the mode lacks stay null, so toMap leaves them out.
    return new TimestampIncrementingOffset(ts, inc);
  }
}
