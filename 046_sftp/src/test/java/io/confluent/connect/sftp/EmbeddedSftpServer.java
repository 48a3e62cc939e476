package io.confluent.connect.sftp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

/**
 * An SFTP server (Apache MINA SSHD) on 127.0.0.1 with password login, serving a local folder as
 * "/". The tests start it on a free port; main runs it alone for the connectors under the worker:
 * main(port, root folder, user, password).
 */
public class EmbeddedSftpServer implements AutoCloseable {
  private final SshServer server;
  public final Path root;

  public EmbeddedSftpServer(int port, Path root, String user, String password) throws IOException {
    this.root = root;
    server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    // Port 0 lets the system choose a free port; port() reports the port in use, which the tests
    // put into their settings.
    server.setPort(port);
    // Each instance generates its host key into a new temporary folder, so clients see a different
    // host key every time the server starts.
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("sftp-host").resolve("host.key")));
    server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
    server.setSubsystemFactories(java.util.Collections.singletonList(new SftpSubsystemFactory()));
    server.setFileSystemFactory(new VirtualFileSystemFactory(root));
    server.start();
  }

  public int port() {
    return server.getPort();
  }

  @Override
  public void close() throws IOException {
    server.stop(true);
  }

  public static void main(String[] args) throws Exception {
    Path root = Paths.get(args.length > 1 ? args[1] : "sftp-root");
    Files.createDirectories(root);
    try (EmbeddedSftpServer server = new EmbeddedSftpServer(
        args.length > 0 ? Integer.parseInt(args[0]) : 2222, root,
        args.length > 2 ? args[2] : "user", args.length > 3 ? args[3] : "password")) {
      System.out.println("SFTP server on 127.0.0.1:" + server.port() + ", root " + root.toAbsolutePath());
      Thread.currentThread().join();
    }
  }
}
