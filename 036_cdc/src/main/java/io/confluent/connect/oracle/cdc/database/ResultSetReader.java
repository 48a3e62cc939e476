/*
 * Builds, for a given column number, a SchemaMapping.ColumnConverter that reads that column from
 * the current row of a ResultSet each time it is called. Each method only captures its arguments,
 * and the JDBC read happens later, once per row, inside the returned lambda. JDBC column numbers
 * start at 1. Primitive getters such as getInt return 0 or false for SQL NULL, which is why
 * SchemaMapping's field setter checks wasNull after every conversion. The epoch, LOB, XML, URL and
 * row-id converters map a null value to null themselves, and the LOB and XML converters free their
 * objects in a finally block once read.
 */
package io.confluent.connect.oracle.cdc.database;

import io.confluent.connect.oracle.cdc.util.DateTimeUtils;
import io.confluent.connect.oracle.cdc.util.TimeUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.util.TimeZone;

import oracle.sql.CharacterSet;

/**
 * Converters for values of different SQL types.
 *
 */
public interface ResultSetReader {

  default SchemaMapping.ColumnConverter<String> stringConverter(int columnNumber) {
    return rs -> rs.getString(columnNumber);
  }

  default SchemaMapping.ColumnConverter<String> nstringConverter(int columnNumber) {
    return rs -> rs.getNString(columnNumber);
  }

  default SchemaMapping.ColumnConverter<byte[]> bytesConverter(int columnNumber) {
    return rs -> rs.getBytes(columnNumber);
  }

  default SchemaMapping.ColumnConverter<Boolean> booleanConverter(int columnNumber) {
    return rs -> rs.getBoolean(columnNumber);
  }

  default SchemaMapping.ColumnConverter<Byte> byteConverter(int columnNumber) {
    return rs -> rs.getByte(columnNumber);
  }

  default SchemaMapping.ColumnConverter<Short> shortConverter(int columnNumber) {
    return rs -> rs.getShort(columnNumber);
  }

  default SchemaMapping.ColumnConverter<Integer> integerConverter(int columnNumber) {
    return rs -> rs.getInt(columnNumber);
  }

  default SchemaMapping.ColumnConverter<Long> longConverter(int columnNumber) {
    return rs -> rs.getLong(columnNumber);
  }

  default SchemaMapping.ColumnConverter<Float> floatConverter(int columnNumber) {
    return rs -> rs.getFloat(columnNumber);
  }

  default SchemaMapping.ColumnConverter<Double> doubleConverter(int columnNumber) {
    return rs -> rs.getDouble(columnNumber);
  }

  default SchemaMapping.ColumnConverter<BigDecimal> decimalConverter(int columnNumber) {
    return rs -> rs.getBigDecimal(columnNumber);
  }

  /**
   * Relies on the JDBC getBigDecimal overload that forces a scale, which JDBC itself marks
   * deprecated; the one-argument form keeps the column's own scale.
   */
  @Deprecated
  default SchemaMapping.ColumnConverter<BigDecimal> decimalConverter(int columnNumber, int scale) {
    return rs -> rs.getBigDecimal(columnNumber, scale);
  }

  default SchemaMapping.ColumnConverter<? extends java.util.Date> dateConverter(int columnNumber) {
    // The JDBC read and the sanitizeDate step both use UTC.
    return dateConverter(columnNumber, TimeZone.getTimeZone("UTC"));
  }

  default SchemaMapping.ColumnConverter<? extends java.util.Date> dateConverter(int columnNumber, TimeZone timeZone) {
    // The calendar tells the driver which zone to use when building the Date, and sanitizeDate
    // then gets the same zone, so both steps agree.
    return rs -> DateTimeUtils.sanitizeDate(rs.getDate(columnNumber, DateTimeUtils.getTimeZoneCalendar(timeZone)), timeZone);
  }

  default SchemaMapping.ColumnConverter<java.lang.Long> dateEpochConverter(int columnNumber) {
    return rs -> {
      // No calendar is passed, so the driver uses the JVM default zone; e.g. with a UTC default, a
      // date of 1970-01-02 yields 86400000 milliseconds.
      java.sql.Date date = rs.getDate(columnNumber);
      return date != null ? date.getTime() : null;
    };
  }

  default SchemaMapping.ColumnConverter<? extends java.util.Date> timeConverter(int columnNumber) {
    // Without a calendar, the driver reads the time in the JVM default zone; the next overload
    // lets a caller choose the zone.
    return rs -> rs.getTime(columnNumber);
  }

  default SchemaMapping.ColumnConverter<? extends java.util.Date> timeConverter(int columnNumber, TimeZone timeZone) {
    return rs -> rs.getTime(columnNumber, DateTimeUtils.getTimeZoneCalendar(timeZone));
  }

  default SchemaMapping.ColumnConverter<java.lang.Long> timeMillisConverter(int columnNumber) {
    return rs -> {
      java.sql.Time time = rs.getTime(columnNumber);
      // A null check comes before getTime, so a SQL NULL gives null instead of throwing
      // NullPointerException.
      return time != null ? time.getTime() : null;
    };
  }

