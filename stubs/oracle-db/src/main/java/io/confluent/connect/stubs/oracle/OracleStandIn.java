/*
 * Stand-in for an Oracle database, which no registry serves and which cannot run here. See
 * README.md, "Stand-ins". A JDBC DataSource whose connections hand every statement on to an
 * in-memory H2 database in Oracle mode (Maven Central), named after the SID so that the
 * connector's catalog-qualified names ("SID"."OWNER"."TABLE") resolve. The Oracle-only parts of the
 * statements the connector sends are turned into H2's first: ALTER SESSION is accepted and changes
 * nothing, and a flashback read "AS OF SCN n" reads the rows as they are (the stand-in keeps no
 * history, so a snapshot must be read before the rows change). The system change number (SCN)
 * counts the statements that changed the database; "SELECT current_scn FROM V$DATABASE" reads it.
 * Anything else H2 cannot answer
 * (V$ and DBA views, LogMiner) fails with H2's own SQLException.
 */
package io.confluent.connect.stubs.oracle;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class OracleStandIn implements DataSource {

  private static final Pattern ALTER_SESSION =
      Pattern.compile("^\\s*ALTER\\s+SESSION\\b", Pattern.CASE_INSENSITIVE);
  private static final Pattern AS_OF_SCN =
      Pattern.compile("\\s+AS\\s+OF\\s+SCN\\s+\\d+", Pattern.CASE_INSENSITIVE);
  private static final Pattern CURRENT_SCN = Pattern.compile(
      "^\\s*SELECT\\s+current_scn\\s+FROM\\s+V\\$DATABASE\\s*$", Pattern.CASE_INSENSITIVE);
  private static final Pattern QUERY = Pattern.compile("^\\s*SELECT\\b", Pattern.CASE_INSENSITIVE);

  private final String url;
  private final AtomicLong scn = new AtomicLong();

  /**
   * @param sid the database's SID; the in-memory database lives as long as the JVM
   */
  public OracleStandIn(String sid) {
    this.url = "jdbc:h2:mem:" + sid + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
  }

  @Override
  public Connection getConnection() throws SQLException {
    Connection h2 = DriverManager.getConnection(url);
    return proxy(Connection.class, h2, (method, args) -> {
      if (method.getName().equals("createStatement")) {
        return statement((Statement) method.invoke(h2, args));
      }
      if (method.getName().equals("prepareStatement") && args[0] instanceof String) {
        args[0] = AS_OF_SCN.matcher((String) args[0]).replaceAll("");
      }
      return method.invoke(h2, args);
    });
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    return getConnection();
  }

  /**
   * @return the current system change number
   */
  public long currentScn() {
    return scn.get();
  }

  private Statement statement(Statement h2) {
    return proxy(Statement.class, h2, (method, args) -> {
      if (args != null && args.length > 0 && args[0] instanceof String
          && method.getName().startsWith("execute")) {
        String sql = (String) args[0];
        if (ALTER_SESSION.matcher(sql).find()) {
          return method.getReturnType() == boolean.class ? Boolean.FALSE
              : method.getReturnType() == long.class ? (Object) 0L : (Object) 0;
        }
        if (CURRENT_SCN.matcher(sql).find()) {
          args[0] = "SELECT CAST(" + scn.get() + " AS NUMBER) AS CURRENT_SCN FROM DUAL";
          return method.invoke(h2, args);
        }
        args[0] = AS_OF_SCN.matcher(sql).replaceAll("");
        Object result = method.invoke(h2, args);
        if (!QUERY.matcher(sql).find()) {
          scn.incrementAndGet();
        }
        return result;
      }
      return method.invoke(h2, args);
    });
  }

  private interface Call {
    Object invoke(Method method, Object[] args) throws Exception;
  }

  private static <T> T proxy(Class<T> type, T target, Call call) {
    InvocationHandler handler = (p, method, args) -> {
      try {
        return call.invoke(method, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    };
    Class<?>[] types = type == Connection.class
        ? new Class<?>[] {Connection.class} : new Class<?>[] {Statement.class};
    return type.cast(Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), types, handler));
  }

  @Override
  public PrintWriter getLogWriter() {
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) {
  }

  @Override
  public void setLoginTimeout(int seconds) {
  }

  @Override
  public int getLoginTimeout() {
    return 0;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new SQLException("Not a wrapper");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return false;
  }
}
