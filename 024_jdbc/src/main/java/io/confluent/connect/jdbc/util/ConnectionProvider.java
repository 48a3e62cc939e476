package io.confluent.connect.jdbc.util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A provider for database connections.
 */
public interface ConnectionProvider extends AutoCloseable {
  /**
   * Obtain a connection
   *
   * @return the JDBC connection; may not be null
   * @throws SQLException if there is a problem obtaining a connection
   */
  Connection getConnection() throws SQLException;

  /**
   * Ensure the connection is valid within a timeout.
   *
   * @param connection    the connection; may not be null
   * @param timeoutSeconds the timeout value; must be positive
   * @return {@code true} if the connection is valid, or {@code false} if the connection is not valid and should
   * not be used again
   */
  boolean isConnectionValid(Connection connection, int timeoutSeconds) throws SQLException;

  /**
   * Close this provider and clean up any of the resources.
   */
  @Override
  void close();

  /**
   * Get an identifier for the {@link ConnectionProvider}, which may indicate
   * details for the connection itself.
   *
   * <p>This may include the JDBC URL for the database, but the results
   * should not include any passwords or other sensitive information. The
   * identifier should ideally remain immutable.
   *
   * @return the identifier; never null
   */
  default String identifier() {
    // Defaults to toString(), so an implementation whose toString() includes a password or other
    // secret has to override this method to keep the identifier free of sensitive details.
    return toString();
  }
}
