package io.confluent.connect.ftps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Apache FtpServer on 127.0.0.1 (ephemeral port) with explicit TLS, a certificate made by keytool
 * for this run, and one user whose home is a temporary directory. main([port]) runs it alone and
 * prints the connection settings the connectors take.
 */
public class EmbeddedFtpsServer extends ExternalResource {

  static final String USER = "connect";
  static final String PASSWORD = "connect-secret";
  private static final String STORE_PASSWORD = "changeit";

  private final TemporaryFolder temp = new TemporaryFolder();
  private FtpServer server;
  private File keystore;
  private Path home;
  private int port;

  @Override
  protected void before() throws Throwable {
    temp.create();
    keystore = new File(temp.getRoot(), "server.p12");
    Process keytool = new ProcessBuilder(
        System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftps",
        "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2", "-dname", "CN=localhost",
        "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
        "-keystore", keystore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
        .inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed");
    }
    home = temp.newFolder("home").toPath();

    FtpServerFactory serverFactory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(port);
    SslConfigurationFactory ssl = new SslConfigurationFactory();
    ssl.setKeystoreFile(keystore);
    ssl.setKeystorePassword(STORE_PASSWORD);
    ssl.setKeystoreType("PKCS12");
    listener.setSslConfiguration(ssl.createSslConfiguration());
    listener.setImplicitSsl(false);
    serverFactory.addListener("default", listener.createListener());

    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    BaseUser user = new BaseUser();
    user.setName(USER);
    user.setPassword(PASSWORD);
    user.setHomeDirectory(home.toString());
    user.setAuthorities(Arrays.asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
    users.save(user);
    serverFactory.setUserManager(users);

    server = serverFactory.createServer();
    server.start();
    port = serverFactory.getListener("default").getPort();
  }

  @Override
  protected void after() {
    if (server != null) {
      // The server waits for its worker threads to end; nothing waits for that here.
      Thread stopper = new Thread(server::stop);
      stopper.setDaemon(true);
      stopper.start();
    }
    temp.delete();
  }

  /**
   * The user's files, as seen on the server's disk.
   */
  public Path home() {
    return home;
  }

  /**
   * The connection and TLS settings both connectors take.
   */
  public Map<String, String> connectionSettings() {
    Map<String, String> props = new HashMap<>();
    props.put("ftps.host", "127.0.0.1");
    props.put("ftps.port", String.valueOf(port));
    props.put("ftps.username", USER);
    props.put("ftps.password", PASSWORD);
    props.put("ftps.security.mode", "EXPLICIT");
    props.put("ftps.ssl.truststore.location", keystore.getPath());
    props.put("ftps.ssl.truststore.password", STORE_PASSWORD);
    props.put("ftps.ssl.truststore.type", "PKCS12");
    props.put("ftps.ssl.keystore.type", "PKCS12");
    return props;
  }

  public static void main(String[] args) throws Throwable {
    EmbeddedFtpsServer server = new EmbeddedFtpsServer();
    server.port = args.length > 0 ? Integer.parseInt(args[0]) : 2121;
    server.before();
    for (String dir : new String[]{"in", "done", "error"}) {
      server.dir(dir);
    }
    System.out.println("FTPS server, files in " + server.home() + ": " + server.connectionSettings());
    Thread.currentThread().join();
  }

  public Path dir(String name) throws Exception {
    return Files.createDirectories(home.resolve(name));
  }
}
