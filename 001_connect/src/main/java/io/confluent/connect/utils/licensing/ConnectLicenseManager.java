package io.confluent.connect.utils.licensing;

import io.confluent.connect.utils.function.Supplier;
import io.confluent.license.InvalidLicenseException;
import io.confluent.license.LicenseManager;

import java.util.Map;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates the platform license through a LicenseManager that is created anew for each call and
 * stopped afterwards.
 */
public class ConnectLicenseManager {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectLicenseManager.class);

  /**
   * Used whenever no topic name is set or the set name is blank.
   */
  public static final String DEFAULT_TOPIC_NAME = "_confluent-command";

  private final Supplier<LicenseManager> licenseManagerSupplier;
  private final String license;

  /**
   * A builder API for {@link ConnectLicenseManager}. Use the {@link #useLicense(String)} method to set the license,
   * followed by the method {@link #useProducerConfig(Map)} to do use a specific producer configuration for the
   * {@link LicenseManager} to write directly to the Kafka license topic.
   */
  public static class Builder {
    protected String topicName;
    protected Map<String, Object> producerProps;
    protected Map<String, Object> consumerProps;
    protected Map<String, Object> adminProps;
    protected String defaultClientId;
    protected String license;

    protected Builder() {
    }

    /**
     * Use the specified Confluent platform license.
     *
     * @param license the license text; may not be null or empty
     * @return this builder instance so methods can be chained; never null
     */
    public Builder useLicense(String license) {
      this.license = license;
      return this;
    }

    /**
     * Use the specified name of the topic to which the platform license is to be written and (if necessary) created.
     * When this is not set, the manager will use the {@link #DEFAULT_TOPIC_NAME} topic name.
     *
     * @param topicName the name of the topic; may be null if the default topic name is to be used
     * @return this builder instance so methods can be chained; never null
     */
    public Builder useTopicName(String topicName) {
      this.topicName = topicName;
      return this;
    }

    /**
     * Use the given producer configuration for the {@link LicenseManager}.
     *
     * @param configuration the producer configuration properties; may be empty but NOT null
     * @return this builder instance so methods can be chained; never null
     */
    public Builder useProducerConfig(Map<String, Object> configuration) {
      producerProps = configuration;
      // Removes the key from the caller's own map, so the change is visible to whoever passed it
      // in. An unmodifiable map may throw here.
      if (producerProps != null && producerProps.remove("replication.factor") != null) {
        LOG.debug("Removed {} property from the license manager producer configuration",
                  "replication.factor");
      }
      return this;
    }

    /**
     * Use the given consumer configuration for the {@link LicenseManager}.
     *
     * @param configuration the consumer configuration properties; may be empty or null
     * @return this builder instance so methods can be chained; never null
     */
    public Builder useConsumerConfig(Map<String, Object> configuration) {
      consumerProps = configuration;
      if (consumerProps != null && consumerProps.remove("replication.factor") != null) {
        LOG.debug("Removed {} property from the license manager consumer configuration",
                  "replication.factor");
      }
      return this;
    }

    /**
     * Use the given admin configuration for the {@link LicenseManager}.
     *
     * @param configuration the admin configuration properties; may be empty or null
     * @return this builder instance so methods can be chained; never null
     */
    public Builder useAdminConfig(Map<String, Object> configuration) {
      // Unlike the producer and consumer maps, this map keeps any replication.factor entry.
      adminProps = configuration;
      return this;
    }

    public Builder useDefaultClientId(String defaultClientId) {
      this.defaultClientId = defaultClientId;
      return this;
    }

    protected void addDefaultClientId(Map<String, Object> props) {
      // An existing client.id is never overwritten, and the map is changed in place.
      if (defaultClientId != null && props != null && !props.containsKey("client.id")) {
        props.put("client.id", defaultClientId);
      }
    }

    protected String topicName() {
      // A whitespace-only name counts as unset, but a non-blank name is used as given, untrimmed.
      return (topicName == null || topicName.trim().isEmpty()) ? DEFAULT_TOPIC_NAME : topicName;
    }

    protected String license() {
      return this.license;
    }
    protected Map<String, Object> producerConfig() {
      return producerProps;
    }

    protected Map<String, Object> consumerConfig() {
      return consumerProps;
    }

    /**
     * The consumer and admin clients fall back to the producer configuration when none of their
     * own is set, so one map can serve all three.
     */
    protected Map<String, Object> consumerOrProducerConfig() {
      return consumerProps != null ? consumerProps : producerProps;
    }

    protected Map<String, Object> adminConfig() {
      return adminProps;
    }

    protected Map<String, Object> adminOrProducerConfig() {
      return adminProps != null ? adminProps : producerProps;
    }

    // Only the property names are logged, since the values may hold credentials
    private static Object configNames(Map<String, Object> config) {
      return config != null ? config.keySet() : null;
    }

    public ConnectLicenseManager build() {
      // Only producer properties are required, because the other clients fall back to them. The
      // license itself is not checked here.
      if (producerProps == null || producerProps.isEmpty()) {
        throw new IllegalStateException("Producer properties for license cannot be null or empty");
      }
      // Add a default client.id, if not already added by the user
      addDefaultClientId(consumerProps);
      addDefaultClientId(adminProps);
      addDefaultClientId(producerProps);
      // The getters run inside the supplier, not now, so builder changes made after build() still
      // reach each new LicenseManager.
      return new ConnectLicenseManager(license(), new Supplier<LicenseManager>() {
        @Override
        public LicenseManager get() {
          LOG.debug("Topic name for license manager: '{}'", topicName());
          LOG.debug("Producer configs for license manager: {}", configNames(producerConfig()));
          LOG.debug("Consumer configs for license manager: {}", configNames(consumerOrProducerConfig()));
          LOG.debug("Topic admin configs for license manager: {}", configNames(adminOrProducerConfig()));
          return new LicenseManager(topicName(), producerConfig(),
              consumerOrProducerConfig(),
              adminOrProducerConfig()
          );
        }
      });
    }
  }

  public static Builder create() {
    return new Builder();
  }

  protected ConnectLicenseManager(String license,
                                  Supplier<LicenseManager> licenseManagerSupplier) {
    assert licenseManagerSupplier != null;
    this.licenseManagerSupplier = licenseManagerSupplier;
    this.license = license;
  }

  /**
   * Register this production instance with the new {@link LicenseManager} instances, and validate the license is good.
   *
   * @throws ConnectException if there is a problem with the license
   */
  public void registerOrValidateLicense() throws ConnectException {
    LicenseManager licenseManager = null;
    try {
      LOG.trace("Creating new license manager");
      // Whatever the outcome, the manager is stopped in the finally block. This also holds when an
      // exception other than InvalidLicenseException propagates unwrapped.
      licenseManager = licenseManagerSupplier.get();
      LOG.info("Validating Confluent License");
      licenseManager.registerOrValidateLicense(license);
    } catch (InvalidLicenseException e) {
      throw new ConnectException("Error validating license", e);
    } finally {
      if (licenseManager != null) {
        licenseManager.stop();
        LOG.trace("Stopped license manager");
      }
    }
  }
}