  default SchemaMapping.ColumnConverter<? extends java.util.Date> timestampConverter(int columnNumber) {
    // The default zone is looked up inside the lambda, so it is read again for every row rather
    // than fixed when the converter is built.
    return rs -> rs.getTimestamp(columnNumber, TimeUtils.getTimeZoneCalendar(TimeZone.getTimeZone(ZoneId.systemDefault().getId())));
  }

  default SchemaMapping.ColumnConverter<? extends java.util.Date> timestampConverter(int columnNumber, TimeZone timeZone) {
    return rs -> rs.getTimestamp(columnNumber, TimeUtils.getTimeZoneCalendar(timeZone));
  }

  default SchemaMapping.ColumnConverter<Long> timestampEpochConverter(int columnNumber) {
    return rs -> {
      // The value is epoch milliseconds, and sub-millisecond nanos of the Timestamp are not kept.
      Timestamp timestamp = rs.getTimestamp(columnNumber);
      return timestamp != null ? timestamp.getTime() : null;
    };
  }

  default SchemaMapping.ColumnConverter<byte[]> blobConverter(int columnNumber) {
    // With Integer.MAX_VALUE as the limit, only a BLOB whose length does not fit in an int is
    // rejected, since the later cast to int could not hold it.
    return blobConverter(columnNumber, Integer.MAX_VALUE);
  }

  default SchemaMapping.ColumnConverter<byte[]> blobConverter(int columnNumber, int maxLength) {
    return rs -> {
      Blob blob = rs.getBlob(columnNumber);
      if (blob == null) {
        return null;
      } else {
        try {
          // The size check runs before any bytes are copied; e.g. maxLength 1000 and a 1001-byte
          // BLOB throws SQLException, and the finally block still frees the BLOB.
          if (blob.length() > maxLength) {
            throw new SQLException("Can't process BLOBs longer than " + maxLength);
          }
          // LOB positions start at 1, so reading from position 1 for the full length copies every
          // byte.
          return blob.getBytes(1, (int) blob.length());
        } finally {
          // Runs on success and on failure, including the size-check exception, so the BLOB is
          // always released.
          blob.free();
        }
      }
    };
  }

  default SchemaMapping.ColumnConverter<byte[]> clobConverter(int columnNumber, CharacterSet charset) {
    // As with BLOBs, this limit only rejects a length that could not be cast to int.
    return clobConverter(columnNumber, charset, Integer.MAX_VALUE);
  }

  default SchemaMapping.ColumnConverter<byte[]> clobConverter(int columnNumber, CharacterSet charset, int maxLength) {
    return rs -> {
      Clob clob = rs.getClob(columnNumber);
      if (clob == null) {
        return null;
      } else {
        try {
          // CLOB length counts characters, not bytes, so the encoded result can be longer than
          // maxLength.
          if (clob.length() > maxLength) {
            throw new SQLException("Can't process CLOBs longer than " + maxLength);
          }
          // The whole text is read from position 1 and encoded with the given Oracle CharacterSet,
          // so the field holds bytes in that charset rather than a String.
          return charset.convert(clob.getSubString(1, (int) clob.length()));
        } finally {
          clob.free();
        }
      }
    };
  }

  default SchemaMapping.ColumnConverter<byte[]> nclobConverter(int columnNumber, CharacterSet charset) {
    return nclobConverter(columnNumber, charset, Integer.MAX_VALUE);
  }

  default SchemaMapping.ColumnConverter<byte[]> nclobConverter(int columnNumber, CharacterSet charset, int maxLength) {
    return rs -> {
      NClob nclob = rs.getNClob(columnNumber);
      if (nclob == null) {
        return null;
      } else {
        try {
          // Same character-based limit as for CLOBs, applied to the national-character LOB.
          if (nclob.length() > maxLength) {
            throw new SQLException("Can't process NCLOBs longer than " + maxLength);
          }
          return charset.convert(nclob.getSubString(1, (int) nclob.length()));
        } finally {
          nclob.free();
        }
      }
    };
  }

  default SchemaMapping.ColumnConverter<byte[]> xmlConverter(int columnNumber, CharacterSet charset) {
    return rs -> {
      // Unlike the LOB converters, this one has no length limit, so the whole XML text is loaded
      // before it is encoded.
      SQLXML xml = rs.getSQLXML(columnNumber);
      if (xml == null) {
        return null;
      } else {
        try {
          return charset.convert(xml.getString());
        } finally {
          xml.free();
        }
      }
    };
  }

  default SchemaMapping.ColumnConverter<String> urlConverter(int columnNumber) {
    return rs -> {
      URL url = rs.getURL(columnNumber);
      // Keeps only the URL's text form, so the field holds a plain String.
      return url != null ? url.toString() : null;
    };
  }

  default SchemaMapping.ColumnConverter<String> rowIdConverter(int columnNumber) {
    return rs -> {
      RowId rowId = rs.getRowId(columnNumber);
      // The text comes from the driver's RowId.toString, so its format depends on the driver.
      return rowId != null ? rowId.toString() : null;
    };
  }

}
