/*
 * Owns one FTPS client connection built from the connector config. It creates the client lazily
 * and recreates it whenever it is found disconnected. The SSL context is built once in the
 * constructor from the optional trust store and key store, and every new client reuses it. On each
 * reconnect the client is set to implicit or explicit mode and optionally given the server time
 * zone and a hostname verifier. It is then connected, switched to a protected data channel and
 * passive mode, logged in and put in binary mode, and any setup failure surfaces as a
 * ConnectException.
 */
package io.confluent.connect.ftps.connection;

import io.confluent.connect.ftps.FtpsSourceConnectorConfig;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpsConnection {

  private static final Logger log =
      LoggerFactory.getLogger(FtpsConnection.class);
  private static final String SSL_CONFIG_PREFIX = "ftps.";
  private final AbstractConfig config;
  /**
   * Null until the first getFtpsClient call, and replaced with a fresh instance on every
   * reconnect.
   */
  private FTPSClient client = null;
  /**
   * Built once by createSslContext and shared by every client instance that init creates.
   */
  private SSLContext context;

  public FtpsConnection(AbstractConfig config) {
    this.config = config;
    // Building the context here makes an unreadable keystore or truststore fail when the
    // connection object is constructed rather than on first use.
    createSslContext();
  }

  /**
   * Gets the ftpClient, reconnecting if it is not connected.
   * @return The ftp client.
   */
  public synchronized FTPSClient getFtpsClient(boolean withTimeZone) {
    log.trace("Returning FTPS client.");
    // A null client means it was never connected, and isConnected false covers a dropped socket or
    // an earlier close. In both cases a whole new client is built rather than the old one being
    // reused. The method is synchronized so two callers cannot both see a disconnected client and
    // each build one.
    if (client == null || !client.isConnected()) {
      log.trace("Client is disconnected, Reconnecting.");
      init(withTimeZone);
    }
    return client;
  }

  public void close() {
    try {
      if (client != null && client.isConnected()) {
        // Logout is sent before the socket is dropped. An IOException from either call is logged
        // and swallowed, so close never throws it.
        client.logout();
        client.disconnect();
      }
    } catch (IOException e) {
      log.warn("Error when trying to close the connection to server", e);
    }
  }

  private void loginToServer() {
    try {
      String username = config.getString("ftps.username");
      String password = config.getPassword("ftps.password").value();
      // login returns false when the server rejects the credentials rather than throwing, so that
      // case is turned into a ConnectException here.
      if (!client.login(username, password)) {
        log.error("Log in failed due to invalid credentials");
        throw new ConnectException("Log in failed due to invalid credentials");
      }
      log.trace("Log in successful");
      // Files move byte for byte: in FTP's default ASCII type the server rewrites line ends,
      // which breaks Avro, Parquet and gzip files.
      client.setFileType(FTP.BINARY_FILE_TYPE);
    } catch (IOException e) {
      log.error("Error when trying to login to the FTPS server", e);
      throw new ConnectException("Error when trying to login to the FTPS server", e);
    }
  }

  private void establishConnection() {
    try {
      String host = config.getString("ftps.host");
      int port = config.getInt("ftps.port");
      client.connect(host, port);
      // PROT P asks for a protected data channel. It goes over the control connection, so it must
      // come after connect.
      // PBSZ 0 must precede PROT.
      client.execPBSZ(0);
      client.execPROT("P");
      // Passive mode makes the client open each data connection to a port the server announces,
      // instead of the server connecting back to the client.
      client.enterLocalPassiveMode();
    } catch (IOException e) {
      log.error("Error when trying to establish connection to the FTPS server", e);
      throw new ConnectException("Error when trying to establish connection to the FTPS server", e);
    }
  }

  private void init(boolean withTimeZone) {
    // Implicit mode passes true so TLS starts as soon as the socket opens. Any other mode value
    // uses explicit TLS, negotiated over a plain control connection.
    if (config
        .getString("ftps.security.mode")
        .equals(FtpsSourceConnectorConfig.SecurityMode.IMPLICIT.toString())) {
      client = new FTPSClient(true, context);
    } else {
      client = new FTPSClient(context);
    }
    // The server time zone lets the client read listing timestamps in the server's zone. Without
    // it, the client's defaults apply.
    if (withTimeZone) {
      FTPClientConfig conf = new FTPClientConfig();
      conf.setServerTimeZoneId(config.getString("ftps.server.timezone"));
      client.configure(conf);
    }

    // An empty endpoint identification algorithm disables hostname verification
    HostnameVerifier hostnameVerifier = config.getString(
      "ftps.ssl.endpoint.identification.algorithm").isEmpty()
        ? NoopHostnameVerifier.INSTANCE
        : SSLConnectionSocketFactory.getDefaultHostnameVerifier();
    client.setHostnameVerifier(hostnameVerifier);
    // If connect or login fails, the half-open client is disconnected before the exception is
    // rethrown, so the next getFtpsClient call sees it disconnected and starts over.
    try {
      establishConnection();
      loginToServer();
    } catch (ConnectException e) {
      try {
        client.disconnect();
      } catch (IOException ioe) {
        log.warn("Error when trying to close the connection to server", ioe);
      }
      throw e;
    }
  }

  private void createSslContext() {
    try {
      // The keystore type is set before the loads below. Every checked failure is wrapped in a
      // ConnectException, so construction stops.
      // The key store is loaded only when one is set: a client certificate is needed only when
      // the server asks for one. Without a trust store, the JVM's default trust applies.
      SSLContextBuilder builder = SSLContexts
          .custom()
          .setKeyStoreType(config.getString("ftps.ssl.keystore.type"));
      if (config.getString("ftps.ssl.truststore.location") != null) {
        builder.loadTrustMaterial(
              new File(
                  config.getString("ftps.ssl.truststore.location")),
              config.getPassword("ftps.ssl.truststore.password")
                  .value()
                  .toCharArray());
      }
      if (config.getString("ftps.ssl.keystore.location") != null) {
        builder.loadKeyMaterial(
              new File(
                  config.getString("ftps.ssl.keystore.location")),
              config.getPassword("ftps.ssl.keystore.password")
                  .value()
                  .toCharArray(),
              config.getPassword("ftps.ssl.key.password")
                  .value()
                  .toCharArray());
      }
      context = builder.build();
    } catch (IOException e) {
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

}
