package io.confluent.connect.utils;

import java.util.Objects;

/**
 * An immutable representation of a host and a port.
 */
public class HostAndPort {

  /**
   * parsePort rejects 0 and negative values, so -1 cannot be confused with a parsed port.
   */
  static final int NO_PORT = -1;

  /**
   * Returns a HostAndPort object with a host name, an IPv4 address or an IPv6 address,
   * and an optional port. IPv6 addresses must be bracketed when a port is given.
   *
   * @param hostAndPort String host name or address with optional port
   *
   * @return new HostAndPort
   * @throws IllegalArgumentException if the brackets or the port are malformed
   */
  public static HostAndPort fromString(String hostAndPort) {
    Objects.requireNonNull(hostAndPort);
    String host;
    String port;
    // "[::1]:8080" gives host "::1" and port 8080. "[::1]" gives no port. "[::1]x" and "[::1]:"
    // are rejected.
    if ( hostAndPort.startsWith("[") ) {
      // this is bracketed IPv6 with optional port, remove brackets and colon
      int closingBracketIndex = hostAndPort.indexOf(']');
      if (closingBracketIndex == -1) {
        throw new IllegalArgumentException("Malformed host and port is missing closing bracket: '"
                                            + hostAndPort + "'");
      }
      // The brackets are stripped here. toString adds them back for any host that contains a
      // colon.
      host = hostAndPort.substring(1, closingBracketIndex);
      if (closingBracketIndex + 1 == hostAndPort.length()) {
        port = null;
      } else if (hostAndPort.charAt(closingBracketIndex + 1) == ':') {
        if (closingBracketIndex + 2 == hostAndPort.length()) {
          throw new IllegalArgumentException("Malformed host and port ends with colon and is missing port: '"
                                              + hostAndPort + "'");
        }
        port = hostAndPort.substring(closingBracketIndex + 2);
      } else {
        throw new IllegalArgumentException("Malformed host and port is missing colon after host brackets: '"
                                            + hostAndPort + "'");
      }
    } else {
      // "example.com:80" gives port 80. "::1" has two colons, so the whole string is the host with
      // no port. "host:" gives an empty port, which means no port.
      int colonIndex = hostAndPort.indexOf(':');
      if ( colonIndex == -1 || hostAndPort.lastIndexOf(':') != colonIndex ) {
        // either there is no colon or there is more than one colon, meaning this is IPv6 without port
        // we do not require IPv6 addresses to be bracketed when there is no port
        host = hostAndPort;
        port = null;
      } else {
        // there's only one colon, meaning this is a host name or IPv4 with port
        host = hostAndPort.substring(0, colonIndex);
        port = hostAndPort.substring(colonIndex + 1);
      }
    }

    return new HostAndPort(host, parsePort(port));
  }

  protected static int parsePort(String portStr) {
    int portNumber = NO_PORT;
    // A null or whitespace-only port string means no port.
    if (!StringsUtil.isNullOrEmpty(portStr)) {
      Integer portValue = StringsUtil.parseInt(portStr);
      if ( portValue == null ) {
        throw new IllegalArgumentException("Invalid port value '" + portStr + "' must be an integer.");
      }
      portNumber = portValue;
      // Valid ports are 1 through 65535. "0" and "70000" are rejected.
      if (portNumber <= 0 || portNumber > 65535) {
        throw new IllegalArgumentException("Invalid port value '" + portStr + "'. Must be between 1 and 65535.");
      }
    }
    return portNumber;
  }

  private final String host;
  private final int port;

  /**
   * The port is not validated here; withDefaultPort passes any int through.
   */
  protected HostAndPort(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * Get the host, which could be a host name, IPv4 or IPv6 address.
   *
   * @return the host.
   */
  public String getHost() {
    return host;
  }

  public boolean hasPort() {
    return port != NO_PORT;
  }

  /**
   * Get the port for this host-and-port pair.
   *
   * @return the port for this instance.
   */
  public int getPort() {
    return port;
  }

  /**
   * Get a response with the existing port or the given port as a replacement.
   *
   * @param defaultPort to be used if this instance does not have a port.
   * @return an int port for this instance.
   */
  public int getPortOrDefault(int defaultPort) {
    return hasPort() ? getPort() : defaultPort;
  }

  /**
   * Check to see if this instance has an IPv6 host and no port.
   *
   * @return true if this instance has no port and the host is an IPv6 address.
   */
  public boolean requiresBracketsForIpv6() {
    return !hasPort() && isHostIpv6();
  }

  /**
   * Check to see if the Host is an IPv6 address.
   *
   * @return true if Host is an IPv6 address.
   */
  public boolean isHostIpv6() {
    // Any colon counts as IPv6. Only bracketed or multi-colon input can produce such a host.
    return host.indexOf(':') != -1;
  }

  /**
   * Provide a HostAndPort with a default port at the current host.
   * If this instance contains a port with the current host the
   * current instance will be returned.
   *
   * @param defaultPort a port to be used as default only if
   *                    this instance does not contain a port
   *
   * @return A new HostAndPort with port or the current instance
   *         if it has a port defined.
   */
  public HostAndPort withDefaultPort(int defaultPort) {
    // defaultPort is not range-checked. Passing NO_PORT yields a copy that still has no port.
    return hasPort() ? this : new HostAndPort(host, defaultPort);
  }

  @Override
  public int hashCode() {
    // Uses the host alone, which stays consistent with equals because equal instances share a
    // host.
    return host.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if ( obj == this ) return true;
    if ( obj instanceof HostAndPort ) {
      HostAndPort that = (HostAndPort) obj;
      return Objects.equals(this.getHost(), that.getHost()) &&
             this.getPort() == that.getPort();
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Brackets are added even without a port, so "::1" prints as "[::1]", and fromString reads
    // that back as the same host.
    if ( this.isHostIpv6() ) {
      sb.append('[').append(this.host).append(']');
    } else {
      sb.append(this.host);
    }
    if (this.hasPort()) sb.append(':').append(this.getPort());
    return sb.toString();
  }
}
