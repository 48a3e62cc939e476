/*
 * Defines the Kafka Connect configuration keys for a connection pool, all named under the
 * "connection.pool." prefix, and reads them back as typed values. Each public static add method
 * registers one group of keys into a caller-supplied ConfigKeys builder, so another configuration
 * can embed any group; config() chains every group into one ConfigDef. The constructors parse a
 * property map against a definition through AbstractConfig, and the accessors convert millisecond
 * longs to Duration and the nullable validation SQL to Optional. Only size limits are registered
 * with the internal flag false; every other group passes true.
 */
package io.confluent.connect.oracle.cdc.connection;

import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.validators.Validators;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

public class ConnectionPoolConfig extends AbstractConfig {

  /**
   * Group labels passed to the add methods, so related keys appear together in the generated
   * definition.
   */
  public static final String LIMITS_GROUP_NAME = "Connection Pool Limits";

  public static final String STATEMENT_CACHING_GROUP_NAME = "Statement Caching";

  public static final String REUSE_GROUP_NAME = "Controlling Stale Connection";

  public static final String HARVESTING_GROUP_NAME = "Harvesting Used Connections";

  public static final String FAST_FAILOVER_GROUP_NAME = "Fast Connection Failover";

  /**
   * Every key constant below is built from this prefix, so changing it renames every pool property
   * at once.
   */
  public static final String PREFIX = "connection.pool.";

  public static final String NAME = PREFIX + "name";

  public static final String INITIAL_SIZE = PREFIX + "initial.size";

  public static final String MIN_SIZE = PREFIX + "min.size";

  public static final String MAX_SIZE = PREFIX + "max.size";

  /**
   * Shared by the MAX_SIZE definition's default, so callers can read the default without building
   * a ConfigDef.
   */
  public static final int MAX_SIZE_DEFAULT = 20;

  public static final String LOGIN_TIMEOUT_MS = PREFIX + "login.timeout.ms";

  /**
   * Boolean key read by validateOnCheckout(); borrow and checkout mean the same step here.
   */
  public static final String VALIDATE_ON_BORROW_ENABLED = PREFIX
      + "validation.on.borrow.enabled";

  public static final String VALIDATE_SQL = PREFIX + "validation.sql";

  public static final String ABANDONED_TIMEOUT_MS = PREFIX + "abandoned.timeout.ms";

  public static final String INACTIVE_TIMEOUT_MS = PREFIX + "inactive.timeout.ms";

  public static final String CHECK_INTERVAL_TIMEOUT_MS = PREFIX
      + "check.interval.timeout.ms";

  /**
   * Read by conditionWaitTimeout(), not by a method named after the key.
   */
  public static final String CONNECTION_WAIT_TIMEOUT_MS = PREFIX
      + "connection.wait.timeout.ms";

  public static final String VALIDATION_TIMEOUT_MS = PREFIX + "validation.timeout.ms";

  /**
   * Read by idleConnectionTrustTime(); the key suffix is "trust.idle.time.ms" while the constant
   * names the idle trust time.
   */
  public static final String IDLE_CONNECTION_TRUST_TIME_MS = PREFIX + "trust.idle.time.ms";

  public static final String MAX_REUSE_TIME_MS = PREFIX + "max.reuse.time.ms";

  public static final String MAX_REUSE_COUNT = PREFIX + "max.reuse.count";

  public static final String MAX_TTL_MS = PREFIX + "max.ttl.ms";

  public static final String PROPERTY_CYCLE = PREFIX + "property.cycle.interval.ms";

  public static final String MAX_STATEMENTS = PREFIX + "max.statements";

  public static final String HARVEST_TRIGGER_COUNT = PREFIX + "harvest.trigger.count";

  public static final String HARVEST_MAX_COUNT = PREFIX + "harvest.max.count";

  public static final String FAST_FAILOVER_ENABLED = PREFIX + "fast.failover.enabled";

