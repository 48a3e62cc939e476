/*
 * Checks a config value that holds one host[:port] string or a list of them, and turns any parse
 * failure into a ConfigException that names the key. The default port plays no part in the check.
 * It is kept for readers of the value through the package-private getter and shown in toString.
 */
package io.confluent.connect.utils.config;

import io.confluent.connect.utils.HostAndPort;

import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

/**
 * Validates a host with an optional port, or a list of them (host names, IPv4 addresses, IPv6
 * addresses in brackets when a port follows). Entries without a port get the default port when
 * read through {@link ConfigUtils#hostAndPorts}.
 */
public class ValidHostAndPort implements ConfigDef.Validator {

  private final int defaultPort;
  /**
   * When true, a null value or an empty list fails. When false, both pass with nothing checked.
   */
  private final boolean required;

  /**
   * @param defaultPort the port of entries that have none
   * @param required    whether at least one host must be given
   */
  public static ValidHostAndPort of(int defaultPort, boolean required) {
    return new ValidHostAndPort(defaultPort, required);
  }

  private ValidHostAndPort(int defaultPort, boolean required) {
    this.defaultPort = defaultPort;
    this.required = required;
  }

  int defaultPort() {
    return defaultPort;
  }

  @Override
  public void ensureValid(String name, Object value) {
    // A List is checked entry by entry, null counts as no entries, and any other value, such as a
    // single String, is checked as one entry.
    List<?> values = value instanceof List ? (List<?>) value
                     : value == null ? Collections.emptyList() : Collections.singletonList(value);
    if (required && values.isEmpty()) {
      throw new ConfigException(name, value, "At least one host is required");
    }
    for (Object entry : values) {
      // A null entry becomes the empty string, so it goes through the same parse and host check as
      // a blank entry instead of failing with NullPointerException here.
      String hostAndPort = entry == null ? "" : entry.toString().trim();
      try {
        if (HostAndPort.fromString(hostAndPort).getHost().isEmpty()) {
          throw new IllegalArgumentException("Host is missing in '" + hostAndPort + "'");
        }
      } catch (IllegalArgumentException e) {
        // The exception carries the whole original value, not only the failing entry, together
        // with the parser's message.
        throw new ConfigException(name, value, e.getMessage());
      }
    }
  }

  @Override
  public String toString() {
    return (required ? "One or more" : "Zero or more") + " host[:port] entries (default port "
        + defaultPort + ")";
  }
}
