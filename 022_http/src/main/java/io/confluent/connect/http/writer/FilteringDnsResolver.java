package io.confluent.connect.http.writer;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.conn.DnsResolver;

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

  @Override
  public InetAddress[] resolve(String host) throws UnknownHostException {
    InetAddress[] allByName = innerResolver.resolve(host);
    if (allByName.length > 0) {
      // Addresses matching the predicate are dropped, so the predicate names what to reject, not
      // what to keep.
      InetAddress[] filtered = Stream.of(allByName)
          .filter(address -> !predicate.test(address))
          .toArray(InetAddress[]::new);

      // When every address is rejected, an UnknownHostException makes the host look unresolvable,
      // so no connection is attempted.
      if (filtered.length == 0) {
        // For a literal IP the host already is the address, so only hostnames list what they
        // resolved to.
        String msg = InetAddresses.isInetAddress(host) ?
            String.format("%s addresses are not supported: '%s'", description, host) :
            String.format("%s addresses are not supported: '%s' resolved to %s", description, host,
                Stream.of(allByName).map(InetAddress::getHostAddress).collect(Collectors.toList()));
        throw new UnknownHostException(msg);
      }
      return filtered;
    }
    // An empty result from the inner resolver passes through unfiltered.
    return allByName;
  }
}
