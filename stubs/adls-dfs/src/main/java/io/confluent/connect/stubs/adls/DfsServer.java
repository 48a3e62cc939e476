/*
 * Stand-in for the Azure Data Lake Storage Gen2 DFS endpoint (<account>.dfs.core.windows.net; no
 * emulator of it is served by a registry: Azurite serves Blob, Queue and Table only), for the
 * Gen2 sink in 010_gen2. HTTPS on the JDK's built-in server with a self-signed certificate made by
 * keytool, storing each filesystem as a folder of a local directory:
 *   PUT    /{fs}?resource=filesystem                  -> 201; 409 FilesystemAlreadyExists
 *   HEAD   /{fs}?resource=filesystem                  -> 200; 404
 *   PUT    /{fs}/{path}?resource=file                 -> 201, creates or truncates the file
 *          (If-None-Match: * on an existing file -> 409 PathAlreadyExists)
 *   PATCH  /{fs}/{path}?action=append&position=N      -> 202, holds the bytes uncommitted
 *   PATCH  /{fs}/{path}?action=flush&position=N       -> 200, writes the held bytes to the file
 *          (N must be the file length after the held bytes, else 400 InvalidFlushPosition)
 *   DELETE /{fs}/{path}                               -> 200; 404 PathNotFound
 * PATCH may come as PUT with X-Http-Method-Override: PATCH. Authorization is not checked.
 * Run: java DfsServer <directory> [port] (default 10004 on 127.0.0.1); clients trust the printed
 * key store (-Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=changeit).
 * See README.md, "Stand-ins".
 */
