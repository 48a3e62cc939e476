/*
 * Typed view over the connector settings: config() assembles the definition from base, format,
 * producer and license keys, and each accessor reads one key. JmsConnection and the message
 * builder read their settings through these accessors instead of raw maps. The two-argument
 * constructor lets a caller validate against a different ConfigDef.
 */
package io.confluent.connect.jms;

import io.confluent.connect.formatter.api.Formatter;
import io.confluent.connect.formatter.api.Formatters;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class JmsConnectorConfig extends AbstractConfig {
  public static ConfigDef config() {
    ConfigDef configDef = new ConfigDef();
    JmsConfigUtil.defineJmsBaseConfigKeys(true)
        .addKeysTo(configDef, Collections.emptyMap());
    JmsConfigUtil.defineJmsFormatConfigKeys(configDef);
    JmsConfigUtil.defineJmsProducerConfigKeys()
        .addKeysTo(configDef, Collections.emptyMap());
    LicenseConfigUtil.addToConfigDef(configDef);
    return configDef;
  }

  public JmsConnectorConfig(Map<?, ?> originals) {
    super(config(), originals);
  }

  public JmsConnectorConfig(ConfigDef configDef, Map<?, ?> originals) {
    super(configDef, originals);
  }

  public String destinationName() {
    return getString("jms.destination.name");
  }

  public String destinationType() {
    return getString("jms.destination.type");
  }

  public String username() {
    return getString("java.naming.security.principal");
  }

  public String password() {
    // getPassword returns a Password wrapper; value() exposes the plain string.
    return getPassword("java.naming.security.credentials").value();
  }

  public int connectionMaxRetries() {
    return getInt("jms.connection.max.retries");
  }

  public int connectionBackoffMs() {
    return getInt("jms.connection.backoff.ms");
  }

  public boolean forwardKafkaKey() {
    return getBoolean("jms.forward.kafka.key");
  }

  public boolean forwardKafkaMetadata() {
    return getBoolean("jms.forward.kafka.metadata");
  }

  public boolean forwardKafkaHeaders() {
    return getBoolean("jms.forward.kafka.headers");
  }

  public long messageTimeToLive() {
    return getLong("jms.producer.time.to.live.ms");
  }

  public JmsDeliveryMode deliveryMode() {
    // Uppercased with Locale.ROOT so "persistent" maps to PERSISTENT whatever the default locale;
    // a name that matches no constant makes valueOf throw IllegalArgumentException.
    String deliveryMode = getString("jms.producer.delivery.mode").toUpperCase(Locale.ROOT);
    return JmsDeliveryMode.valueOf(deliveryMode);
  }

  public boolean disableMessageID() {
    return getBoolean("jms.producer.disable.message.id");
  }

  public boolean disableMessageTimestamp() {
    return getBoolean("jms.producer.disable.message.timestamp");
  }

  public String jmsMessageFormat() {
    return getString("jms.message.format");
  }

  public Formatter formatter() {
    // The formatter is chosen and configured from this config under the jms.message.format key.
    return Formatters.createFormatter(this, "jms.message.format");
  }

  /**
   * Get the {@link Charset} used to encode JMS messages.
   * 
   * @return the character set; never null
   */
  public Charset characterSet() {
    // An unknown or unsupported name makes Charset.forName throw rather than return null.
    return Charset.forName(getString("character.encoding"));
  }
}
