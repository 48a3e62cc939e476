/*
 * Opens a JSch SSH session to the configured server with one primary SFTP channel, and hands out
 * extra channels on that same session. Construction turns the config into optional proxy and key
 * settings. init then builds a fresh JSch instance, applies identities, proxy, Kerberos or
 * password auth and session limits, connects, and opens the primary channel. Before a new channel
 * is handed out, a dropped primary channel triggers a full re-init under bounded retries.
 * firstDisconnectMs tracks how long the channel has been down, so an outage of twelve hours
 * aborts.
 */
package io.confluent.connect.sftp.connection;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;

import io.confluent.connect.sftp.common.SftpCommonConfig;
import io.confluent.connect.utils.retry.BackoffPolicies;
import io.confluent.connect.utils.retry.RetryCounter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpConnection {

  private static final Logger log = LoggerFactory.getLogger(SftpConnection.class);

  private static final String CHANNEL = "sftp";

  private static final String HOST_KEY_CHECKING_CONFIG = "StrictHostKeyChecking";

  private static final String SERVER_HOST_KEY_CONFIG = "server_host_key";

  private static final String PUBKEY_ACCEPTED_ALGORITHMS_CONFIG = "PubkeyAcceptedAlgorithms";

  private static final String HOST_KEY_CHECKING_VALUE = "no";

  private static final String MAX_SESSIONS_PROP = "MaxSessions";

  private static final String MAX_SESSIONS_DEFAULT = "50";

  private static final String MAX_STARTUPS_PROP = "MaxStartups";

  private static final String MAX_STARTUPS_DEFAULT = "10";

  private static final int DEFAULT_TIMEOUT_MS = 1000000;

  private static final String KRB5_CONFIG_ENV = "KRB5_CONFIG";

  private static final String KRB5_DEFAULT_PATH = "/etc/krb5.conf";

  private static final String JAAS_TMP_PATH = "/tmp/sftp-connector-jaas.conf";

  // 12 hours in milliseconds
  private static final long
      CHANNEL_RETRY_TIMEOUT_MS =
      TimeUnit.HOURS.toMillis(12);

  // 5 max retries
  private static final int MAX_RETRIES = 5;

  // 30 second retry backoff
  private static final long RETRY_BACKOFF_MILLIS = 30000;

  private final SftpCommonConfig config;

  private Session session;

  private Channel channel;

  private ChannelSftp channelSftp;

  private ProxyConfig proxyConfig;

  private TlsConfig tlsConfig;

  /**
   * Time the primary channel was first seen disconnected, or -1 when no outage is pending; set by
   * checkChannelConnectionTimeout and cleared only after a successful re-init.
   */
  private long firstDisconnectMs;

  /**
   * A failed initial connect throws ConnectException, so a constructed instance always has
   * session, channel and channelSftp set.
   */
  public SftpConnection(SftpCommonConfig config) {
    this.config = config;
    prepareSFTPCredentials(config);
    try {
      init(DEFAULT_TIMEOUT_MS);
    } catch (JSchException e) {
      throw new ConnectException("Failed to establish connection with SFTP.", e);
    }
  }

  /**
   * Only the first connect uses this timeout; later reconnects through
   * isSftpConnectionReestablished use the 1000000 ms default.
   */
  public SftpConnection(SftpCommonConfig config, int sessionTimeoutMs) {
    this.config = config;
    prepareSFTPCredentials(config);
    try {
      init(sessionTimeoutMs);
    } catch (JSchException e) {
      throw new ConnectException("Failed to establish connection with SFTP.", e);
    }
  }

  /**
   * Must run before init, because configureTls and configureProxy read the fields set here;
   * key-based TLS takes precedence over PEM, and with neither flag tlsConfig stays null.
   */
  private void prepareSFTPCredentials(SftpCommonConfig config) {
    firstDisconnectMs = -1;
    if (config.useProxy()) {
      this.proxyConfig =
          new ProxyConfig(
              config.proxyUsername(),
              config.proxyPassword().value(),
              config.proxyUrl()
          );
    }

    if (config.useKeyTls()) {
      this.tlsConfig =
          new TlsConfig(config.tlsPrivateKey(), config.tlsPublicKey(),
              config.tlsPassphrase());
    } else if (config.usePemTls()) {
      this.tlsConfig =
          new TlsConfig(config.tlsPemfile(), config.tlsPassphrase());
    }
  }

  /**
   * init replaces this channel on every reconnect, so a reference held across a reconnect still
   * points at the old channel.
   */
  public ChannelSftp getChannelSftp() {
    return this.channelSftp;
  }


  /**
   * Each call connects a separate channel on the shared session, after repairing the session if
   * the primary channel dropped; opening fails once the server's per-connection session limit is
   * used up.
   */
  public ChannelSftp newChannelFromSession() {
    try {
      reestablishConnectionIfNeeded();
      // get a new channel for this execution
      Channel sftpchannel = session.openChannel(CHANNEL);
      sftpchannel.connect();
      log.debug("SFTP channel connected successfully.");
      return (ChannelSftp) sftpchannel;
    } catch (JSchException e) {
      throw new ConnectException(
          "Failed to open new SFTP channel with existing connection. Error: " + e.getMessage()
              + ". Please check the server connection and sshd configs. Ensure the server can allow multiple sessions in case of multiple topics.",
          e
      );
    }
  }

  private void reestablishConnectionIfNeeded() {

    // Retries only on JSchException, using MAX_RETRIES (5) and jittered exponential backoff based
    // on 30000 ms; when backoffAfterFailedAttempt throws, the last JSchException is wrapped in a
    // ConnectException.
    try (RetryCounter
             retryCounter =
             RetryCounter.using(
                 1,
                 MAX_RETRIES,
                 BackoffPolicies.exponentialJitter(
                     Duration.ofMillis(RETRY_BACKOFF_MILLIS)
                 ))) {
      boolean done = false;
      while (!done) {
        try {
          // The boolean result is ignored, since both outcomes end the loop; a ConnectException
          // from the twelve-hour check is not caught and escapes at once.
          isSftpConnectionReestablished();
          done = true;
        } catch (JSchException je) {
          log.warn("Failed to re-establish connection to sftp server. Retrying..");
          try {
            retryCounter.backoffAfterFailedAttempt();
          } catch (RetryCounter.RetryCounterException e) {
            log.error("Failed to re-establish connection to sftp server. Max retries reached");
            throw new ConnectException("Failed to re-establish connection to sftp server", je);
          }
        }
      }
    }
  }

  /**
   * While the primary channel is connected, it returns false with no side effects. Otherwise it
   * checks the outage start, rebuilds everything, and clears the outage only if init succeeds, so
   * a failed init keeps the original start time.
   */
  public boolean isSftpConnectionReestablished() throws JSchException {
    log.trace("Checking if sftp connection needs to be reestablished.");
    if (!this.channelSftp.isConnected()) {
      checkChannelConnectionTimeout();
      log.trace("Channel sftp is disconnected, Reconnecting.");
      init(DEFAULT_TIMEOUT_MS);
      firstDisconnectMs = -1;
      return true;
    }
    return false;
  }

  /**
   * Ensures that the SFTP channel has not remained disconnected for longer than the maximum allowed
   * downtime (12 hours).
   * <p>
   * If the channel has been disconnected for too long, it throws a {@link ConnectException}.
   * Otherwise, it records the time of the first disconnection if not yet set.
   */
  public void checkChannelConnectionTimeout() {
    // The first disconnect only records the time; a later check at that time plus 12 hours or more
    // throws.
    if (this.firstDisconnectMs == -1) {
      this.firstDisconnectMs = System.currentTimeMillis();
      return;
    } else if (System.currentTimeMillis() - firstDisconnectMs
        >= CHANNEL_RETRY_TIMEOUT_MS) {
      throw new ConnectException(
          String.format(
              "SFTP channel connection was not restored within %d hours.",
              TimeUnit.MILLISECONDS.toHours(CHANNEL_RETRY_TIMEOUT_MS)
          )
      );
    }
  }

  private void init(int timeoutMs) throws JSchException {
    final JSch jsch = new JSch();
    configureTls(jsch);

    this.session =
        jsch.getSession(config.sftpUsername(), config.sftpHost(), config.sftpPort());
    // add ssh-rsa and ssh-dss to the algorithms that can be used to validate the server host key
    String serverHostKey = session.getConfig(SERVER_HOST_KEY_CONFIG) + ",ssh-rsa,ssh-dss";
    String pubkeyAcceptedAlgorithms =
        session.getConfig(PUBKEY_ACCEPTED_ALGORITHMS_CONFIG) + ",ssh-rsa,ssh-dss";
    // Appending after the session's current lists keeps the existing algorithms ahead of ssh-rsa
    // and ssh-dss.
    session.setConfig(SERVER_HOST_KEY_CONFIG, serverHostKey);
    session.setConfig(PUBKEY_ACCEPTED_ALGORITHMS_CONFIG, pubkeyAcceptedAlgorithms);

    configureProxy(session);

    if (config.useKerberos()) {
      log.debug("Using kerberos for SFTP authentication.");
      configureKerberos(session);
    } else {
      log.debug("Using password for SFTP authentication.");
      this.session.setPassword(config.sftpPassword().value());
    }

    session.setConfig(HOST_KEY_CHECKING_CONFIG, HOST_KEY_CHECKING_VALUE);
    // allow up to 50 sessions on one connection
    session.setConfig(MAX_SESSIONS_PROP, MAX_SESSIONS_DEFAULT);
    // allow up to 10 concurrent session startups
    session.setConfig(MAX_STARTUPS_PROP, MAX_STARTUPS_DEFAULT);
    // Socket timeout in milliseconds; the 1000000 ms default is about 16.7 minutes.
    session.setTimeout(timeoutMs);
    // The session must be connected before a channel opens, and the channel connected before use;
    // channel and channelSftp end up as the same object.
    session.connect();
    log.debug("SFTP Session created successfully, opening channel.");
    this.channel = this.session.openChannel(CHANNEL);
    channel.connect();
    this.channelSftp = (ChannelSftp) channel;
    log.debug("SFTP channel connected successfully.");
  }

  /**
   * Does nothing without TLS settings; key material goes in as UTF-8 bytes under the identity name
   * tls, while the PEM variant passes a file path.
   */
  private void configureTls(final JSch jschClient) throws JSchException {
    if (this.tlsConfig != null) {
      if (tlsConfig.usesKeys()) {
        log.info("Initializing Jsch instance with TLS configurations"
            + " including a publicKey, privateKey and passphrase.");
        jschClient
            .addIdentity("tls", tlsConfig.privateKey().getBytes(StandardCharsets.UTF_8),
                tlsConfig.publicKey().getBytes(StandardCharsets.UTF_8),
                tlsConfig.passphrase().getBytes(StandardCharsets.UTF_8)
            );
      } else if (tlsConfig.usesPemFile()) {
        log.info("Initializing Jsch instance "
            + " with TLS configurations including a pem file and a passphrase.");
        jschClient
            .addIdentity(tlsConfig.pemFile(),
                tlsConfig.passphrase().getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  /**
   * Routes the SSH connection through an HTTP proxy built from ProxyConfig's parsed host, port and
   * credentials.
   */
  private void configureProxy(final Session jschSession) {
    if (proxyConfig != null) {
      final ProxyHTTP proxy = new ProxyHTTP(proxyConfig.proxyHost(), proxyConfig.proxyPort());
      proxy.setUserPasswd(proxyConfig.proxyUsername(), proxyConfig.proxyPassword());
      jschSession.setProxy(proxy);
    }
  }

  /**
   * Sets process-wide system properties, so every JAAS or Kerberos user in the JVM sees them; the
   * JAAS file is rewritten on every init, reconnects included.
   */
  private void configureKerberos(final Session jschSession) {
    createJaasFile();
    String krb5ConfigEnvPath = System.getenv(KRB5_CONFIG_ENV);
    String krb5ConfigPath = krb5ConfigEnvPath == null ? KRB5_DEFAULT_PATH : krb5ConfigEnvPath;
    log.debug("Using {} as kerberos file configuration.", krb5ConfigPath);
    System.setProperty("java.security.krb5.conf", krb5ConfigPath);
    System.setProperty("java.security.auth.login.config", JAAS_TMP_PATH);
    // With false, GSS may obtain credentials through the JAAS login configuration set above
    // instead of requiring them in the current Subject.
    System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
    jschSession.setConfig("PreferredAuthentications", "gssapi-with-mic");
  }

  /**
   * Writes a GSS initiator entry with this connector's keytab and principal to a fixed path,
   * replacing any existing file; an I/O failure becomes a ConnectException carrying only the
   * message.
   */
  private void createJaasFile() {
    final Path jaasPath = Paths.get(JAAS_TMP_PATH);
    final String contents = String.format(
        "com.sun.security.jgss.initiate {\n"
            + "    com.sun.security.auth.module.Krb5LoginModule required\n"
            + "        refreshKrb5Config=\"true\"\n"
            + "        storeKey=\"true\"\n"
            + "        useTicketCache=\"true\"\n"
            + "        renewTGT=\"true\"\n"
            + "        doNotPrompt=\"true\"\n"
            + "        useKeyTab=\"true\"\n"
            + "        keyTab=\"%s\"\n"
            + "        principal=\"%s\";\n"
            + "};",
        config.kerberosKeytabPath(),
        config.kerberosPrincipal()
    );
    final byte[] strToBytes = contents.getBytes(StandardCharsets.UTF_8);
    try {
      Files.write(jaasPath, strToBytes);
    } catch (IOException e) {
      throw new ConnectException(String.format(
          "Could not create kerberos configuration file for connector at: %s, error: %s",
          JAAS_TMP_PATH,
          e.getMessage()
      ));
    }
  }

  /**
   * Streams are closed first, so a connection that already dropped only logs at trace; the session
   * is disconnected last.
   */
  public void close() {
    try {
      this.channelSftp.getInputStream().close();
      this.channelSftp.getOutputStream().close();
    } catch (IOException e) {
      // the connection may already be closed; only log it
      log.trace("Exception while closing channel input/output streams: {}", e.getMessage());
    }
    this.channelSftp.disconnect();
    this.channel.disconnect();
    this.session.disconnect();
    log.info("Closed SFTP connection.");
  }
}
