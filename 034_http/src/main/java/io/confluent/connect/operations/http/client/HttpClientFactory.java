/*
 * Builds an Apache async HTTP client from an HttpClientConfig. createClient starts from a fresh
 * builder, installs a pooled non-blocking connection manager, then applies proxy settings, then
 * builds. The connection manager sends plain "http" without TLS and sends "https" through a
 * session strategy. That strategy is built from the configured key and trust stores, or from the
 * platform default context when SSL is off. Host names are resolved through a FilteringDnsResolver
 * that receives the configured IP and CIDR rules. The config object is held for the factory's
 * lifetime and queried again each time a client is built.
 */
package io.confluent.connect.operations.http.client;

import io.confluent.connect.utils.network.FilteringDnsResolver;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the HTTP clients used to connect to remote services.
 */
public class HttpClientFactory {

    private static final Logger log = LoggerFactory.getLogger(HttpClientFactory.class);

    /**
     * Queried on every build; the factory keeps no state derived from it.
     */
    private final HttpClientConfig configs;

    public HttpClientFactory(HttpClientConfig httpClientConfigs) {
        this.configs = httpClientConfigs;
    }

    /**
     * Create the client.
     *
     * @return the client instance; never null
     */
    public CloseableHttpAsyncClient createClient() {
        // A new builder per call means each returned client gets its own connection pool and I/O
        // reactor.
        HttpAsyncClientBuilder builder = HttpAsyncClients.custom();
        configureConnectionManager(builder);
        configureProxy(builder);
        return builder.build();
    }

    /**
     * Reactor creation failure is wrapped as IllegalStateException, so createClient declares no
     * checked exceptions.
     */
    protected void configureConnectionManager(HttpAsyncClientBuilder builder) {
        try {
            // Only "http" and "https" are registered, so no other scheme has a session strategy.
            // The null connection factory leaves that choice to the library default. Name
            // resolution goes through FilteringDnsResolver, which gets the three disallow flags
            // and both CIDR lists.
            builder.setConnectionManager(new PoolingNHttpClientConnectionManager(
                    new DefaultConnectingIOReactor(IOReactorConfig.DEFAULT, Executors.defaultThreadFactory()),
                    null,
                    RegistryBuilder.<SchemeIOSessionStrategy>create()
                            .register("http", NoopIOSessionStrategy.INSTANCE)
                            .register("https", createSslSessionStrategy())
                            .build(),
                    new FilteringDnsResolver(
                            configs.disallowLocalIps(),
                            configs.disallowPrivateIps(),
                            configs.disallowClassEIps(),
                            configs.disallowedCidrRanges(),
                            configs.allowedCidrRanges())
            ));
        } catch (IOReactorException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs while the scheme registry is built, so every client gets an https strategy even if it
     * only ever uses http.
     */
    protected SSLIOSessionStrategy createSslSessionStrategy() {
        if (configs.isSslEnabled()) {
            log.info("Configuring SSL for this connection");
            try {
                SSLContextBuilder sslContextBuilder = SSLContexts.custom();
                // The keystore type is set before loadKeyMaterial so the file is opened in that
                // format. Both the keystore and key passwords must be non-null here, because their
                // values are read without a check.
                if (configs.isKeystoreConfigured()) {
                    sslContextBuilder
                            .setKeyStoreType(configs.keystoreType())
                            .loadKeyMaterial(
                                    new File(configs.keystoreLocation()),
                                    configs.keystorePassword().value().toCharArray(),
                                    configs.keyPassword().value().toCharArray()
                            );
                }
                // Trust material is added only when configured; without it the builder keeps its
                // default trust settings.
                if (configs.isTruststoreConfigured()) {
                    sslContextBuilder.loadTrustMaterial(new File(configs.truststoreLocation()),
                            configs.truststorePassword().value().toCharArray());
                }

                SSLContext context = sslContextBuilder.build();
                // Enables exactly the one configured protocol. The null cipher-suite list leaves
                // suites to the default, and host names are checked by the library's default
                // verifier.
                return new SSLIOSessionStrategy(
                        context,
                        new String[]{configs.sslProtocol()},
                        null,
                        SSLIOSessionStrategy.getDefaultHostnameVerifier()
                );
            } catch (IOException e) {
                // Each checked failure is logged and rethrown as ConnectException, so callers see
                // one unchecked type that carries the cause.
                log.error("IOException configuring SSL", e);
                throw new ConnectException("IOException configuring SSL", e);
            } catch (CertificateException e) {
                log.error("Certificate Exception configuring SSL", e);
                throw new ConnectException("Certificate Exception configuring SSL", e);
            } catch (NoSuchAlgorithmException e) {
                log.error("NoSuchAlgorithm Exception configuring SSL", e);
                throw new ConnectException("NoSuchAlgorithm Exception configuring SSL", e);
            } catch (UnrecoverableKeyException e) {
                log.error("Unrecoverable Key Exception configuring SSL", e);
                throw new ConnectException("Unrecoverable Key Exception configuring SSL", e);
            } catch (KeyStoreException e) {
                log.error("KeyStore Exception configuring SSL", e);
                throw new ConnectException("KeyStore Exception configuring SSL", e);
            } catch (KeyManagementException e) {
                log.error("KeyManagement Exception configuring SSL", e);
                throw new ConnectException("KeyManagement Exception configuring SSL", e);
            }
        }

        // With SSL disabled, https still works, using the JVM default SSL context and default
        // hostname verification with no custom stores.
        return new SSLIOSessionStrategy(SSLContexts.createDefault(),
                SSLConnectionSocketFactory.getDefaultHostnameVerifier());
    }

    /**
     * Does nothing unless a proxy host is set. Credentials are scoped to the proxy host and port.
     */
    protected void configureProxy(HttpAsyncClientBuilder builder) {
        if (configs.proxyHost() != null) {
            log.info("Establishing proxy credentials for this connection");
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // The password value is read unconditionally, so proxyPassword must be non-null
            // whenever proxyHost is set.
            credsProvider.setCredentials(
                    new AuthScope(
                            configs.proxyHost(),
                            configs.proxyPort()
                    ),
                    new UsernamePasswordCredentials(
                            configs.proxyUser(),
                            configs.proxyPassword().value()
                    )
            );
            // The route is set only for a non-empty host and a non-zero port. For example, host ""
            // or port 0 still registers credentials but sets no proxy.
            if (!configs.proxyHost().isEmpty() && configs.proxyPort() != 0) {
                builder.setProxy(new HttpHost(configs.proxyHost(), configs.proxyPort()));
            }
            builder.setDefaultCredentialsProvider(credsProvider).build();
        }
    }

}
