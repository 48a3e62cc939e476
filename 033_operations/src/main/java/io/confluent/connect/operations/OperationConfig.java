/*
 * Defines the limit and retry settings that an operation-based task reads, registers them in a
 * ConfigKeys set, and parses supplied properties into typed values. config() builds the full
 * definition from addLimits and addRetries. Subclasses may pass their own ConfigDef to the
 * protected constructor. That constructor reads each setting through getIntOrDefault or
 * getLongOrDefault, so a definition lacking a key yields the constant default rather than an
 * error. The accessors only return values fixed once at construction.
 */
package io.confluent.connect.operations;

import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.validators.Validators;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

public class OperationConfig extends AbstractConfig {

  public static final String MAX_BATCH_SIZE            = "max.batch.size";
  public static final String MAX_BATCH_SIZE_DISPLAY    = "Maximum Batch Size";
  public static final String MAX_BATCH_SIZE_DOC        = "The maximum number of records that should be returned and written to Kafka at once.";
  /**
   * Used both as the key's default and as the fallback when a definition omits the key; the
   * validator accepts 1 up to Integer.MAX_VALUE.
   */
  public static final int    MAX_BATCH_SIZE_DEFAULT    = 100;

  public static final String MAX_INFLIGHT_REQUESTS     = "max.in.flight.requests";
  public static final String MAX_INFLIGHT_REQUESTS_DISPLAY = "Maximum In Flight Requests";
  public static final String MAX_INFLIGHT_REQUESTS_SIZE_DOC = "The maximum number of requests that may be in-flight at once.";
  public static final int    MAX_INFLIGHT_REQUESTS_DEFAULT   = 10;

  public static final String MAX_POLL_INTERVAL_MS          = "max.poll.interval.ms";
  public static final String MAX_POLL_INTERVAL_MS_DOC      = "The time in milliseconds to wait while polling for a full batch of records.";
  public static final String MAX_POLL_INTERVAL_MS_DISPLAY  = "Maximum Poll Interval (millis)";
  public static final long   MAX_POLL_INTERVAL_MS_DEFAULT  = 100;

  public static final String REQUEST_INTERVAL_MS          = "request.interval.ms";
  public static final String REQUEST_INTERVAL_MS_DOC      = "The time in milliseconds to wait before checking for updated records.";
  public static final String REQUEST_INTERVAL_MS_DISPLAY  = "Retry Backoff (millis)";
  /**
   * Fifteen seconds converted to milliseconds, i.e. 15000.
   */
  public static final long   REQUEST_INTERVAL_MS_DEFAULT  = TimeUnit.SECONDS.toMillis(15);

  public static final String MAX_RETRIES          = "max.retries";
  public static final String MAX_RETRIES_DOC      = "The maximum number of times to retry on errors before failing the task.";
  public static final String MAX_RETRIES_DISPLAY  = "Maximum Retries";
  public static final int    MAX_RETRIES_DEFAULT  = 10;

  public static final String RETRY_BACKOFF_MS          = "retry.backoff.ms";
  public static final String RETRY_BACKOFF_MS_DOC      = "The time in milliseconds to wait following an error before a retry attempt is made.";
  public static final String RETRY_BACKOFF_MS_DISPLAY  = "Retry Backoff (millis)";
  /**
   * Math.toIntExact turns the 3000 ms long into an int because this key is defined as Type.INT; it
   * would throw ArithmeticException if the value overflowed an int.
   */
  public static final int    RETRY_BACKOFF_MS_DEFAULT  = Math.toIntExact(TimeUnit.SECONDS.toMillis(3));

  /**
   * Builds a definition holding both groups, "Limits" and "Retries"; the public constructor
   * converts it with toConfigDef.
   */
  static ConfigKeys config() {
    ConfigKeys keys = new ConfigKeys();
    addLimits(keys, "Limits");
    addRetries(keys, "Retries");
    return keys;
  }

  /**
   * Registers four keys under the given group name. A caller may add only these or only the retry
   * keys to its own definition, which is why the constructor tolerates absent keys.
   */
  public static void addLimits(ConfigKeys configKeys, String groupName) {
    configKeys.define(MAX_BATCH_SIZE, Type.INT)
      .defaultValue(MAX_BATCH_SIZE_DEFAULT)
      .documentation(MAX_BATCH_SIZE_DOC)
      .displayName(MAX_BATCH_SIZE_DISPLAY)
      .validator(Validators.between(1, Integer.MAX_VALUE))
      .group(groupName)
      .importance(Importance.HIGH)
      .width(Width.SHORT)
      .end();

    // In-flight requests are bounded to 1..200, tighter than the other integer limits.
    configKeys.define(MAX_INFLIGHT_REQUESTS, Type.INT)
      .defaultValue(MAX_INFLIGHT_REQUESTS_DEFAULT)
      .documentation(MAX_INFLIGHT_REQUESTS_SIZE_DOC)
      .displayName(MAX_INFLIGHT_REQUESTS_DISPLAY)
      .validator(Validators.between(1, 200))
      .group(groupName)
      .importance(Importance.HIGH)
      .width(Width.SHORT)
      .end();

    // The poll interval must lie between 1 ms and 300000 ms (five minutes).
    configKeys.define(MAX_POLL_INTERVAL_MS, Type.LONG)
      .defaultValue(MAX_POLL_INTERVAL_MS_DEFAULT)
      .documentation(MAX_POLL_INTERVAL_MS_DOC)
      .displayName(MAX_POLL_INTERVAL_MS_DISPLAY)
      .validator(Validators.between(1, 300000))
      .group(groupName)
      .importance(Importance.MEDIUM)
      .width(Width.SHORT)
      .end();

    configKeys.define(REQUEST_INTERVAL_MS, Type.LONG)
      .defaultValue(REQUEST_INTERVAL_MS_DEFAULT)
      .documentation(REQUEST_INTERVAL_MS_DOC)
      .displayName(REQUEST_INTERVAL_MS_DISPLAY)
      .validator(Validators.between(1, Integer.MAX_VALUE))
      .group(groupName)
      .importance(Importance.MEDIUM)
      .width(Width.SHORT)
      .end();
  }

