/*
 * Validates SFTP connector settings by probing the server in two stages: a plain TCP connect to
 * host and port, then building an SftpConnection from the parsed settings. The second stage runs
 * only if the first succeeds, so an unreachable host is reported against sftp.host and sftp.port
 * rather than also as an auth failure. A ConnectException while building the connection is
 * classified by handleAuthFailure as a proxy problem or a credential problem, and the message is
 * recorded against the matching config keys. The socket and the connection can be passed in
 * through the constructors; otherwise they are created on demand.
 */
package io.confluent.connect.sftp.common;

import com.jcraft.jsch.JSchException;

import io.confluent.connect.sftp.connection.SftpConnection;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpCommonConfigValidation extends ConfigValidation {

  public static final String SFTP_CONNECTION_ERROR =
      "Could not connect to your SFTP server. "
          + "Please ensure that there is an SFTP server running on the specified host and port.";
  public static final String SFTP_AUTH_ERROR =
      "Could not authenticate to your SFTP server. Please check the provided credentials.";

  /**
   * Substring searched for in the JSchException message to tell proxy failures apart from SFTP
   * login failures.
   */
  public static final String JSCH_PROXY_ERROR = "ProxyHTTP";
  public static final String SFTP_PROXY_ERROR =
      "Could not authenticate to your proxy server."
          + " Please check the provided credentials";

  protected SftpCommonConfig sftpCommonConfig;
  protected SftpConnection sftpConnection;

  /**
   * Used only as the TCP connect timeout in checkConnectivity; building the connection uses
   * sessionValidationTimeout instead.
   */
  public static final int CONNECTION_TIMEOUT_MS = 5_000;
  private static final Logger log = LoggerFactory.getLogger(SftpCommonConfigValidation.class);

  /**
   * Null unless passed in; checkConnectivity creates one when needed and closes it after a
   * successful connect.
   */
  private Socket socket;

  public SftpCommonConfigValidation(
      ConfigDef configDef,
      Map<String, String> connectorConfigs,
      ConfigValidator... validators) {
    super(configDef, connectorConfigs, validators);
    // Parses the same map into the common config so the probes read typed host, port and
    // credentials; a malformed value makes this constructor throw.
    this.sftpCommonConfig = new SftpCommonConfig(connectorConfigs);
  }

  public SftpCommonConfigValidation(
      ConfigDef configDef,
      Map<String, String> connectorConfigs,
      Socket socket
  ) {
    super(configDef, connectorConfigs);
    this.sftpCommonConfig = new SftpCommonConfig(connectorConfigs);
    this.socket = socket;
  }

  public SftpCommonConfigValidation(
      ConfigDef configDef,
      Map<String, String> connectorConfigs,
      Socket socket,
      SftpConnection sftpConnection
  ) {
    super(configDef, connectorConfigs);
    this.sftpCommonConfig = new SftpCommonConfig(connectorConfigs);
    this.socket = socket;
    this.sftpConnection = sftpConnection;
  }

  @Override
  protected void performValidation() {
    // first need to verify the server is running
    if (!checkConnectivity()) {
      return;
    }

    // now that we know the server is up, try establishing a connection
    checkAuth();
  }

  protected boolean checkConnectivity() {

    if (socket == null) {
      socket = new Socket();
    }

    try {
      // Blocks for at most CONNECTION_TIMEOUT_MS; an unresolvable host, a refused connection or a
      // timeout throws IOException, which is handled below.
      socket.connect(
          new InetSocketAddress(
              sftpCommonConfig.sftpHost(),
              sftpCommonConfig.sftpPort()
          ),
          CONNECTION_TIMEOUT_MS
      );
      socket.close();
      return true;
    } catch (IOException e) {
      log.warn(
          SFTP_CONNECTION_ERROR, e
      );
      recordErrors(SFTP_CONNECTION_ERROR, "sftp.host", "sftp.port");
      return false;
    }
  }

  protected void checkAuth() {
    try {
      // Only a connection built here can throw; a connection passed in skips construction, so no
      // auth error is recorded for it.
      if (sftpConnection == null) {
        sftpConnection = new SftpConnection(
            sftpCommonConfig,
            sftpCommonConfig.sessionValidationTimeout()
        );
      }
    } catch (ConnectException e) {
      handleAuthFailure(e);
    } finally {
      // Runs on success and failure alike; when construction threw, the field stays null unless a
      // connection was passed in, so nothing is closed.
      if (sftpConnection != null) {
        sftpConnection.close();
      }
    }
  }

  protected void handleAuthFailure(ConnectException e) {

    // check if it's an auth failure for the proxy
    if (e.getCause() instanceof JSchException
        && e.getCause().getMessage().contains(JSCH_PROXY_ERROR)) {
      log.warn(
          SFTP_PROXY_ERROR,
          e
      );
      recordErrors(SFTP_PROXY_ERROR, "sftp.proxy.url", "proxy.username", "proxy.password");
      // Returning here means a proxy failure never also flags the SFTP credentials.
      return;
    }

    log.warn(
        SFTP_AUTH_ERROR,
        e
    );

    // sftp.username is flagged for every non-proxy failure, then one credential group is picked in
    // order: Kerberos, TLS key, pemfile, password. Example: a pemfile set together with a private
    // key takes the TLS key branch, so tls.pemfile itself is not flagged.
    recordErrors(SFTP_AUTH_ERROR, "sftp.username");

    if (Strings.isNotEmpty(sftpCommonConfig.kerberosPrincipal())
        && Strings.isNotEmpty(sftpCommonConfig.kerberosKeytabPath())) {
      recordErrors(
          SFTP_AUTH_ERROR,
          SftpCommonConfig.KERBEROS_USER_PRINCIPAL_CONFIG,
          SftpCommonConfig.KERBEROS_KEYTAB_PATH_CONFIG
      );
    } else if (Strings.isNotEmpty(sftpCommonConfig.tlsPrivateKey())
        || Strings.isNotEmpty(sftpCommonConfig.tlsPublicKey())) {
      recordErrors(
          SFTP_AUTH_ERROR,
          SftpCommonConfig.TLS_PRIVATE_KEY_CONF,
          SftpCommonConfig.TLS_PUBLIC_KEY_CONF,
          SftpCommonConfig.TLS_PASSPHRASE_CONF
      );
    } else if (Strings.isNotEmpty(sftpCommonConfig.tlsPemfile())) {
      recordErrors(
          SFTP_AUTH_ERROR,
          SftpCommonConfig.TLS_PEMFILE_CONF,
          SftpCommonConfig.TLS_PASSPHRASE_CONF
      );
    } else {
      // Reached when no Kerberos pair, TLS key or pemfile is set, including when only one of
      // principal and keytab path is given.
      recordErrors(SFTP_AUTH_ERROR, SftpCommonConfig.SFTP_PASSWORD_CONFIG);
    }
  }
}
