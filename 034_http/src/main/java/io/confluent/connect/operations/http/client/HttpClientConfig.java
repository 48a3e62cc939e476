/*
 * Describes the settings HttpClientFactory reads to build an async HTTP client: TLS key and trust
 * store material, the IP and CIDR rules applied during name resolution, and the proxy host and
 * credentials.
 */
package io.confluent.connect.operations.http.client;

import java.util.List;

import org.apache.kafka.common.config.types.Password;

public interface HttpClientConfig {
    public boolean isSslEnabled();
    public boolean disallowLocalIps();
    public boolean disallowPrivateIps();
    public boolean disallowClassEIps();
    public List<String> disallowedCidrRanges();
    public List<String> allowedCidrRanges();
    public String keystoreType();
    public String keystoreLocation();
    public String truststoreLocation();
    /**
     * The two "Configured" flags decide whether the factory reads the matching store location and
     * passwords at all.
     */
    public boolean isKeystoreConfigured();
    public boolean isTruststoreConfigured();
    public Password keyPassword();
    public Password keystorePassword();
    public Password truststorePassword();
    public String sslProtocol();
    public String proxyHost();
    public int proxyPort();
    public String proxyUser();
    public Password proxyPassword();
}
