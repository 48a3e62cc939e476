/*
 * Tests the ConfigKeys builder. Keys are defined and refined in any order, later altered, renamed,
 * prefixed or removed, and only turned into a Kafka ConfigDef at the end. The tests check the
 * order of names, the filled-in defaults for display name, importance and order in group, and that
 * edits to a prefixed copy do not reach the original.
 */
package io.confluent.connect.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.ConfigKey;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ConfigKeysTest {

  @Test
  public void shouldWriteKeysInOrderWithDefaultsForUnsetProperties() {
    ConfigKeys keys = new ConfigKeys();
    // end returns to the ConfigKeys so the next definition can be chained.
    keys.define("a", Type.STRING).group("G").end()
        .define("b").type(Type.INT).defaultValue(5).group("G");
    keys.define("c", Type.STRING).group("G").orderInGroup(7);
    // Defining a name again returns the same key, so it can be changed later.
    assertSame(keys.get("a"), keys.define("a"));

    ConfigDef existing = new ConfigDef().define("x", Type.STRING, "", Importance.LOW, "", "G", 1,
        ConfigDef.Width.NONE, "x");
    // A null override map keeps each key's own default.
    ConfigDef def = keys.addKeysTo(existing, null);
    assertEquals(Arrays.asList("x", "a", "b", "c"), new ArrayList<>(def.names()));
    ConfigKey a = def.configKeys().get("a");
    // Order in group continues after the existing key x at 1, so a gets 2 and b gets 3, while c
    // keeps its explicit 7.
    assertEquals(2, a.orderInGroup);
    assertEquals(3, def.configKeys().get("b").orderInGroup);
    assertEquals(7, def.configKeys().get("c").orderInGroup);
    // An unset display name falls back to the key name, and an unset importance to MEDIUM.
    assertEquals("a", a.displayName);
    assertEquals(Importance.MEDIUM, a.importance);
    assertFalse(a.hasDefault());
    // A key without a default is required, one with a default is not.
    assertThrows(ConfigException.class, () -> new AbstractConfig(def, map("c", "v", "x", "v")));
    assertEquals(5, new AbstractConfig(def, map("a", "v", "c", "v")).getInt("b").intValue());

    // A key without a type cannot be turned into a ConfigDef.
    assertThrows(ConfigException.class, () -> new ConfigKeys().define("untyped").end().toConfigDef());
    assertThrows(ConfigException.class, () -> keys.get("missing"));
  }

  @Test
  public void shouldAlterRenameAndRemoveKeys() {
    ConfigDef source = new ConfigDef()
        .define("ssl.protocol", Type.STRING, "TLSv1.3", Importance.MEDIUM, "doc")
        .define("ssl.provider", Type.STRING, null, Importance.MEDIUM, "doc");
    ConfigKeys keys = new ConfigKeys();
    keys.define("enabled", Type.BOOLEAN).defaultValue(false);
    // Copies both keys of source with their defaults, as the TLSv1.3 check below shows.
    keys.defineAll(source);
    keys.get("ssl.provider").dependsUpon("ssl.protocol");
    // Only keys named "ssl." at this point become internal and move to group SSL; "enabled" is
    // renamed only afterwards, so it stays non-internal.
    keys.alter(key -> key.internal(true).group("SSL"), key -> key.name().startsWith("ssl."));
    // Renaming keeps the definition order, so "enabled" still comes first in keyNames.
    keys.renameAll(name -> name.startsWith("ssl.") ? "https." + name : name);
    keys.rename("enabled", "https.ssl.enabled");
    keys.define("https.ssl.enabled").dependents(Arrays.asList("https.ssl.protocol"));
    // Removing an unknown name does nothing and throws no exception.
    keys.remove("missing");

    assertEquals(Arrays.asList("https.ssl.enabled", "https.ssl.protocol", "https.ssl.provider"),
        new ArrayList<>(keys.keyNames()));
    Map<String, ConfigKey> def = keys.toConfigDef().configKeys();
    ConfigKey protocol = def.get("https.ssl.protocol");
    assertTrue(protocol.internalConfig);
    assertEquals("SSL", protocol.group);
    // protocol is the first key in group SSL, so it gets order 1.
    assertEquals(1, protocol.orderInGroup);
    assertEquals("TLSv1.3", protocol.defaultValue);
    // dependsUpon follows the rename and makes the key a dependent of the other one.
    assertEquals(Collections.singletonList("https.ssl.provider"), protocol.dependents);
    assertFalse(def.get("https.ssl.enabled").internalConfig);

    keys.remove("https.ssl.provider");
    assertFalse(keys.toConfigDef().names().contains("https.ssl.provider"));
  }

  @Test
  public void shouldPrefixACopyAndApplyDefaultOverrides() {
    ConfigKeys keys = new ConfigKeys();
    keys.define("format", Type.STRING).defaultValue("json");
    // The prefixed keys are a copy, so the documentation change below leaves the original key
    // untouched.
    ConfigKeys prefixed = keys.prefixKeyNames("reporter.");
    prefixed.get("reporter.format").documentation("changed");

    assertEquals(Collections.singleton("format"), keys.keyNames());
    // A key given no documentation gets empty documentation.
    assertEquals("", keys.toConfigDef().configKeys().get("format").documentation);
    ConfigDef def = prefixed.addKeysTo(new ConfigDef(),
        Collections.singletonMap("reporter.format", "string"));
    assertEquals("string", def.configKeys().get("reporter.format").defaultValue);
    assertEquals("changed", def.configKeys().get("reporter.format").documentation);
  }

  private static Map<String, String> map(String k1, String v1, String k2, String v2) {
    Map<String, String> map = new HashMap<>();
    map.put(k1, v1);
    map.put(k2, v2);
    return map;
  }
}
