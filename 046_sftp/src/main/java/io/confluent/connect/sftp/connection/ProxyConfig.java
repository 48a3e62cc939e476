/*
 * Parses a proxy URL into host and port at construction and keeps them with the proxy credentials
 * as immutable values; a malformed URL fails with a ConnectException.
 */
package io.confluent.connect.sftp.connection;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.kafka.connect.errors.ConnectException;

public class ProxyConfig {

  private final String proxyHost;
  private final int proxyPort;
  private final String proxyUsername;
  private final String proxyPassword;

  public ProxyConfig(String proxyUsername, String proxyPassword, String proxyUrl) {
    this.proxyUsername = proxyUsername;
    this.proxyPassword = proxyPassword;
    URL url;
    try {
      url = new URL(proxyUrl);
    } catch (MalformedURLException e) {
      throw new ConnectException("Malformed proxy url", e);
    }
    proxyHost = url.getHost();
    proxyPort = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
  }

  public String proxyHost() {
    return proxyHost;
  }

  public int proxyPort() {
    return proxyPort;
  }

  public String proxyUsername() {
    return proxyUsername;
  }

  public String proxyPassword() {
    return proxyPassword;
  }
}
