package io.confluent.connect.oracle.cdc.connection;

import io.confluent.connect.utils.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection pool implementation that uses Oracle Universal Connection Pool. All instances that
 * refer to the same pool will share underlying connections and resources.
 */
public class SharedConnectionPool implements ConnectionPool {

  private static final Logger log = LoggerFactory.getLogger(SharedConnectionPool.class);

  private static final Consumer<SharedConnectionPool> NO_OP = p -> {
  };

  private final ConnectionPoolConfig config;
  private final String namespace;
  private final String fqn;
  private final PoolDataSource ds;
  private final AtomicBoolean running = new AtomicBoolean(false);
  private final UniversalConnectionPoolManager poolManager;
  private final Consumer<SharedConnectionPool> closeHandler;
  private final Set<ConnectionPoolHandle> handles = ConcurrentHashMap.newKeySet();
  private final String description;

  /**
   * @param poolManager  The instance of the Oracle UCP that creates and manages this
   *                     database connection pool.
   * @param namespace    the namespace that this pool is part of; may not be null
   * @param config       the configuration for this pool; may not be null
   * @param provider     the configuration of the underlying JDBC driver's datasource;
   *                     may not be null
   * @param closeHandler the handler called when this pool is closed;
   *                     may be null if closing should have no further effect
   */
  public SharedConnectionPool(
      UniversalConnectionPoolManager poolManager,
      String namespace,
      ConnectionPoolConfig config,
      DataSourceProvider provider,
      Consumer<SharedConnectionPool> closeHandler
  ) {
    this.config = Objects.requireNonNull(config);
    this.namespace = Objects.requireNonNull(namespace);
    // Namespace and name are joined with no separator, e.g. "ns-" and "orders" give "ns-orders".
    // This is the key for every poolManager call.
    this.fqn = this.namespace + config.name();
    this.poolManager = Objects.requireNonNull(poolManager);
    // Substituting a no-op lets closeInternal() call the handler without a null check.
    this.closeHandler = closeHandler != null ? closeHandler : NO_OP;
    Objects.requireNonNull(provider);
    try {
      ds = PoolDataSourceFactory.getPoolDataSource();
      ds.setConnectionFactoryClassName(provider.connectionFactoryClass().getName());
      StringBuilder desc = new StringBuilder();
      if (provider.url().isPresent()) {
        String url = provider.url().get();
        ds.setURL(url);
        // The description uses the URL without its query string, and the password is never added
        // to it.
        desc.append(sanitizeUrl(url));
      }
      // A blank username is treated like an absent one and is not set on the data source.
      if (provider.username().isPresent() && Strings.isNotBlank(provider.username().get())) {
        ds.setUser(provider.username().get());
        desc.append(" with user '").append(ds.getUser()).append("'");
      }
      if (provider.password().isPresent()) {
        ds.setPassword(provider.password().get().value());
      }
      if (provider.kerberosInfo().isPresent()) {
        // Kerberos info only goes into the description and is not applied to the data source.
        desc.append(" with " + provider.kerberosInfo().get());
      }
      ds.setConnectionProperties(provider.jdbcProperties());
      if (provider.driverType().isPresent()) {
        ds.setConnectionFactoryProperty("driverType", provider.driverType().get());
      }
      if (provider.networkProtocol().isPresent()) {
        ds.setNetworkProtocol(provider.networkProtocol().get());
      }
      desc.append(" (pool=").append(fqn).append(")");
      this.description = desc.toString();

      // Set the pool configuration...
      ds.setConnectionPoolName(fqn);
      ds.setInitialPoolSize(config.initialSize());
      ds.setMinPoolSize(config.minimumSize());
      ds.setMaxPoolSize(config.maximumSize());
      if (config.validateOnCheckout()) {
        ds.setValidateConnectionOnBorrow(true);
        if (config.validateSql().isPresent()) {
          ds.setSQLForValidateConnection(config.validateSql().get());
        }
        // Durations are truncated to whole seconds and cast to int, so 1500 ms becomes 1 second.
        ds.setConnectionValidationTimeout((int) config.validationTimeout().getSeconds());
      }
      ds.setMaxStatements(config.maxStatements());

      ds.setLoginTimeout((int) config.loginTimeout().getSeconds());
      ds.setAbandonedConnectionTimeout((int) config.abandonedTimeout().getSeconds());
      // Idle and inactive timeouts are only applied when they are at least one second
      if (config.inactiveTimeout().getSeconds() >= 1) {
        ds.setMaxIdleTime((int) config.inactiveTimeout().getSeconds());
        ds.setInactiveConnectionTimeout((int) config.inactiveTimeout().getSeconds());
      }
      ds.setTimeoutCheckInterval((int) config.checkIntervalTimeout().getSeconds());
      ds.setTimeToLiveConnectionTimeout((int) config.maxTimeToLive().getSeconds());
      ds.setSecondsToTrustIdleConnection((int) config.idleConnectionTrustTime().getSeconds());
      ds.setMaxConnectionReuseTime(config.maxReuseTime().getSeconds());
      ds.setMaxConnectionReuseCount(config.maxReuseCount());
      ds.setConnectionHarvestMaxCount(config.harvestMaxCount());
      ds.setConnectionHarvestTriggerCount(config.harvestTriggerCount());
      ds.setPropertyCycle((int) config.propertyCycle().getSeconds());
      ds.setFastConnectionFailoverEnabled(config.fastConnectionFailoverEnabled());
      // This only registers the pool with the manager. It does not serve connections until start()
      // succeeds.
      this.poolManager.createConnectionPool((UniversalConnectionPoolAdapter) ds);
    } catch (UniversalConnectionPoolException e) {
      log.debug(String.format("Unable to create connection pool '%s': %s", config.name(), e));
      throw new ConnectionPoolException(
          String.format("Unable to create connection pool '%s': %s", config.name(), e.getMessage()),
          e
      );
    } catch (SQLException e) {
      log.debug("Unable to create connection pool {}: {}", config.name(), e);
      throw new ConnectionPoolException(String.format(
          "Unable to configure the database connection pool '%s': %s", config.name(),
          e.getMessage()
      ), e);
    }
  }

