/*
 * Builds the IBM MQ JMS connection factory for the source task from the connector config, caches
 * it, and decides which failures are retriable. The overridden connectionFactory() creates the
 * factory on first use through createConnectionFactory and hands back the same instance
 * afterwards. When a cipher suite is configured, createConnectionFactory may install an SSL socket
 * factory that sslSocketFactory builds from the keystore, truststore and secure-random settings.
 * isRetriable walks an exception's cause chain through mqExceptionReason and matches the MQ reason
 * code it finds against a fixed set.
 */
package io.confluent.connect.ibm.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.jms.MQConnectionFactory;

import io.confluent.connect.jms.core.source.BaseJmsAsyncSourceTask;
import io.confluent.connect.utils.Strings;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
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

/**
 * A {@link SourceTask} that uses a set of JMS APIs to read messages from IbmMQ and convert
 * them to Kafka {@link SourceRecord}s.
 */
public class IbmMQSourceTask
    extends BaseJmsAsyncSourceTask<IbmMQSourceConnectorConfig> {

  private static final Logger log = LoggerFactory.getLogger(IbmMQSourceTask.class);
  /**
   * Cached factory shared by all callers; null until the first connectionFactory() call succeeds.
   */
  protected volatile MQConnectionFactory factory;

  /**
   * Synchronized so that concurrent first callers build only one factory. If creation throws, the
   * field stays null and the next call tries again.
   */
  @Override
  protected synchronized ConnectionFactory connectionFactory() {
    if (factory != null) {
      return factory;
    }
    factory = createConnectionFactory(config);
    return factory;
  }

  /**
   * Any Throwable, Errors included, is rethrown as a ConnectException with the original as its
   * cause, so callers see a single exception type.
   */
  public MQConnectionFactory createConnectionFactory(IbmMQSourceConnectorConfig config) {
    try {
      log.info("Attempting to create IBM MQ connection factory with configuration.");
      MQConnectionFactory factory = new MQConnectionFactory();

      TransportType transportType = config.transportType();

      factory.setHostName(config.hostname());
      factory.setPort(config.port());
      factory.setTransportType(transportType.mqValue());
      factory.setQueueManager(config.queueManager());
      factory.setMsgBatchSize(config.batchSize());
      // A channel is set only for the CLIENT transport; other transport types leave it unset.
      if (transportType == TransportType.CLIENT) {
        factory.setChannel(config.channel());
      }

      // TLS settings are applied only when a cipher suite is configured. Without a custom socket
      // factory, the MQ client's default socket factory is used.
      String cipherSuite = config.sslCipherSuite();
      if (cipherSuite != null) {
        factory.setSSLCipherSuite(config.sslCipherSuite());
        factory.setSSLFipsRequired(config.sslFipsRequired());

        String sslPeer = config.sslPeerName();
        if (sslPeer != null) {
          factory.setSSLPeerName(sslPeer);
        }

        if (useCustomSslSocketFactory()) {
          factory.setSSLSocketFactory(sslSocketFactory());
        }
      }

      log.info("Created IBM MQ connection factory with configuration.");
      return factory;
    } catch (Throwable e) {
      throw new ConnectException("Exception while creating IBM MQ connection factory.", e);
    }
  }

  /**
   * Builds an SSLContext for the configured protocol. A key manager, trust manager or SecureRandom
   * that stays null makes SSLContext.init use the JSSE default for that part. A configured store
   * location without its password fails with IllegalArgumentException.
   */
  private SSLSocketFactory sslSocketFactory() throws Exception {
    KeyManager[] keyManagers = null;
    if (config.tlsKeystoreLocation() != null) {
      if (config.tlsKeystorePassword() == null) {
        throw new IllegalArgumentException("SSL keystore requires password");
      }
      KeyStore ks = KeyStore.getInstance(config.tlsKeystoreType());
      ks.load(new FileInputStream(config.tlsKeystoreLocation()),
          config.tlsKeystorePassword().value().toCharArray());
      KeyManagerFactory keyManagerFactory =
          KeyManagerFactory.getInstance(config.tlsKeyManagerAlgorithm());
      // With no separate key password, the keystore password is also used to unlock the private
      // keys.
      Password keyPassword = config.tlsKeyPassword();
      if (keyPassword == null) {
        keyPassword = config.tlsKeystorePassword();
      }
      keyManagerFactory.init(ks, keyPassword.value().toCharArray());
      keyManagers = keyManagerFactory.getKeyManagers();
      log.debug("Keystore is configured to enable secure TLS communication to Ibmmq.");
    }

    TrustManager[] trustManagers = null;
    if (config.tlsTruststoreLocation() != null) {
      if (config.tlsTruststorePassword() == null) {
        throw new IllegalArgumentException("SSL truststore requires password");
      }
      KeyStore keyStore  = KeyStore.getInstance(config.tlsTruststoreType());
      keyStore.load(new FileInputStream(config.tlsTruststoreLocation()),
          config.tlsTruststorePassword().value().toCharArray());
      TrustManagerFactory trustManagerFactory =
          TrustManagerFactory.getInstance(config.tlsTrustManagerAlgorithm());
      trustManagerFactory.init(keyStore);
      trustManagers = trustManagerFactory.getTrustManagers();
      log.debug("Truststore is configured to enable secure TLS communication to Ibmmq.");
    }

    SecureRandom secureRandom = null;
    if (config.tlsSecureRandomImplementation() != null) {
      secureRandom = SecureRandom.getInstance(config.tlsSecureRandomImplementation());
    }

    SSLContext sslContext = SSLContext.getInstance(config.tlsProtocol());
    sslContext.init(keyManagers, trustManagers, secureRandom);
    return sslContext.getSocketFactory();
  }

  /**
   * True as soon as any of the three TLS store or random settings is non-blank, which means a
   * custom socket factory is needed.
   */
  private boolean useCustomSslSocketFactory() {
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

  /**
   * Returns the reason code of the first MQException in the cause chain, or -1 if there is none.
   * For example, a ConnectException wrapping a JMSException that wraps an MQException yields the
   * MQException's reason. JMSExceptions passed on the way are only traced.
   */
  private int mqExceptionReason(Throwable t) {
    while (t != null) {
      if (t instanceof MQException) {
        MQException mqe = (MQException) t;
        return mqe.getReason();
      }
      if (t instanceof JMSException) {
        JMSException jmse = (JMSException) t;
        log.trace("JMS exception: ", jmse);
      }
      t = t.getCause();
    }
    return -1;
  }

  /**
   * Only the listed reason codes count as retriable. A chain without an MQException gives -1 and
   * is therefore not retriable.
   */
  @Override
  protected boolean isRetriable(Throwable t) {
    // MQ reason codes that are treated as retriable
    switch (mqExceptionReason(t)) {
      case 2003:
      case 2009:
      case 2016:
      case 2035:
      case 2059:
      case 2161:
      case 2162:
      case 2195:
      case 2202:
      case 2397:
      case 2537:
      case 2538:
        return true;
      default:
        return false;
    }
  }

  /**
   * Parses the raw task settings into the typed config that createConnectionFactory and
   * sslSocketFactory read.
   */
  @Override
  protected IbmMQSourceConnectorConfig config(Map<String, String> settings) {
    return new IbmMQSourceConnectorConfig(settings);
  }

  @Override
  public String version() {
    return Version.getVersion();
  }
}
