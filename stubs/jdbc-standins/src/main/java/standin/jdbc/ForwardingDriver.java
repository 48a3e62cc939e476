package standin.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Stand-in: base of the JDBC drivers that stand in for a vendor's driver. It accepts the vendor's
 * URL, opens a PostgreSQL connection in its place, and passes each SQL text through
 * {@link #rewrite(Connection, String)} before PostgreSQL sees it.
 */
public abstract class ForwardingDriver implements Driver {
  private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall",
      "nativeSQL", "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

  private final String prefix;

  protected ForwardingDriver(String prefix) {
    this.prefix = prefix;
  }

  /**
   * The PostgreSQL URL for the vendor URL.
   */
  protected abstract String postgresUrl(String url);

  /**
   * The SQL as PostgreSQL takes it.
   */
  protected abstract String rewrite(Connection conn, String sql) throws SQLException;

  /**
   * Binds a prepared statement's parameter in PostgreSQL's way where the vendor takes a value
   * PostgreSQL refuses; returns false to pass the call on as it is.
   */
  protected boolean bind(PreparedStatement statement, Method method, Object[] args)
      throws SQLException {
    return false;
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(prefix);
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    Connection conn = new org.postgresql.Driver().connect(postgresUrl(url), info);
    if (conn == null) {
      throw new SQLException("No PostgreSQL connection for " + url);
    }
    return wrap(Connection.class, conn, conn);
  }

  private <T> T wrap(Class<T> type, T target, Connection conn) {
    InvocationHandler handler = (proxy, method, args) -> {
      if (args != null && args.length > 0 && args[0] instanceof String
          && SQL_METHODS.contains(method.getName())) {
        args[0] = rewrite(conn, (String) args[0]);
      }
      if (target instanceof PreparedStatement && method.getName().startsWith("set")
          && bind((PreparedStatement) target, method, args)) {
        return null;
      }
      Object result;
      try {
        // Results other than statements pass back unwrapped, so getMetaData gives PostgreSQL's
        // metadata, with PostgreSQL's product name, version and type names rather than the
        // vendor's.
        result = method.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      if (result instanceof PreparedStatement) {
        return wrap(PreparedStatement.class, (PreparedStatement) result, conn);
      }
      if (result instanceof Statement) {
        return wrap(Statement.class, (Statement) result, conn);
      }
      return result;
    };
    return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
        handler));
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