  protected String sanitizeUrl(String url) {
    int questionIndex = url.indexOf("?");
    if (questionIndex < 0) {
      return url;
    }
    return url.substring(0, questionIndex);
  }

  @Override
  public String name() {
    return config.name();
  }

  @Override
  public String namespace() {
    return namespace;
  }

  @Override
  public String fullyQualifiedName() {
    return fqn;
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public boolean isRunning() {
    return running.get();
  }

  @Override
  public synchronized void start() {
    // Synchronized with close() so the pool cannot be started and destroyed at the same time. A
    // second call while running does nothing.
    if (!running.get()) {
      try {
        poolManager.startConnectionPool(fullyQualifiedName());
        running.compareAndSet(false, true);
      } catch (UniversalConnectionPoolException e) {
        // On failure the registered pool is destroyed and the close handler runs. running stays
        // false, so later calls fail checkRunning().
        closeInternal();
        log.debug("Unable to create connection pool: " + e);
        throw new ConnectionPoolException("Unable to create connection pool: " + e.getMessage(), e);
      }
    }
  }

  @Override
  public Connection connection() throws SQLException {
    checkRunning();
    return ds.getConnection();
  }

  @Override
  public void refreshConnections() {
    checkRunning();
    log.debug("Refreshing connections in shared connection pool '{}'", fqn);
    try {
      poolManager.refreshConnectionPool(fullyQualifiedName());
      log.debug("Refreshed connections in shared connection pool '{}'", fqn);
    } catch (UniversalConnectionPoolException e) {
      log.debug("Unable to refresh connections in pool {}: {}", fullyQualifiedName(), e);
      throw new ConnectionPoolException(
          String.format(
              "Unable to refresh connections in pool '%s': %s",
              fullyQualifiedName(),
              e.getMessage()
          ),
          e
      );
    }
  }

  @Override
  public void recycleConnections() {
    checkRunning();
    log.debug("Recycling connections in shared connection pool '{}'", fqn);
    try {
      poolManager.recycleConnectionPool(fullyQualifiedName());
      log.debug("Recycled connections in shared connection pool '{}'", fqn);
    } catch (UniversalConnectionPoolException e) {
      log.debug("Unable to recycle connections in pool {}: {}", fullyQualifiedName(), e);
      throw new ConnectionPoolException(
          String.format(
              "Unable to recycle connections in pool '%s': %s",
              fullyQualifiedName(),
              e.getMessage()
          ),
          e
      );
    }
  }

  @Override
  public void purgeConnections() {
    checkRunning();
    log.debug("Purging connections in shared connection pool '{}'", fqn);
    try {
      poolManager.purgeConnectionPool(fullyQualifiedName());
      log.debug("Purged connections in shared connection pool '{}'", fqn);
    } catch (UniversalConnectionPoolException e) {
      log.debug("Unable to purge connections in pool {}: {}", fullyQualifiedName(), e);
      throw new ConnectionPoolException(
          String.format(
              "Unable to purge connections in pool '%s': %s",
              fullyQualifiedName(),
              e.getMessage()
          ),
          e
      );
    }
  }

  /**
   * Get a handle on this pool instance that wraps this instance.
   *
   * <p>The underlying pool is closed once all of its handles have been closed.
   *
   * @return the handle; never null
   */
  public synchronized ConnectionPool newHandle() {
    // Ids come from the current handle count, so they can repeat. For example, with handles 0 and
    // 1 open, closing 0 means the next handle also gets id 1.
    int nextId = handles.size();
    log.debug("Creating handle {} for shared connection pool '{}'", nextId, fqn);
    ConnectionPoolHandle handle = new ConnectionPoolHandle(this, nextId);
    handles.add(handle);
    return handle;
  }

  /**
   * Get the number of handles on this pool. The returned value may be accurate at the time it is
   * called, but concurrent changes may mean that subsequent calls (or even the current method's
   * return value) no longer reflect the actual number of handles.
   *
   * @return the number of known handles
   */
  int handleCount() {
    return handles.size();
  }

  /**
   * Remove the handle from this pool and if this was the last handle, close this pool as well.
   *
   * @param handle the handle to be closed
   */
  synchronized void close(ConnectionPoolHandle handle) {
    // Only the first close of a given handle counts. Closing the same handle again does nothing.
    if (handles.remove(handle)) {
      int numHandles = handles.size();
      log.debug(
          "Closing handle {} for shared connection pool '{}'; {} remaining",
          handle.id(),
          fqn,
          numHandles
      );
      // Closing the last handle does not destroy a pool that was never started, because close()
      // acts only while running.
      if (handles.isEmpty()) {
        // All handles have been closed and we can shut down
        close();
      }
    }
  }

  @Override
  public synchronized void close() {
    // The flag flips exactly once, so closeInternal() runs at most once through this path.
    if (running.compareAndSet(true, false)) {
      closeInternal();
    }
  }

  private void closeInternal() {
    log.debug("Closing shared connection pool '{}'", fqn);
    try {
      String[] connectionPools = poolManager.getConnectionPoolNames();
      // Any registered pool name that contains fqn counts as present. If none matches, nothing is
      // destroyed, though the finally block still runs.
      boolean connectionPoolCreated = Arrays.stream(connectionPools)
          .anyMatch(cp -> cp.contains(fqn));
      if (!connectionPoolCreated) {
        log.debug("Connection pool '{}' not created. Nothing to close", fqn);
        return;
      }

      poolManager.destroyConnectionPool(fullyQualifiedName());
    } catch (UniversalConnectionPoolException e) {
      log.debug("Error closing connection pool {}: {}", fullyQualifiedName(), e);
      throw new ConnectionPoolException(
          String.format(
              "Error closing connection pool '%s': %s",
              fullyQualifiedName(),
              e.getMessage()
          ),
          e
      );
    } finally {
      // The handler runs in every case: when the pool is destroyed, when there is nothing to
      // close, and when destroy throws.
      closeHandler.accept(this);
    }
  }

  @Override
  public String toString() {
    // running prints the AtomicBoolean's current value.
    return String.format(
        "ConnectionPool{namespace='%s', name='%s', running=%s",
        namespace,
        name(),
        running
    );
  }

  /**
   * Every connection operation calls this first and fails fast before start() or after close().
   */
  protected void checkRunning() {
    if (!running.get()) {
      throw new ConnectionPoolException(
          String.format(
              "Connection pool '%s' is not running",
              fullyQualifiedName()
          )
      );
    }
  }
}
