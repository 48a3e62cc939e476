package standin.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Impala JDBC driver (Kudu tables through Impala): {@code
 * jdbc:impala://host:port/db} opens {@code jdbc:postgresql://host:port/db}. Impala's SQL is turned
 * into PostgreSQL's: backticks into double quotes; {@code UPSERT INTO t (..) VALUES (..)} into an
 * INSERT that updates the row of the same primary key; the Kudu table options of CREATE TABLE
 * ({@code PARTITION BY ..., STORED AS KUDU, TBLPROPERTIES}) dropped; {@code ADD COLUMNS (a T, b
 * T)} into {@code ADD COLUMN a T, ADD COLUMN b T}; and Impala's column types STRING, BINARY,
 * TINYINT, DOUBLE and FLOAT into TEXT, BYTEA, SMALLINT, DOUBLE PRECISION and REAL.
 */
public class ImpalaDriver extends ForwardingDriver {
  static {
    try {
      DriverManager.registerDriver(new ImpalaDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private static final Pattern UPSERT =
      Pattern.compile("^\\s*UPSERT INTO (\\S+?)\\s*\\((.*?)\\)\\s*VALUES", Pattern.CASE_INSENSITIVE);
  private static final Pattern ADD_COLUMNS =
      Pattern.compile("ADD COLUMNS \\((.*)\\)\\s*$", Pattern.CASE_INSENSITIVE);

  public ImpalaDriver() {
    super("jdbc:impala://");
  }

  @Override
  protected String postgresUrl(String url) {
    return "jdbc:postgresql://" + url.substring("jdbc:impala://".length());
  }

  @Override
  protected String rewrite(Connection conn, String sql) throws SQLException {
    // Backticks become double quotes, which PostgreSQL treats as case-sensitive, while Impala
    // folds identifiers to lower case, so quoted names that differ only in case name different
    // columns here.
    String result = sql.replace('`', '"');
    String upper = result.trim().toUpperCase();
    if (upper.startsWith("CREATE TABLE") || upper.startsWith("ALTER TABLE")) {
      int options = upper.indexOf(" PARTITION BY ");
      if (options > 0) {
        result = result.trim().substring(0, options);
      }
      // TINYINT becomes SMALLINT, so values from 128 up to 32767 or from -129 down to -32768,
      // which Impala's TINYINT refuses, are stored here.
      result = result
          .replaceAll("\\bSTRING\\b", "TEXT")
          .replaceAll("\\bBINARY\\b", "BYTEA")
          .replaceAll("\\bTINYINT\\b", "SMALLINT")
          .replaceAll("\\bDOUBLE\\b", "DOUBLE PRECISION")
          .replaceAll("\\bFLOAT\\b", "REAL");
      Matcher add = ADD_COLUMNS.matcher(result);
      if (add.find()) {
        result = result.substring(0, add.start()) + "ADD COLUMN "
            + add.group(1).replaceAll(",\\s*\"", ", ADD COLUMN \"");
      }
    }
    Matcher upsert = UPSERT.matcher(result);
    if (upsert.find()) {
      result = "INSERT" + result.substring(result.indexOf(" INTO "))
          + onConflict(conn, upsert.group(1), upsert.group(2));
    }
    return result;
  }

  private static String onConflict(Connection conn, String table, String columns)
      throws SQLException {
    String name = table.substring(table.lastIndexOf('.') + 1).replace("\"", "");
    List<String> keys = new ArrayList<>();
    try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, name)) {
      while (rs.next()) {
        keys.add("\"" + rs.getString("COLUMN_NAME") + "\"");
      }
    }
    StringBuilder sb = new StringBuilder(" ON CONFLICT (").append(String.join(",", keys))
        .append(") DO ");
    List<String> updates = new ArrayList<>();
    for (String column : columns.split(",")) {
      String c = column.trim();
      if (!keys.contains(c)) {
        updates.add(c + " = EXCLUDED." + c);
      }
    }
    return sb.append(updates.isEmpty() ? "NOTHING" : "UPDATE SET " + String.join(",", updates))
        .toString();
  }
}
