package io.confluent.connect.oracle.cdc.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A named, namespaced source of JDBC connections. The handle in this package must be started
 * before connection(), refreshConnections(), recycleConnections() or purgeConnections() is called,
 * or those calls throw ConnectionPoolException. close() releases only that handle's use of the
 * pool, and calling it again does nothing.
 */
public interface ConnectionPool extends AutoCloseable {

  /**
   * The name of this connection pool.
   *
   * @return the name; never null
   */
  String name();

  /**
   * The namespace of the pool.
   *
   * @return the namespace; never null
   */
  String namespace();

  /**
   * Obtain the name of this pool, fully qualified by the namespace.
   *
   * @return the fully qualified name; never null
   */
  String fullyQualifiedName();

  /**
   * Obtain a String description of this connection pool.
   *
   * @return the description; never empty
   */
  String description();

  /**
   * Determine whether the connection pool is running.
   *
   * @return a status indicating the connection pool is still running; false otherwise
   */
  boolean isRunning();

  /**
   * If not already running, start the connection pool.
   */
  void start();

  /**
   * Get (or create) and return a connection from the connection pool.
   *
   * @return a JDBC connection that is associated with the connection pool; never null
   * @throws SQLException if there is a problem creating or accessing the connection
   */
  Connection connection() throws SQLException;

  /**
   * Refresh all connections in the connection pool.
   */
  void refreshConnections();

  /**
   * Recycle all connections in the connection pool.
   */
  void recycleConnections();

  /**
   * Purge all connections in the connection pool.
   */
  void purgeConnections();

  /**
   * Close this handle to the connection pool.
   */
  @Override
  void close();

}
