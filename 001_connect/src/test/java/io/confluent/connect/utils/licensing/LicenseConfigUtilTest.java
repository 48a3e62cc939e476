/*
 * Checks the license configuration helper against a real ConfigDef and AbstractConfig. It covers
 * where the license keys land in a group, their defaults, and which client settings are derived
 * from prefixed properties. It also checks that license validation fails with ConnectException.
 */
package io.confluent.connect.utils.licensing;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class LicenseConfigUtilTest {

  @Test
  public void shouldDefineLicenseKeysWithDefaultsAfterKeysOfTheGroup() {
    // A key already at position 1 in the group puts the added keys after it, so the license key
    // takes position 2 and the replication factor position 5.
    ConfigDef def = new ConfigDef()
        .define("other", Type.STRING, "", Importance.LOW, "", "License", 1, ConfigDef.Width.NONE,
            "Other");
    LicenseConfigUtil.addToConfigDef(def, "License");
    assertEquals(2, def.configKeys().get("confluent.license").orderInGroup);
    assertEquals(5, def.configKeys().get("confluent.topic.replication.factor").orderInGroup);
    // Without a group argument the keys go to a fixed default group.
    assertEquals("Confluent Platform",
        LicenseConfigUtil.addToConfigDef(new ConfigDef()).configKeys().get("confluent.topic").group);

    // The bootstrap servers are the only license key without a default.
    assertThrows(ConfigException.class, () -> new AbstractConfig(def, new HashMap<>()));
    // With the bootstrap servers given, every other license key takes its default.
    AbstractConfig config = new AbstractConfig(def, servers());
    assertEquals("", config.getString("confluent.license"));
    assertEquals("_confluent-command", config.getString("confluent.topic"));
    assertEquals(3, config.getInt("confluent.topic.replication.factor").intValue());
  }

  @Test
  public void shouldBuildLicenseClientConfigsAndRefuseTheLicense() {
    Map<String, String> props = servers();
    props.put("name", "conn");
    // The general topic acks of 1 is overridden by the producer- and consumer-prefixed values, so
    // each client sees its own setting.
    props.put("confluent.topic.acks", "1");
    props.put("confluent.topic.producer.acks", "all");
    props.put("confluent.topic.consumer.acks", "0");
    AbstractConfig config =
        new AbstractConfig(LicenseConfigUtil.addToConfigDef(new ConfigDef()), props);

    assertEquals("all", LicenseConfigUtil.licenseProducerConfig(config).get("acks"));
    assertEquals("0", LicenseConfigUtil.licenseConsumerConfig(config).get("acks"));
    // The admin client gets the bootstrap servers from the topic-level key.
    assertEquals("localhost:9092",
        LicenseConfigUtil.licenseTopicAdminConfig(config).get("bootstrap.servers"));
    // The default client id is the connector name followed by -license-manager.
    assertEquals("conn-license-manager", LicenseConfigUtil.licenseDefaultClientId(config));
    // The stand-in licence manager accepts no licence, so the check always fails.
    assertThrows(ConnectException.class,
        () -> LicenseConfigUtil.createLicenseManager(config).registerOrValidateLicense());
  }

  /**
   * Returns a mutable map holding only the required bootstrap servers, so tests can add more
   * properties.
   */
  private static Map<String, String> servers() {
    Map<String, String> props = new HashMap<>();
    props.put("confluent.topic.bootstrap.servers", "localhost:9092");
    return props;
  }
}