  /**
   * Both retry keys accept zero, meaning no retries and no wait between attempts.
   */
  public static void addRetries(ConfigKeys configKeys, String groupName) {
    configKeys.define(MAX_RETRIES, Type.INT)
      .defaultValue(MAX_RETRIES_DEFAULT)
      .documentation(MAX_RETRIES_DOC)
      .displayName(MAX_RETRIES_DISPLAY)
      .validator(Validators.between(0, Integer.MAX_VALUE))
      .group(groupName)
      .importance(Importance.MEDIUM)
      .width(Width.SHORT)
      .end();

    configKeys.define(RETRY_BACKOFF_MS, Type.INT)
      .defaultValue(RETRY_BACKOFF_MS_DEFAULT)
      .documentation(RETRY_BACKOFF_MS_DOC)
      .displayName(RETRY_BACKOFF_MS_DISPLAY)
      .validator(Validators.between(0, Integer.MAX_VALUE))
      .group(groupName)
      .importance(Importance.MEDIUM)
      .width(Width.SHORT)
      .end();
  }

  private final int maxBatchSize;
  private final int maxInFlightOperations;
  private final int maxRetries;
  private final Duration retryBackoff;
  private final Duration maxPollInterval;
  private final Duration requestInterval;

  public OperationConfig(Map<?, ?> originals) {
    this(config().toConfigDef(), originals);
  }

  /**
   * super parses and validates the originals against configDef first, so the getInt and getLong
   * calls below see validated or defaulted values; reading fields before super would be
   * impossible.
   */
  protected OperationConfig(ConfigDef configDef, Map<?, ?> originals) {
    super(configDef, originals);
    this.maxBatchSize = getIntOrDefault(configDef, MAX_BATCH_SIZE, OperationConfig.MAX_BATCH_SIZE_DEFAULT);
    this.maxInFlightOperations = getIntOrDefault(configDef,
      MAX_INFLIGHT_REQUESTS,
      OperationConfig.MAX_INFLIGHT_REQUESTS_DEFAULT);
    this.maxPollInterval = Duration.ofMillis(
      getLongOrDefault(configDef, MAX_POLL_INTERVAL_MS, OperationConfig.MAX_POLL_INTERVAL_MS_DEFAULT));
    this.requestInterval = Duration.ofMillis(
      getLongOrDefault(configDef, REQUEST_INTERVAL_MS, OperationConfig.REQUEST_INTERVAL_MS_DEFAULT));
    // The backoff key is an INT, so it is read as an Integer and widened into Duration.ofMillis;
    // the default 3000 gives three seconds.
    this.retryBackoff = Duration.ofMillis(
      getIntOrDefault(configDef, RETRY_BACKOFF_MS, OperationConfig.RETRY_BACKOFF_MS_DEFAULT));
    this.maxRetries = getIntOrDefault(configDef, MAX_RETRIES, OperationConfig.MAX_RETRIES_DEFAULT);
  }

  public int maxBatchSize() {
    return maxBatchSize;
  }

  public int maxInflightOperations() {
    return maxInFlightOperations;
  }

  public Duration maxPollInterval() {
    return maxPollInterval;
  }

  public Duration requestInterval() {
    return requestInterval;
  }

  public int maxRetries() {
    return this.maxRetries;
  }

  public Duration retryBackoff() {
    return this.retryBackoff;
  }

  /**
   * Checks the definition passed in rather than a stored one. Example: a ConfigDef built from
   * addLimits alone lacks max.retries, so this returns the supplied default 10 instead of letting
   * getInt fail on an unknown key.
   */
  protected Integer getIntOrDefault(ConfigDef configDef, String key, Integer defaultValue) {
    if (configDef.configKeys().containsKey(key)) {
      return getInt(key);
    }
    return defaultValue;
  }

  /**
   * Same lookup for LONG keys; a definition without request.interval.ms yields 15000.
   */
  protected Long getLongOrDefault(ConfigDef configDef, String key, Long defaultValue) {
    if (configDef.configKeys().containsKey(key)) {
      return getLong(key);
    }
    return defaultValue;
  }
}
