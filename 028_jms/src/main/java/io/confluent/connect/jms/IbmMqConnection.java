/*
 * Configures JMS connections for IBM MQ. createConnectionFactory turns the sink config into an
 * MQConnectionFactory carrying host, port, transport type, queue manager, an optional channel and
 * optional TLS settings. createDestination adjusts the destination that the base class builds.
 * sslSocketFactory builds a custom TLS socket factory only when useCustomSslSocketFactory finds a
 * keystore, truststore or secure random implementation configured.
 */
package io.confluent.connect.jms;

import com.ibm.mq.jms.MQConnectionFactory;
import com.ibm.mq.jms.MQDestination;

import io.confluent.connect.utils.Strings;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IbmMqConnection extends JmsConnection {
  private static final Logger log = LoggerFactory.getLogger(IbmMqConnection.class);

  public IbmMqConnection(IbmMqSinkConnectorConfig config) {
    super(config);
  }

  @Override
  protected boolean isOpen() {
    return true;
  }

  @Override
  protected ConnectionFactory createConnectionFactory(JmsConnectorConfig config) {
    // The cast expects an IbmMqSinkConnectorConfig. It sits outside the try, so a different config
    // type throws ClassCastException unwrapped.
    final IbmMqSinkConnectorConfig mqConfig = (IbmMqSinkConnectorConfig)config;
    try {
      TransportType transportType = mqConfig.transportType();

      log.info("Configuring IBM MQ Connection Factory with {} TransportType.", transportType);
      MQConnectionFactory factory = new MQConnectionFactory();
      factory.setHostName(mqConfig.hostname());
      factory.setPort(mqConfig.port());
      factory.setTransportType(transportType.mqValue());
      factory.setQueueManager(mqConfig.queueManager());

      // The channel is set only for CLIENT transport, so a configured channel is ignored for
      // BINDINGS and both direct types.
      if (transportType == TransportType.CLIENT) {
        factory.setChannel(mqConfig.channel());
      }

      String cipherSuite = mqConfig.sslCipherSuite();

      // With no cipher suite (the default is empty), the FIPS flag and peer name are never applied,
      // even if configured.
      if (Strings.isNotBlank(cipherSuite)) {
        factory.setSSLCipherSuite(mqConfig.sslCipherSuite());
        factory.setSSLFipsRequired(mqConfig.isSslFipsRequired());

        String sslPeer = mqConfig.sslPeerName();

        if (Strings.isNotBlank(sslPeer)) {
          factory.setSSLPeerName(sslPeer);
        }
      }

      // This check is independent of the cipher-suite block above. For example, a truststore with
      // no cipher suite still installs a custom socket factory.
      if (useCustomSslSocketFactory(mqConfig)) {
        factory.setSSLSocketFactory(sslSocketFactory(mqConfig));
      }

      log.info("Created IBM MQ connection factory.");
      return factory;
    } catch (Throwable e) {
      throw new ConnectException("Exception while creating IBM MQ connection factory.", e);
    }
  }

  @Override
  protected Destination createDestination(Session session, JmsConnectorConfig config) {
    // The base class creates the destination first, and this method only post-processes it.
    Destination destination = super.createDestination(session, config);
    IbmMqSinkConnectorConfig mqConfig = (IbmMqSinkConnectorConfig) config;
    // The destination changes only when suppression is configured. The cast requires the
    // base-created destination to be an MQDestination, and a JMSException from setting the body
    // style is rethrown as a ConnectException.
    if (mqConfig.shouldSuppressRFH2Header()) {
      try {
        ((MQDestination)destination).setMessageBodyStyle(1);
      } catch (JMSException ex) {
        throw new ConnectException("Exception thrown while suppressing RFH2 header at the destination object.", ex);
      }
    }
    return destination;
  }

  /**
   * Builds an SSLContext from optional key material, optional trust material and an optional
   * SecureRandom, leaving each null when its setting is null. SSLContext.init falls back to the
   * JSSE defaults for each null argument.
   */
  private SSLSocketFactory sslSocketFactory(IbmMqSinkConnectorConfig config) throws Exception {
    final KeyStore keyStore;
    KeyManager[] keyManagers = null;

    String sslKeyStoreLocation = config.tlsKeystoreLocation();
    if (null != sslKeyStoreLocation) {
      keyStore = KeyStore.getInstance(config.tlsKeystoreType());

      try (FileInputStream inputStream = new FileInputStream(config.tlsKeystoreLocation())) {
        keyStore.load(inputStream, config.tlsKeystorePassword().value().toCharArray());
      }
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(config.tlsKeyManagerAlgorithm());
      Password sslKeyPassword = config.tlsKeyPassword();
      // Without a separate key password, the keystore password also unlocks the private keys. For
      // example, a store that uses one password for the store and its keys needs only the keystore
      // password set.
      if (sslKeyPassword == null) {
        sslKeyPassword = config.tlsKeystorePassword();
      }
      keyManagerFactory.init(keyStore, sslKeyPassword.value().toCharArray());
      keyManagers = keyManagerFactory.getKeyManagers();

      log.info("Keystore is configured to enable secure TLS communication to Ibmmq.");
    }

    final KeyStore trustStore;
    TrustManager[] trustManagers = null;
    String sslTrustStoreLocation = config.tlsTruststoreLocation();
    if (null != sslTrustStoreLocation) {
      trustStore = KeyStore.getInstance(config.tlsTruststoreType());
      try (FileInputStream inputStream = new FileInputStream(config.tlsTruststoreLocation())) {
        trustStore.load(inputStream, config.tlsTruststorePassword().value().toCharArray());
      }
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(config.tlsTrustManagerAlgorithm());
      // The truststore password is used only to load the store, and trust managers need no key
      // password.
      trustManagerFactory.init(trustStore);
      trustManagers = trustManagerFactory.getTrustManagers();
      log.info("Truststore is configured to enable secure TLS communication to Ibmmq.");
    }

    SecureRandom secureRandom = null;
    String secureRandomImplementation = config.tlsSecureRandomImplementation();
    if (null != secureRandomImplementation) {
      secureRandom = SecureRandom.getInstance(secureRandomImplementation);
    }

    // An unsupported protocol name makes getInstance throw NoSuchAlgorithmException, which reaches
    // the caller as a ConnectException through createConnectionFactory's catch.
    SSLContext context = SSLContext.getInstance(config.tlsProtocol());
    context.init(keyManagers, trustManagers, secureRandom);
    return context.getSocketFactory();
  }

  /**
   * Checks the keystore, truststore and secure random settings in that order and returns true on
   * the first non-blank one. When all three are blank or null it returns false, and no socket
   * factory is set on the MQ factory.
   */
  boolean useCustomSslSocketFactory(IbmMqSinkConnectorConfig config) {
    if (Strings.isNotBlank(config.tlsKeystoreLocation())) {
      return true;
    }
    if (Strings.isNotBlank(config.tlsTruststoreLocation())) {
      return true;
    }
    if (Strings.isNotBlank(config.tlsSecureRandomImplementation())) {
      return true;
    }
    return false;
  }
}
