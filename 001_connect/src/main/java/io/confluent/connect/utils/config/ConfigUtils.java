/*
 * Helpers that read Kafka config definitions. keysInGroup counts the keys of one group, and
 * hostAndPorts parses a list setting. validatorOf finds the key's validator so that a
 * ValidHostAndPort default port can fill in entries that have none.
 */
package io.confluent.connect.utils.config;

import io.confluent.connect.utils.HostAndPort;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class ConfigUtils {

  /**
   * Count the keys of the definition that are in the given group (null counts the keys without a
   * group). Callers use the count as the last order in the group before adding more keys.
   */
  public static int keysInGroup(ConfigDef configDef, String group) {
    // Example: with three keys in group Reporter the count is 3, so the next key gets order 4.
    return (int) configDef.configKeys()
                          .values()
                          .stream()
                          .filter(key -> Objects.equals(key.group, group))
                          .count();
  }

  /**
   * Parse each entry of a list setting as a host with an optional port. When the key is validated
   * with {@link ValidHostAndPort}, its default port is given to entries without a port.
   */
  public static List<HostAndPort> hostAndPorts(AbstractConfig config, String key) {
    // Looked up once per call rather than per entry; null when the key or the definition cannot be
    // found.
    ConfigDef.Validator validator = validatorOf(config, key);
    // Entries are trimmed before parsing, so spaces after the commas in the list never reach
    // HostAndPort.
    return config.getList(key)
                 .stream()
                 .map(String::trim)
                 .map(HostAndPort::fromString)
                 .map(hostAndPort -> validator instanceof ValidHostAndPort
                     ? hostAndPort.withDefaultPort(((ValidHostAndPort) validator).defaultPort())
                     : hostAndPort)
                 .collect(Collectors.toList());
  }

  // AbstractConfig keeps its definition private, so it is read by reflection.
  private static ConfigDef.Validator validatorOf(AbstractConfig config, String key) {
    try {
      Field field = AbstractConfig.class.getDeclaredField("definition");
      field.setAccessible(true);
      ConfigDef.ConfigKey configKey = ((ConfigDef) field.get(config)).configKeys().get(key);
      return configKey != null ? configKey.validator : null;
    } catch (ReflectiveOperationException | RuntimeException e) {
      // Any reflection failure gives null, and hostAndPorts then keeps the entries as parsed, with
      // no default port.
      return null;
    }
  }
}
