package standin.jdbc;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Teradata JDBC driver: {@code jdbc:teradata://host/DBS_PORT=p,DATABASE=db,...}
 * opens {@code jdbc:postgresql://host:p/db}. Teradata's column types that PostgreSQL lacks are
 * written as PostgreSQL's (BYTEINT as SMALLINT, LONG VARCHAR as TEXT, VARBYTE as BYTEA), hex
 * literals {@code 'AB'XBV} as {@code '\xAB'::bytea}, and a boolean bound to a BYTEINT as 0 or 1.
 */
public class TeradataDriver extends ForwardingDriver {
  static {
    try {
      DriverManager.registerDriver(new TeradataDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public TeradataDriver() {
    super("jdbc:teradata://");
  }

  @Override
  protected String postgresUrl(String url) {
    String rest = url.substring("jdbc:teradata://".length());
    int slash = rest.indexOf('/');
    String host = slash < 0 ? rest : rest.substring(0, slash);
    String port = "1025";
    String database = "";
    if (slash >= 0) {
      // Other parameters, such as CHARSET, TMODE, USER and PASSWORD, are dropped; the Teradata
      // driver honours them.
      for (String param : rest.substring(slash + 1).split(",")) {
        String[] kv = param.split("=", 2);
        if (kv.length == 2 && kv[0].equalsIgnoreCase("DBS_PORT")) {
          port = kv[1];
        } else if (kv.length == 2 && kv[0].equalsIgnoreCase("DATABASE")) {
          database = kv[1];
        }
      }
    }
    return "jdbc:postgresql://" + host + ":" + port + "/" + database;
  }

  private static final Pattern HEX_LITERAL = Pattern.compile("'([0-9A-Fa-f]*)'XBV");

  @Override
  protected String rewrite(Connection conn, String sql) {
    // These words are replaced anywhere, inside string literals too; the Teradata driver sends SQL
    // as written.
    String result = sql
        .replaceAll("\\bBYTEINT\\b", "SMALLINT")
        .replaceAll("\\bLONG VARCHAR CHARACTER SET UNICODE\\b", "TEXT")
        .replaceAll("\\bVARBYTE\\(\\d+\\)", "BYTEA");
    Matcher m = HEX_LITERAL.matcher(result);
    return m.replaceAll("'\\\\\\\\x$1'::bytea");
  }

  @Override
  protected boolean bind(PreparedStatement statement, Method method, Object[] args)
      throws SQLException {
    if (method.getName().equals("setBoolean")) {
      statement.setInt((Integer) args[0], (Boolean) args[1] ? 1 : 0);
      return true;
    }
    return false;
  }
}
