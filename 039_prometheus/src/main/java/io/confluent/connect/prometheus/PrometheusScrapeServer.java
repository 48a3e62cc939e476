/*
 * Holds the single HTTP or HTTPS endpoint that Prometheus scrapes, together with the static buffer
 * and offset maps it shares with the sink tasks. The first task to start builds the server from
 * the scrape URL, optionally with TLS from a JKS keystore and with basic authentication; later
 * tasks only bump the task counter. Each scrape locks the buffer and writes out every buffered
 * metric. It then clears the buffer, flags the tasks' pending records as scraped and moves pending
 * offsets into the commit map. `close` stops the server once no task is left.
 */
package io.confluent.connect.prometheus;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import io.confluent.connect.prometheus.metrics.Metrics;
import io.confluent.connect.utils.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrometheusScrapeServer {

  private static final Logger log = LoggerFactory.getLogger(PrometheusScrapeServer.class);

  private static PrometheusScrapeServer scrapeServer;
  private static HttpServer httpServer;
  /**
   * Pending offsets: the next offset per partition for records whose metrics are buffered but not
   * yet served.
   */
  protected static final Map<TopicPartition, Long> Offsets = new ConcurrentHashMap<>();
  /**
   * Offsets whose metrics have been served; `preCommit` reads them and scrapes overwrite them,
   * with no entry removed here.
   */
  protected static final Map<TopicPartition, Long> OffsetsToCommit = new ConcurrentHashMap<>();
  /**
   * True while a scrape builds and sends its response; tasks back off from writing while it is
   * set.
   */
  protected static final AtomicBoolean isBufferLocked = new AtomicBoolean();
  /**
   * Maps the name-and-labels key to the latest metric; replaced with a new map whenever a server
   * instance is built.
   */
  protected static Map<String, Metrics> MetricsBuffer;
  protected static final AtomicInteger taskCounter = new AtomicInteger();

  private PrometheusScrapeServer(PrometheusMetricsSinkConnectorConfig config) {
    // Created before the server starts, so the handler and tasks never see it unset.
    MetricsBuffer = new ConcurrentHashMap<>();
    try {
      URL url = new URL(config.prometheusScrapeUrl());
      HttpContext httpContext;
      // Only the "https" scheme gets TLS; any other scheme gets plain HTTP. The URL's host and
      // port give the bind address and its path gives the served context.
      if (url.getProtocol().equals("https")) {
        httpContext = setupHttpsServer(config, url);
      } else {
        httpContext = setupHttpServer(config, url);
      }
      httpServer = httpContext.getServer();
      defineContextHandler(httpContext);
      httpServer.start();
      log.info("Prometheus scrape server has been initialized.");
    } catch (MalformedURLException e) {
      throw new ConnectException("Exception while parsing prometheus scrape url.", e);
    }
  }

  private HttpContext setupHttpServer(PrometheusMetricsSinkConnectorConfig config, URL url) {
    try {
      // A backlog of 0 leaves the connection queue length to the system default.
      HttpServer httpServer = HttpServer.create(
          new InetSocketAddress(url.getHost(), url.getPort()), 0
      );
      HttpContext context = httpServer.createContext(url.getPath());
      addAuthenticator(config, context);
      log.info("Added context to the endpoint");
      return context;
    } catch (IOException e) {
      throw new ConnectException("Exception while creating Prometheus scrape server.", e);
    }
  }

  private HttpContext setupHttpsServer(PrometheusMetricsSinkConnectorConfig config, URL url) {
    try {
      String keystoreFilename = config.keystoreFilepath();
      char[] storepass = config.storepass().value().toCharArray();
      char[] keypass = config.keypass().value().toCharArray();
      FileInputStream fileIn = new FileInputStream(keystoreFilename);
      // The same keystore supplies both the server's key and the trusted certificates.
      KeyStore keystore = KeyStore.getInstance("JKS");
      keystore.load(fileIn, storepass);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      kmf.init(keystore, keypass);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
      tmf.init(keystore);

      HttpsServer httpsServer = HttpsServer.create(
          new InetSocketAddress(url.getHost(), url.getPort()), 0
      );
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
        @Override
        public void configure(HttpsParameters params) {
          try {
            SSLContext c = SSLContext.getDefault();
            SSLEngine engine = c.createSSLEngine();
            params.setNeedClientAuth(false);
            params.setCipherSuites(engine.getEnabledCipherSuites());
            params.setProtocols(engine.getEnabledProtocols());
            SSLParameters defaultSslParameters = c.getDefaultSSLParameters();
            params.setSSLParameters(defaultSslParameters);

          } catch (Exception ex) {
            throw new ConnectException("Failed to create HTTPS server");
          }
        }
      });
      HttpContext context = httpsServer.createContext(url.getPath());
      addAuthenticator(config, context);
      log.info("Added context to the endpoint");
      return context;
    } catch (IOException | CertificateException | UnrecoverableKeyException
        | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
      throw new ConnectException("Exception while creating Prometheus scrape server.", e);
    }
  }

  private void addAuthenticator(PrometheusMetricsSinkConnectorConfig config, HttpContext context) {
    String basicAuthUsername = config.basicAuthUsername();
    String basicAuthPassword = config.basicAuthPassword().value();
    // Basic authentication is added only when both username and password are non-empty; otherwise
    // the endpoint accepts any request.
    if (!Strings.isNullOrEmpty(basicAuthUsername) && !Strings.isNullOrEmpty(basicAuthPassword)) {
      context.setAuthenticator(new BasicAuthenticator("get") {
        @Override
        public boolean checkCredentials(String user, String pwd) {
          return user.equals(basicAuthUsername) && pwd.equals(basicAuthPassword);
        }
      });
    }
  }

  private void defineContextHandler(HttpContext context) {
    // Each scrape drains the buffer and marks the buffered offsets as ready to commit.
    context.setHandler(httpExchange -> {

      // Locked before reading the buffer, so tasks back off while the response is built.
      isBufferLocked.set(true);
      StringBuilder responseString = new StringBuilder();
      // Appends each buffered metric's string form in the map's iteration order.
      for (String s : MetricsBuffer.keySet()) {
        responseString.append(
            String.join("\n", MetricsBuffer.get(s).toString())
        );
      }

      // The text format ends every line, the last one too, with a line feed.
      responseString.append('\n');
      byte[] responseBytes = responseString.toString().getBytes(StandardCharsets.UTF_8);
      // The content length is the UTF-8 byte count, which can exceed the character count.
      httpExchange.sendResponseHeaders(200, responseBytes.length);

      try (OutputStream outputStream = httpExchange.getResponseBody()) {
        outputStream.write(responseBytes);
      }

      // Runs only after the body is written. Clearing the buffer and promoting offsets before
      // unlocking means tasks cannot add entries that would be dropped unserved.
      PrometheusMetricsSinkTask.isScraped.set(true);
      MetricsBuffer.clear();
      OffsetsToCommit.putAll(Offsets);
      Offsets.clear();
      isBufferLocked.set(false);

    });
  }

  public static PrometheusScrapeServer initializeServerAndBuffer(
      PrometheusMetricsSinkConnectorConfig config) {
    // Double-checked locking lets only the first caller build the server; configs passed by later
    // callers are ignored.
    if (scrapeServer == null) {
      synchronized (PrometheusScrapeServer.class) {
        if (scrapeServer == null) {
          scrapeServer = new PrometheusScrapeServer(config);
        }
      }
    }
    // Counted on every call, so `stop` knows when the last task is gone.
    taskCounter.incrementAndGet();
    return scrapeServer;
  }

  public static void close() {
    if (httpServer != null) {
      try {
        // `stop(0)` does not wait for exchanges in progress to finish.
        httpServer.stop(0);
      } catch (Exception e) {
        log.warn("Exception occured while stoping server");
        httpServer = null;
      }
    }
    // Clearing the instance lets the next task start build a new server and buffer.
    if (scrapeServer != null)
      scrapeServer = null;
  }
}
