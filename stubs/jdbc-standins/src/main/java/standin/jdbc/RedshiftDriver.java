package standin.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the Amazon Redshift JDBC driver: {@code jdbc:redshift://host:port/db?...} opens
 * {@code jdbc:postgresql://host:port/db?...}. Redshift speaks PostgreSQL's SQL; its VARBYTE type
 * is written as PostgreSQL's BYTEA.
 */
public class RedshiftDriver extends ForwardingDriver {
  static {
    try {
      DriverManager.registerDriver(new RedshiftDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public RedshiftDriver() {
    super("jdbc:redshift://");
  }

  @Override
  protected String postgresUrl(String url) {
    return "jdbc:postgresql://" + url.substring("jdbc:redshift://".length());
  }

  @Override
  protected String rewrite(Connection conn, String sql) {
    // VARBYTE is replaced even inside string literals; the Redshift driver sends it unchanged.
    return sql.replaceAll("\\bVARBYTE\\b", "BYTEA");
  }
}
