/*
 * Gives each caller its own started/stopped flag over one shared pool. start() and close() forward
 * to the shared pool only when this handle's flag flips, so repeated calls on one handle reach the
 * shared pool once per flip; close() passes the handle itself to the shared pool. Connection and
 * maintenance calls first require this handle to be started.
 */
package io.confluent.connect.oracle.cdc.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A handle to a {@link SharedConnectionPool} that is registered via {@link ConnectionPools}.
 */
class ConnectionPoolHandle implements ConnectionPool {

  /**
   * Starts false, so start() must run before connection() or any maintenance call.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  private final SharedConnectionPool shared;
  private final int id;

  ConnectionPoolHandle(SharedConnectionPool shared, int handleId) {
    this.shared = Objects.requireNonNull(shared);
    this.id = handleId;
  }

  int id() {
    return id;
  }

  @Override
  public String name() {
    return shared.name();
  }

  @Override
  public String namespace() {
    return shared.namespace();
  }

  @Override
  public String fullyQualifiedName() {
    return shared.fullyQualifiedName();
  }

  @Override
  public String description() {
    return shared.description();
  }

  @Override
  public boolean isRunning() {
    // A started handle still reports false once the shared pool stops.
    return running.get() && shared.isRunning();
  }

  @Override
  public void start() {
    if (running.compareAndSet(false, true)) {
      shared.start();
    }
  }

  @Override
  public Connection connection() throws SQLException {
    // Checks only this handle's flag, not whether the shared pool is running.
    checkRunning();
    return shared.connection();
  }

  @Override
  public void refreshConnections() {
    checkRunning();
    shared.refreshConnections();
  }

  @Override
  public void recycleConnections() {
    checkRunning();
    shared.recycleConnections();
  }

  @Override
  public void purgeConnections() {
    checkRunning();
    shared.purgeConnections();
  }

  @Override
  public void close() {
    // Closing an unstarted or already closed handle does nothing.
    if (running.compareAndSet(true, false)) {
      shared.close(this);
    }
  }

  @Override
  public String toString() {
    // Shows this handle's id against the shared pool's current handle count.
    return String.format("ConnectionPool{namespace='%s', name='%s', running=%s, %d/%d",
         shared.namespace(), name(), running, id, shared.handleCount());
  }

  protected void checkRunning() {
    if (!running.get()) {
      throw new ConnectionPoolException(
          String.format("Connection pool '%s' is not running", fullyQualifiedName()));
    }
  }
}