  /**
   * Create a {@link ConfigDef} that defines all of the connection pool configuration
   * properties.
   *
   * @return the configuration definition; never null
   */
  public static ConfigDef config() {
    // Collects every group into this builder before a single toConfigDef() call; a key defined
    // twice here would be registered twice in the same builder.
    ConfigKeys defn = new ConfigKeys();
    // One flag drives every group: size limits receive the negation (false) and all other groups
    // receive true.
    boolean internal = true;
    // The pool name goes into a group labelled literally "Pool Name" rather than one of the group
    // constants above.
    addPoolName(defn, "Pool Name", internal);
    addSizeLimits(defn, LIMITS_GROUP_NAME, !internal);
    addStatementCachingLimits(defn, STATEMENT_CACHING_GROUP_NAME, internal);
    addStaleConnectionLimits(defn, REUSE_GROUP_NAME, internal);
    addFastConnectionFailover(defn, FAST_FAILOVER_GROUP_NAME, internal);
    addHarvestingLimits(defn, HARVESTING_GROUP_NAME, internal);
    return defn.toConfigDef();
  }

  /**
   * Public so a larger configuration can reuse the same key and rules; the caller's group name and
   * internal flag override the ones config() would pick.
   */
  public static void addPoolName(ConfigKeys defn, String group, boolean internal) {
    // No default is given, so AbstractConfig fails construction with a ConfigException when the
    // name is absent, and name() can therefore return it without a null check.
    defn.define(NAME, Type.STRING)
        .noDefaultValue()
        .validator(Validators.nonEmptyString())
        .internal(internal)
        .displayName("Pool Name")
        .documentation("The name of the connection pool.")
        .group(group)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();
  }

