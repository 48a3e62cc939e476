package io.confluent.connect.oracle.cdc.connection;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

/**
 * Keeps one SharedConnectionPool per pool name within a namespace and gives out separate handles
 * to it.
 */
public class ConnectionPools implements AutoCloseable {

  private static final boolean ENABLE_JMX = true;

  private final String ns;
  private final UniversalConnectionPoolManager poolManager;
  /**
   * A concurrent map, so registering and removing pools from several threads does not corrupt the
   * registry.
   */
  private final Map<String, SharedConnectionPool> poolsByName = new ConcurrentHashMap<>();

  public ConnectionPools(String namespace) {
    try {
      this.ns = Objects.requireNonNull(namespace);
      this.poolManager = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
      this.poolManager.setJmxEnabled(ENABLE_JMX);
    } catch (UniversalConnectionPoolException e) {
      throw new ConnectionPoolException("Unable to get a connection pool manager: " + e.getMessage(), e);
    }
  }

  /**
   * Register a data source for the named {@link ConnectionPool}, creating the shared pool if it
   * does not yet exist, and return a new handle to that pool.
   *
   * @param config   the pool configuration; may not be null
   * @param provider supplies the data source that the pool will use to obtain connections;
   *                 may not be null
   * @return a new handle to the shared connection pool
   */
  public ConnectionPool registerDataSource(ConnectionPoolConfig config,
      DataSourceProvider provider) {
    Objects.requireNonNull(config);
    Objects.requireNonNull(provider);
    // The key is the pool name alone. If a pool with that name exists, it is reused and the new
    // config and provider are ignored. Either way, every call returns a new handle.
    return poolsByName
        .computeIfAbsent(config.name(), k -> new SharedConnectionPool(poolManager, ns, config, provider, this::removeConnectionPool))
        .newHandle();
  }

  /**
   * Closes the pool before removing it from the registry. It always returns true so close() can
   * pass it straight to removeIf.
   */
  protected boolean removeConnectionPool(SharedConnectionPool pool) {
    pool.close();
    poolsByName.remove(pool.name());
    return true;
  }

  /**
   * Returns a copy, so callers can iterate over it while pools are being added or removed.
   */
  Map<String, SharedConnectionPool> poolsByName() {
    return new HashMap<>(poolsByName);
  }

  public boolean isEmpty() {
    return poolsByName.isEmpty();
  }

  @Override
  public void close() {
    // Closes every registered pool and empties the registry. Pools registered after this point are
    // not affected.
    poolsByName.values().removeIf(this::removeConnectionPool);
  }
}
