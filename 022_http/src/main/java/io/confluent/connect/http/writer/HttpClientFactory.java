/*
 * Builds an Apache HttpClient from the sink configuration. createClient sets proxy credentials on
 * the builder, then attaches a pooling connection manager and a default request config. The
 * connection manager's socket registry serves "http" with a plain factory and "https" with a
 * factory built from the configured trust and key stores, protocol and hostname verifier, or from
 * the platform defaults when SSL is off. Checked SSL setup exceptions are rethrown as
 * ConnectException. The factory keeps no state beyond the config, which it reads again on every
 * call.
 */
package io.confluent.connect.http.writer;

import io.confluent.connect.http.config.HttpSinkConfig;
import io.confluent.connect.utils.network.FilteringDnsResolver;
import io.confluent.license.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientFactory {

  private static final Logger log = LoggerFactory.getLogger(HttpClientFactory.class);

  private final HttpSinkConfig config;

  public HttpClientFactory(HttpSinkConfig config) {
    this.config = config;
  }

  /**
   * Each call builds a separate client with its own connection pool; the factory keeps no
   * reference to it, so closing it is up to the caller.
   */
  public CloseableHttpClient createClient() {
    HttpClientBuilder builder = HttpClients.custom();
    // Proxy credentials go on the builder before build() so the default credentials provider is
    // part of the built client.
    configureProxyAuth(builder);
    return builder.setConnectionManager(createConnectionManager())
        .setDefaultRequestConfig(createRequestConfig())
        .build();
  }

  /**
   * The https socket factory is built here, while the client is being created, so an unreadable
   * keystore or bad SSL setting fails createClient rather than the first request.
   */
  private HttpClientConnectionManager createConnectionManager() {
    // DNS resolution filters out addresses disallowed by the connector configuration
    return new PoolingHttpClientConnectionManager(
        RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", createSslSocketFactory())
            .build(),
        new FilteringDnsResolver(config.disallowLocalIps(), config.disallowPrivateIps(),
               config.disallowClassEIps(), config.disallowCidrRanges(), config.allowCidrRanges())
    );
  }

  /**
   * Connect timeout limits establishing a connection; socket timeout limits waiting for data on an
   * open connection. Both are in milliseconds, as the config getters name them.
   */
  private RequestConfig createRequestConfig() {
    RequestConfig.Builder builder = RequestConfig.custom()
        .setConnectTimeout(config.getConnectTimeoutMs())
        .setSocketTimeout(config.getRequestTimeoutMs());
    configureProxy(builder);
    return builder.build();
  }

  /**
   * Routing through the proxy is set on the default request config, so it applies to every request
   * that does not override it. Proxy credentials are set separately in configureProxyAuth.
   */
  private void configureProxy(RequestConfig.Builder requestConfigBuilder) {
    if (config.isProxyEnabled()) {
      log.info("Establishing proxy host:port {}:{} for Http {}",
          config.getProxyHost(),
          config.getProxyPort(),
          config.getRequestMethod());
      HttpHost proxy = new HttpHost(config.getProxyHost(), config.getProxyPort());
      requestConfigBuilder.setProxy(proxy);
    }
  }

  private SSLConnectionSocketFactory createSslSocketFactory() {
    if (config.sslEnabled()) {
      log.info("Configuring SSL for this connection");
      try {
        Map<String, Object> sslConfigs = config.sslConfigs();
        // The keystore type is set before key material is loaded, so the keystore file is read in
        // that format.
        SSLContextBuilder contextBuilder = SSLContexts.custom()
            .setKeyStoreType(sslConfigs.get("ssl.keystore.type")
                .toString());
        // Trust and key material both accumulate on the same builder and take effect together in
        // build().
        addTrustMaterial(contextBuilder);
        addKeystoreContext(contextBuilder);
        // Only this single protocol is enabled on the socket, for example "TLSv1.2". The null
        // cipher-suite argument leaves the library's default suites.
        String supportedProtocols = sslConfigs.get("ssl.protocol").toString();
        return new SSLConnectionSocketFactory(
            contextBuilder.build(),
            new String[]{supportedProtocols},
            null,
            getHostnameVerifier()
        );
      } catch (IOException e) {
        throw new ConnectException("IOException configuring SSL", e);
      } catch (CertificateException e) {
        throw new ConnectException("Certificate Exception configuring SSL", e);
      } catch (NoSuchAlgorithmException e) {
        throw new ConnectException("NoSuchAlgorithm Exception configuring SSL", e);
      } catch (UnrecoverableKeyException e) {
        throw new ConnectException("Unrecoverable Key Exception configuring SSL", e);
      } catch (KeyStoreException e) {
        throw new ConnectException("KeyStore Exception configuring SSL", e);
      } catch (KeyManagementException e) {
        throw new ConnectException("KeyManagement Exception configuring SSL", e);
      }
    }
    // With SSL off, https URLs still work, using the JVM's default trust and standard hostname
    // verification.
    return new SSLConnectionSocketFactory(SSLContexts.createDefault(),
        SSLConnectionSocketFactory.getDefaultHostnameVerifier());
  }

  private HostnameVerifier getHostnameVerifier() {
    // An empty endpoint identification algorithm disables hostname verification
    return config.sslConfigs()
        .get("ssl.endpoint.identification.algorithm")
        .toString()
        .isEmpty() ? NoopHostnameVerifier.INSTANCE : SSLConnectionSocketFactory.getDefaultHostnameVerifier();
  }

  /**
   * A custom trust store is used only when its location is non-blank and a password is set.
   * Otherwise, passing a null KeyStore makes the context fall back to the JVM's default trusted
   * certificates.
   */
  private void addTrustMaterial(SSLContextBuilder contextBuilder)
      throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
    String location = (String) config.sslConfigs().get(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG);
    // The password comes from the "https."-prefixed key, while the location comes from the SSL
    // config map.
    Password password = config.getPassword("https.ssl.truststore.password");
    if (!StringUtils.isBlank(location) && password != null) {
      contextBuilder.loadTrustMaterial(new File(location),
          password.value().toCharArray()
      );
    } else {
      contextBuilder.loadTrustMaterial((KeyStore) null, null);
    }
  }

  /**
   * A client certificate is loaded only when the location, the keystore password and the key
   * password are all present. If any one is missing, no key material is added and no client
   * certificate is presented.
   */
  private void addKeystoreContext(SSLContextBuilder contextBuilder)
      throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
    Object keystoreLocationConfig =
        config.sslConfigs().get(SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG);
    Password keystorePassword =
        config.getPassword("https.ssl.keystore.password");
    Password keyPassword =
        config.getPassword("https.ssl.key.password");
    if (keystoreLocationConfig != null
        && keystorePassword != null
        && keyPassword != null) {
      contextBuilder.loadKeyMaterial(
          new File(keystoreLocationConfig.toString()),
          keystorePassword.value().toCharArray(),
          keyPassword.value().toCharArray()
      );
    }
  }

  /**
   * Credentials are scoped to the proxy's host and port, so they are offered only for that host.
   * They are registered only when the proxy is enabled and the user is non-blank.
   */
  private void configureProxyAuth(HttpClientBuilder builder) {
    if (config.isProxyEnabled() && !StringUtils.isBlank(config.getProxyUser())) {
      log.info("Establishing proxy credentials for this connection");
      CredentialsProvider credsProvider = new BasicCredentialsProvider();
      credsProvider.setCredentials(
          new AuthScope(config.getProxyHost(), config.getProxyPort()),
          new UsernamePasswordCredentials(config.getProxyUser(),
              config.getProxyPassword().value())
      );
      builder.setDefaultCredentialsProvider(credsProvider);
    }
  }
}
