/*
 * Wraps an Apache HttpClient DNS resolver and drops each resolved address that the predicate
 * rejects, throwing a ConnectException when none remain. The flag-based constructor builds that
 * predicate from local, private and class E flags plus two parsed CIDR lists. It also builds the
 * description that error messages start with. CIDR strings are parsed at construction, so a
 * malformed range fails there and not during resolution.
 */
package io.confluent.connect.utils.network;

import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.kafka.connect.errors.ConnectException;

public class FilteringDnsResolver implements DnsResolver {

  private final DnsResolver innerResolver;
  private final Predicate<InetAddress> predicate;
  private final String description;

  public FilteringDnsResolver(final DnsResolver innerResolver,
      final Predicate<InetAddress> predicate, String description) {
    this.innerResolver = innerResolver;
    this.predicate = predicate;
    this.description = description;
  }

  /**
   * Resolves with the system resolver and rejects the address kinds whose flag is set, plus the
   * addresses in {@code disallowCidrRanges}. An address in {@code allowCidrRanges} is never
   * rejected. Null lists count as empty.
   */
  public FilteringDnsResolver(boolean disallowLocalIps, boolean disallowPrivateIps,
      boolean disallowClassEIps, List<String> disallowCidrRanges, List<String> allowCidrRanges) {
    this(SystemDefaultDnsResolver.INSTANCE,
        rejecting(disallowLocalIps, disallowPrivateIps, disallowClassEIps,
            cidrs(disallowCidrRanges), cidrs(allowCidrRanges)),
        description(disallowLocalIps, disallowPrivateIps, disallowClassEIps));
  }

  private static Predicate<InetAddress> rejecting(boolean local, boolean priv, boolean classE,
      List<Cidr> disallowed, List<Cidr> allowed) {
    // The predicate returns true to reject. The allow list is checked first, so a match there
    // overrides every flag and every disallowed range.
    return address -> {
      if (allowed.stream().anyMatch(c -> c.contains(address))) {
        return false;
      }
      byte[] b = address.getAddress();
      return (local && (address.isLoopbackAddress() || address.isAnyLocalAddress()
              || address.isLinkLocalAddress()))
          // site-local is 10/8, 172.16/12, 192.168/16 and fec0::/10; fc00::/7 is IPv6 unique local
          || (priv && (address.isSiteLocalAddress()
              || (address instanceof Inet6Address && (b[0] & 0xfe) == 0xfc)))
          || (classE && address instanceof Inet4Address && (b[0] & 0xf0) == 0xf0)
          || disallowed.stream().anyMatch(c -> c.contains(address));
    };
  }

  private static String description(boolean local, boolean priv, boolean classE) {
    List<String> kinds = new ArrayList<>();
    if (local) {
      kinds.add("Local");
    }
    if (priv) {
      kinds.add("Private");
    }
    if (classE) {
      kinds.add("Class E");
    }
    // This is added even when no disallowed ranges were given, so private-only yields "Private or
    // Disallowed CIDR range".
    kinds.add("Disallowed CIDR range");
    return String.join(" or ", kinds);
  }

  private static List<Cidr> cidrs(List<String> ranges) {
    if (ranges == null) {
      return Collections.emptyList();
    }
    // Entries are trimmed and blank ones are skipped, so an entry like " " never reaches
    // Cidr.parse.
    return ranges.stream()
        .map(String::trim)
        .filter(r -> !r.isEmpty())
        .map(Cidr::parse)
        .collect(Collectors.toList());
  }

  /** An address block such as 10.0.0.0/8 or fc00::/7; a bare address is a block of one. */
  private static final class Cidr {
    private final byte[] network;
    private final int prefix;

    private Cidr(byte[] network, int prefix) {
      this.network = network;
      this.prefix = prefix;
    }

    static Cidr parse(String range) {
      int slash = range.indexOf('/');
      try {
        byte[] network = InetAddresses.forString(
            slash < 0 ? range : range.substring(0, slash)).getAddress();
        // A bare address gets the full width: 32 bits for IPv4, 128 for IPv6.
        int prefix = slash < 0
            ? network.length * 8 : Integer.parseInt(range.substring(slash + 1).trim());
        if (prefix < 0 || prefix > network.length * 8) {
          throw new IllegalArgumentException("prefix out of range");
        }
        return new Cidr(network, prefix);
      } catch (IllegalArgumentException e) {
        throw new ConnectException("Invalid CIDR range: '" + range + "'", e);
      }
    }

    boolean contains(InetAddress address) {
      byte[] b = address.getAddress();
      // A block only matches addresses of the same length, so an IPv4 block never matches a
      // 16-byte IPv6 address.
      if (b.length != network.length) {
        return false;
      }
      for (int bit = 0; bit < prefix; bit++) {
        int mask = 0x80 >>> (bit % 8);
        if ((b[bit / 8] & mask) != (network[bit / 8] & mask)) {
          return false;
        }
      }
      return true;
    }
  }

  @Override
  public InetAddress[] resolve(String host) throws UnknownHostException {
    InetAddress[] allByName = innerResolver.resolve(host);
    // An empty result from the inner resolver is returned as is, without an exception.
    if (allByName.length > 0) {
      InetAddress[] filtered = Stream.of(allByName)
          .filter(address -> !predicate.test(address))
          .toArray(InetAddress[]::new);

      // When every address is rejected, a ConnectException names the rejected addresses, so no
      // connection is attempted and validators can tell it from an unresolvable host.
      if (filtered.length == 0) {
        // For a literal IP host, the message omits the resolved list because it would only repeat
        // the host.
        String msg = InetAddresses.isInetAddress(host) ?
            String.format("%s addresses are not supported: '%s'", description, host) :
            String.format("%s addresses are not supported: '%s' resolved to %s", description, host,
                Stream.of(allByName).map(InetAddress::getHostAddress).collect(Collectors.toList()));
        throw new ConnectException(msg);
      }
      return filtered;
    }
    return allByName;
  }
}