package io.confluent.connect.stubs.adls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DfsServer implements AutoCloseable {

  public static final String STORE_PASSWORD = "changeit";

  private final Path root;
  private final Path keyStore;
  private final HttpsServer server;
  private final Map<Path, ByteArrayOutputStream> uncommitted = new ConcurrentHashMap<>();

  /**
   * Serves the folder {@code root} on 127.0.0.1:{@code port} (0 picks a free port); the key store
   * of its certificate is written into {@code root}'s parent.
   */
  public DfsServer(Path root, int port) throws Exception {
    this.root = Files.createDirectories(root);
    this.keyStore = root.toAbsolutePath().getParent().resolve("dfs-" + UUID.randomUUID() + ".p12");
    Process keytool = new ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "dfs", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", keyStore.toString(),
        "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
        .redirectErrorStream(true).start();
    String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool failed: " + output);
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStore)) {
      ks.load(in, STORE_PASSWORD.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, STORE_PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * The key store holding the server's certificate, for the clients' trust store.
   */
  public Path keyStore() {
    return keyStore;
  }

  /**
   * {@code 127.0.0.1:<port>}, the host and port for the clients' store URL.
   */
  public String hostAndPort() {
    return "127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      String override = exchange.getRequestHeaders().getFirst("X-Http-Method-Override");
      if (override != null) {
        method = override;
      }
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      String rawPath = exchange.getRequestURI().getRawPath();
      String[] parts = rawPath.substring(1).split("/", 2);
      Path fs = root.resolve(URLDecoder.decode(parts[0], StandardCharsets.UTF_8));
      if (parts.length == 1 || parts[1].isEmpty()) {
        handleFilesystem(exchange, method, fs);
        return;
      }
      Path file = fs.resolve(URLDecoder.decode(parts[1], StandardCharsets.UTF_8)).normalize();
      if (!file.startsWith(fs)) {
        error(exchange, 400, "InvalidResourceName", "The path is outside the filesystem.");
      } else if (!Files.isDirectory(fs)) {
        error(exchange, 404, "FilesystemNotFound", "The specified filesystem does not exist.");
      } else if ("PUT".equals(method) && "file".equals(query.get("resource"))) {
        // Only If-None-Match: * is honoured here; other conditional headers, such as If-Match or
        // an If-None-Match ETag, are ignored, while the service evaluates them.
        if ("*".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))
            && Files.exists(file)) {
          error(exchange, 409, "PathAlreadyExists", "The specified path already exists.");
          return;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[0]);
        uncommitted.remove(file);
        respond(exchange, 201);
      } else if ("PATCH".equals(method) && "append".equals(query.get("action"))) {
        append(exchange, file, Long.parseLong(query.get("position")));
      } else if ("PATCH".equals(method) && "flush".equals(query.get("action"))) {
        flush(exchange, file, Long.parseLong(query.get("position")));
      } else if ("DELETE".equals(method)) {
        // A directory path gives 404 PathNotFound here, unlike the service, which deletes
        // directories too (a non-empty one only with recursive=true).
        if (!Files.isRegularFile(file)) {
          error(exchange, 404, "PathNotFound", "The specified path does not exist.");
          return;
        }
        Files.delete(file);
        uncommitted.remove(file);
        respond(exchange, 200);
      } else {
        // GET (Read Path), HEAD on a path (Get Properties) and PUT with resource=directory
        // otherwise end here as 400 UnsupportedOperation, while the service serves each of them.
        error(exchange, 400, "UnsupportedOperation", method + " " + exchange.getRequestURI());
      }
    } catch (RuntimeException | IOException e) {
      error(exchange, 500, "InternalError", String.valueOf(e));
    }
  }

  private void handleFilesystem(HttpExchange exchange, String method, Path fs) throws IOException {
    if ("PUT".equals(method)) {
      if (Files.isDirectory(fs)) {
        error(exchange, 409, "FilesystemAlreadyExists", "The specified filesystem already exists.");
        return;
      }
      Files.createDirectories(fs);
      respond(exchange, 201);
    } else if ("HEAD".equals(method)) {
      respond(exchange, Files.isDirectory(fs) ? 200 : 404);
    } else {
      // Listing (GET) or deleting a filesystem gives 400 here, while the service supports both.
      error(exchange, 400, "UnsupportedOperation", method + " " + exchange.getRequestURI());
    }
  }

  private void append(HttpExchange exchange, Path file, long position) throws IOException {
    if (!Files.isRegularFile(file)) {
      error(exchange, 404, "PathNotFound", "The specified path does not exist.");
      return;
    }
    byte[] body = exchange.getRequestBody().readAllBytes();
    synchronized (this) {
      ByteArrayOutputStream pending = uncommitted.computeIfAbsent(file,
          f -> new ByteArrayOutputStream());
      if (position != Files.size(file) + pending.size()) {
        error(exchange, 400, "InvalidAppendPosition", "The position is not the end of the data.");
        return;
      }
      pending.write(body);
    }
    respond(exchange, 202);
  }

  private void flush(HttpExchange exchange, Path file, long position) throws IOException {
    if (!Files.isRegularFile(file)) {
      error(exchange, 404, "PathNotFound", "The specified path does not exist.");
      return;
    }
    synchronized (this) {
      ByteArrayOutputStream pending = uncommitted.getOrDefault(file, new ByteArrayOutputStream());
      if (position != Files.size(file) + pending.size()) {
        error(exchange, 400, "InvalidFlushPosition",
            "The flush position is not the length of the file's data.");
        return;
      }
      Files.write(file, pending.toByteArray(), StandardOpenOption.APPEND);
      uncommitted.remove(file);
    }
    respond(exchange, 200);
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> result = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        result.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
            URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return result;
  }

  private static void respond(HttpExchange exchange, int status) throws IOException {
    exchange.getResponseHeaders().add("x-ms-request-id", UUID.randomUUID().toString());
    // Every response gets a fresh random ETag that no later request is compared against, while the
    // service keeps a path's ETag until the path changes.
    exchange.getResponseHeaders().add("ETag", "\"" + UUID.randomUUID() + "\"");
    exchange.getRequestBody().readAllBytes();
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  private static void error(HttpExchange exchange, int status, String code, String message)
      throws IOException {
    byte[] body = ("{\"error\":{\"code\":\"" + code + "\",\"message\":\""
        + message.replace("\\", "\\\\").replace("\"", "'") + "\"}}")
        .getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("x-ms-request-id", UUID.randomUUID().toString());
    exchange.getResponseHeaders().add("x-ms-error-code", code);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.getRequestBody().readAllBytes();
    if ("HEAD".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(status, -1);
    } else {
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 10004;
    DfsServer server = new DfsServer(Path.of(args[0]), port);
    System.out.println("DFS stand-in on https://" + server.hostAndPort() + ", key store "
        + server.keyStore() + " (password " + STORE_PASSWORD + ")");
  }
}