  /**
   * Registers initial, minimum and maximum size plus the login and wait timeouts; each size is
   * validated on its own, and none of the definitions relates one size to another.
   */
  public static void addSizeLimits(ConfigKeys defn, String group, boolean internal) {
    // Default 0 means no connections are opened before the first borrow; values are limited by
    // Validators.between(0, 100).
    defn.define(INITIAL_SIZE, Type.INT)
        .defaultValue(0)
        .validator(Validators.between(0, 100))
        .displayName("Initial Pool Size")
        .documentation("The number of JDBC connections created immediately upon startup, "
            + "before any connection is needed. A non-zero initial size can be used to reduce "
            + "the ramp-up time incurred by priming the pool to its optimal size.")
        .internal(internal)
        .group(group)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();

    // Default 0 lets the pool shrink to no connections.
    defn.define(MIN_SIZE, Type.INT)
        .defaultValue(0)
        .validator(Validators.between(0, 100))
        .displayName("Minimum Pool Size")
        .documentation("The minimum number of available and borrowed JDBC connections in each "
            + "worker's connection pool. A connection pool always tries to return to "
            + "the minimum pool size specified unless the minimum number has yet to be reached.")
        .internal(internal)
        .group(group)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();

    // Default MAX_SIZE_DEFAULT (20) with the same between(0, 100) validator as the other sizes.
    defn.define(MAX_SIZE, Type.INT)
        .defaultValue(MAX_SIZE_DEFAULT)
        .validator(Validators.between(0, 100))
        .displayName("Maximum Pool Size")
        .documentation("The maximum number of available and borrowed JDBC connections in "
            + "worker's connection pool. If the maximum number of connections are borrowed (in "
            + "use), no connections will be available for other uses until a borrowed connection "
            + "is returned to the pool.")
        .internal(internal)
        .group(group)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();

    // Default 0, which the documentation defines as falling back to the system timeout;
    // loginTimeout() then returns Duration.ZERO.
    defn.define(LOGIN_TIMEOUT_MS, Type.LONG)
        .defaultValue(0)
        .validator(Validators.atLeast(0))
        .displayName("Login Timeout (ms)")
        .documentation("The maximum time in milliseconds wait for a connection to be established "
            + "before failing. A value of 0 specifies that the system timeout should be used.")
        .internal(internal)
        .group(group)
        .importance(Importance.MEDIUM)
        .width(Width.SHORT)
        .end();

    // Default 0L disables waiting, per the documentation; conditionWaitTimeout() turns it into
    // Duration.ZERO.
    defn.define(CONNECTION_WAIT_TIMEOUT_MS, Type.LONG)
        .defaultValue(0L)
        .validator(Validators.atLeast(0L))
        .displayName("Connection Wait Timeout (ms)")
        .documentation("Specifies how long an application request waits to obtain a connection "
            + "if there are no longer any connections in the pool. A connection pool runs out of "
            + "connections if all connections in the pool are being used (borrowed) and if the "
            + "pool size has reached it's maximum connection capacity as specified by the maximum "
            + "pool size property. This timeout feature improves overall application usability by "
            + "minimizing the amount of time an application is blocked and provides the ability "
            + "to implement a graceful recovery. A value of 0 disables the feature.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
  }

  /**
   * Registers the validation and timeout keys that govern when idle, borrowed or long-lived
   * connections are checked or removed.
   */
  public static void addStaleConnectionLimits(ConfigKeys defn, String group, boolean internal) {
    // Defaults to true, so validateOnCheckout() reports validation on borrow unless a property
    // turns it off.
    defn.define(VALIDATE_ON_BORROW_ENABLED, Type.BOOLEAN)
        .defaultValue(true)
        .displayName("Validate Connections")
        .documentation("Specifies whether connections are validated when they are borrowed from "
            + "the connection pool.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // The default is null, so when unset getString returns null and validateSql() yields
    // Optional.empty().
    defn.define(VALIDATE_SQL, Type.STRING)
        .defaultValue(null)
        .internal(true)
        .displayName("Validation SQL")
        .documentation("Specifies the SQL statement to use when validating connections.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Default 0L; maxReuseTime() maps it to Duration.ZERO.
    defn.define(MAX_REUSE_TIME_MS, Type.LONG)
        .defaultValue(0L)
        .validator(Validators.atLeast(0L))
        .displayName("Max Reuse Time")
        .documentation("Allows connections to be gracefully closed and removed from the pool "
            + "after a connection has been in use for a specific amount of time.  This property is"
            + " typically used to periodically recycle connections in order to eliminate issues "
            + "such as memory leaks.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Counts borrows rather than time; default 0 and atLeast(0).
    defn.define(MAX_REUSE_COUNT, Type.INT)
        .defaultValue(0)
        .validator(Validators.atLeast(0))
        .displayName("Max Reuse Count")
        .documentation("Allows connections to be gracefully closed and removed from the connection"
            + " pool after a connection has been borrowed a specific number of times. This "
            + "property is typically used to periodically recycle connections in order to "
            + "eliminate issues such as memory leaks.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Limits how long a connection stays borrowed; 0 disables it, per the documentation.
    defn.define(MAX_TTL_MS, Type.LONG)
        .defaultValue(0L)
        .validator(Validators.atLeast(0L))
        .displayName("Maximum Time To Live (ms)")
        .documentation("The maximum time a borrowed connection can remain borrowed before the "
            + "connection is reclaimed by the pool. A value of 0 disables the feature.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Unlike MAX_TTL_MS, this measures time a borrowed connection sits unused rather than total
    // borrowed time; 0 disables it.
    defn.define(ABANDONED_TIMEOUT_MS, Type.LONG)
        .defaultValue(0L)
        .validator(Validators.atLeast(0L))
        .displayName("Abandoned Timeout (ms)")
        .documentation("The maximum time in milliseconds that a borrowed connection can remain "
            + "unused before the pool reclaims the connection. A value of 0 disables the feature.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Applies only to available connections; with a 0 default no idle connection is closed for
    // inactivity.
    defn.define(INACTIVE_TIMEOUT_MS, Type.LONG)
        .defaultValue(0L)
        .validator(Validators.atLeast(0L))
        .displayName("Inactive Timeout (ms)")
        .documentation("Specifies how long an available connection can remain idle before it "
            + "is closed and removed from the pool. This timeout property is only applicable to "
            + "available connections and does not affect borrowed connections. This property "
            + "helps conserve resources that are otherwise lost on maintaining connections that "
            + "are no longer being used. The inactive connection timeout (together with the "
            + "maximum pool size) allows a connection pool to grow and shrink as application "
            + "load changes. A value of 0 disables the feature.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Default 0L with atLeast(0L); read back through idleConnectionTrustTime().
    defn.define(IDLE_CONNECTION_TRUST_TIME_MS, Type.LONG)
        .defaultValue(0L)
        .validator(Validators.atLeast(0L))
        .displayName("")
        .documentation("")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Default Duration.ofSeconds(30).toMillis(), which is 30000, so checkIntervalTimeout() returns
    // a 30-second Duration when unset.
    defn.define(CHECK_INTERVAL_TIMEOUT_MS, Type.LONG)
        .defaultValue(Duration.ofSeconds(30).toMillis())
        .validator(Validators.atLeast(0L))
        .displayName("Check Interval Timeout (ms)")
        .documentation("Specifies how frequently the timeout properties (abandoned connection "
            + "timeout, time-to-live connection timeout, and inactive connection timeout) "
            + "are enforced. The default is 30 seconds (30000 milliseconds).")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Default 0L; propertyCycle() returns it as a Duration.
    defn.define(PROPERTY_CYCLE, Type.LONG)
        .defaultValue(0L)
        .validator(Validators.atLeast(0L))
        .displayName("Property Cycle Interval (ms)")
        .documentation("The time interval in milliseconds between checks to enforce "
            + "connection pool timeout properties.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // Default 0L; validationTimeout() converts it to a Duration.
    defn.define(VALIDATION_TIMEOUT_MS, Type.LONG)
        .defaultValue(0L)
        .validator(Validators.atLeast(0L))
        .displayName("Validation Timeout (ms)")
        .documentation("The maximum duration in milliseconds for a connection "
            + "validation check on a borrowed connection.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
  }

  /**
   * Single-key group; kept separate so statement caching can be placed in its own group by
   * callers.
   */
  public static void addStatementCachingLimits(ConfigKeys defn, String group,
      boolean internal) {
    // Zero (the default) means no statement caching, per the documentation.
    defn.define(MAX_STATEMENTS, Type.INT)
        .defaultValue(0)
        .validator(Validators.atLeast(0))
        .displayName("Maximum Statements To Cache")
        .documentation("The maximum number of statements to cache for each connection. Statement "
            + "caching is not used when set to 0 (the default).")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
  }

  /**
   * Single boolean key for fast connection failover, read by fastConnectionFailoverEnabled().
   */
  public static void addFastConnectionFailover(ConfigKeys defn, String group,
      boolean internal) {
    // Defaults to false, so failover stays off unless the property is set.
    defn.define(FAST_FAILOVER_ENABLED, Type.BOOLEAN)
        .defaultValue(false)
        .displayName("Enable Fast Connection Failover")
        .documentation("Enables Fast Connection Failover (FCF) for the connection pool accessed "
            + "via this pool-enabled data source. By default, FCF is disabled.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
  }

  /**
   * Registers the threshold and the batch size for harvesting borrowed connections.
   */
  public static void addHarvestingLimits(ConfigKeys defn, String group,
      boolean internal) {
    // Defaults to Integer.MAX_VALUE (2147483647), the value the documentation names as disabling
    // harvesting.
    defn.define(HARVEST_TRIGGER_COUNT, Type.INT)
        .defaultValue(Integer.MAX_VALUE)
        .validator(Validators.atLeast(0))
        .displayName("")
        .documentation("Specifies the available connection threshold that triggers connection "
            + "harvesting. For example, if the connection harvest trigger count is set to 10, "
            + "then connection harvesting is triggered when the number of available connections "
            + "in the pool drops to 10. A value of 2147483647 (the default) disables harvesting.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();

    // atLeast(1) and a default of 1 mean each harvest asks for at least one connection back.
    defn.define(HARVEST_MAX_COUNT, Type.INT)
        .defaultValue(1)
        .validator(Validators.atLeast(1))
        .displayName("Harvest Maximum Count")
        .documentation("How many borrowed connections should be returned to the pool once the "
            + "harvest trigger count has been reached.")
        .internal(internal)
        .group(group)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .end();
  }

  /**
   * Uses the full definition from config(), so every accessor below has its key defined.
   */
  public ConnectionPoolConfig(Map<String, ?> properties) {
    this(config(), properties);
  }

  /**
   * Lets a caller pass a larger definition that embeds the add groups; any accessor whose key that
   * definition lacks fails in AbstractConfig with a ConfigException.
   */
  public ConnectionPoolConfig(ConfigDef definition, Map<String, ?> properties) {
    super(definition, properties);
  }

  /**
   * Never null in practice, since NAME has no default and construction fails without it.
   */
  public String name() {
    return getString(NAME);
  }

  public int initialSize() {
    return getInt(INITIAL_SIZE);
  }

  public int minimumSize() {
    return getInt(MIN_SIZE);
  }

  public int maximumSize() {
    return getInt(MAX_SIZE);
  }

  /**
   * Milliseconds to Duration: for example 5000 becomes a 5-second Duration and the default 0
   * becomes Duration.ZERO.
   */
  public Duration loginTimeout() {
    return Duration.ofMillis(getLong(LOGIN_TIMEOUT_MS));
  }

  public boolean validateOnCheckout() {
    return getBoolean(VALIDATE_ON_BORROW_ENABLED);
  }

  /**
   * Wraps the null default so callers test for presence instead of null.
   */
  public Optional<String> validateSql() {
    return Optional.ofNullable(getString(VALIDATE_SQL));
  }

  public Duration abandonedTimeout() {
    return Duration.ofMillis(getLong(ABANDONED_TIMEOUT_MS));
  }

  public Duration inactiveTimeout() {
    return Duration.ofMillis(getLong(INACTIVE_TIMEOUT_MS));
  }

  public Duration checkIntervalTimeout() {
    return Duration.ofMillis(getLong(CHECK_INTERVAL_TIMEOUT_MS));
  }

  /**
   * Reads CONNECTION_WAIT_TIMEOUT_MS; 0 yields Duration.ZERO.
   */
  public Duration conditionWaitTimeout() {
    return Duration.ofMillis(getLong(CONNECTION_WAIT_TIMEOUT_MS));
  }

  public Duration validationTimeout() {
    return Duration.ofMillis(getLong(VALIDATION_TIMEOUT_MS));
  }

  public Duration idleConnectionTrustTime() {
    return Duration.ofMillis(getLong(IDLE_CONNECTION_TRUST_TIME_MS));
  }

  public Duration maxReuseTime() {
    return Duration.ofMillis(getLong(MAX_REUSE_TIME_MS));
  }

  public int maxReuseCount() {
    return getInt(MAX_REUSE_COUNT);
  }

  public Duration maxTimeToLive() {
    return Duration.ofMillis(getLong(MAX_TTL_MS));
  }

  public Duration propertyCycle() {
    return Duration.ofMillis(getLong(PROPERTY_CYCLE));
  }

  public int maxStatements() {
    return getInt(MAX_STATEMENTS);
  }

  /**
   * Returns Integer.MAX_VALUE when unset, the disabled value.
   */
  public int harvestTriggerCount() {
    return getInt(HARVEST_TRIGGER_COUNT);
  }

  /**
   * Always at least 1 because of the validator.
   */
  public int harvestMaxCount() {
    return getInt(HARVEST_MAX_COUNT);
  }

  public boolean fastConnectionFailoverEnabled() {
    return getBoolean(FAST_FAILOVER_ENABLED);
  }
}
