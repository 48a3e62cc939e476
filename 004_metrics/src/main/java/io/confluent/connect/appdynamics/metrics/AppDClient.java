/*
 * Sends converted metrics as JSON in an HTTP POST to an endpoint built from the configured machine
 * agent host and port, retrying failures with exponential jittered backoff until the configured
 * time budget runs out. The first constructor builds its own HTTP client, routed through a proxy
 * with basic credentials when a proxy URL is set; the second stores a client the caller supplies.
 * pushMetrics serializes the series' metric list, runs the retry loop, and only after a successful
 * post reports every sink record of the series to the reporter as sent. close closes whichever
 * client was stored, including a supplied one.
 */
package io.confluent.connect.appdynamics.metrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.confluent.connect.appdynamics.metrics.pojos.Series;
import io.confluent.connect.reporter.Reporter;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.retry.RetryCounter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppDClient implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(AppDClient.class);

  private static final String APPDYNAMICS_METRICS_URL = "%s:%s/api/v1/metrics";
  private final Gson gson = new GsonBuilder().create();
  /**
   * Retry budget in milliseconds; each pushMetrics call starts a fresh counter with it, so the
   * budget applies per push, not across pushes.
   */
  private final int maxRetryTime;
  private final String machineAgentEndpoint;
  private final Reporter reporter;
  //apache http client for closable
  private CloseableHttpClient httpClient;

  public AppDClient(AppDynamicsMetricsSinkConnectorConfig config, Reporter reporter) {
    this.maxRetryTime = config.maxRetryTime();
    this.httpClient = getAppDynamicsClient(config);
    this.reporter = reporter;
    //machine agent endpoint
    this.machineAgentEndpoint = String.format(
        AppDClient.APPDYNAMICS_METRICS_URL,
        config.machineAgentHost(),
        config.machineAgentPort()
    );
  }

  //constructor taking a preconfigured http client.
  public AppDClient(AppDynamicsMetricsSinkConnectorConfig config,
                    Reporter reporter, CloseableHttpClient closeableHttpClient) {
    this.maxRetryTime = config.maxRetryTime();
    this.httpClient = closeableHttpClient;
    this.reporter = reporter;
    //machine agent endpoint
    this.machineAgentEndpoint = String.format(
        AppDClient.APPDYNAMICS_METRICS_URL,
        config.machineAgentHost(),
        config.machineAgentPort()
    );
  }

  /**
   * A null or blank proxy URL gives a default client with no proxy; otherwise the URL is parsed
   * and its host, port and scheme become the proxy route, with the configured user and password
   * offered for that proxy host only.
   */
  public CloseableHttpClient getAppDynamicsClient(
      AppDynamicsMetricsSinkConnectorConfig config) {
    String proxyUrl = config.proxyUrl();
    if (Strings.isNullOrBlank(proxyUrl)) {
      return HttpClients.createDefault();
    }

    URI proxy = parseProxyUrl(proxyUrl);
    HttpHost proxyHost;
    try {
      // Wrapped into a ConfigException so a malformed proxy URL, for example one whose host part
      // is missing, surfaces as a configuration error when the client is built.
      proxyHost = new HttpHost(proxy.getHost(), proxy.getPort(), proxy.getScheme());
    } catch (IllegalArgumentException ex) {
      throw new ConfigException("Invalid configuration for proxy url = " + proxyUrl);
    }

    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    credentialsProvider.setCredentials(
        new AuthScope(proxyHost),
        new UsernamePasswordCredentials(config.proxyUsername(), config.proxyPassword())
    );

    AuthCache authCache = new BasicAuthCache();
    BasicScheme basicAuth = new BasicScheme();
    authCache.put(proxyHost, basicAuth);

    HttpClientContext context = HttpClientContext.create();
    context.setCredentialsProvider(credentialsProvider);
    context.setAuthCache(authCache);

    // Sends every request through the proxy host regardless of the target endpoint.
    DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyHost);

    return HttpClients.custom()
        .setRoutePlanner(routePlanner)
        .setDefaultCredentialsProvider(credentialsProvider)
        .build();
  }

  /**
   * Converts URI syntax errors into ConfigException so an unparsable proxy URL stops construction
   * instead of failing later on send.
   */
  private URI parseProxyUrl(String proxyUrl) {
    try {
      return new URI(proxyUrl);
    } catch (URISyntaxException e) {
      throw new ConfigException("Invalid configuration for proxy url = " + proxyUrl);
    }
  }

  /**
   * An empty metric list is still posted as an empty JSON array. A ConnectException from the retry
   * loop skips the success reporting, and a failed reporter future is only logged, so one bad
   * report does not stop the others.
   */
  public void pushMetrics(Series series) {
    /*
        Encoded MetricList to be sent to AppDynamics through Machine Agent.
     */
    String metricsEntity = gson.toJson(series.metricList());
    //initialise the retry retryCounter with configured max Retry time.
    RetryCounter retryCounter = RetryCounter.usingExponentialJitter(this.maxRetryTime,
        TimeUnit.MILLISECONDS);
    //create post request with header and data to be sent.
    HttpPost postRequest = new HttpPost(this.machineAgentEndpoint);

    // IOException here can only come from building the request entity; exhausted retries surface
    // as ConnectException from retryOperation instead.
    try {
      postRequest.addHeader("Content-Type", "application/json");
      postRequest.setEntity(new StringEntity(metricsEntity));

      //call the helper method to push metrics with exponential backoff.
      pushMetricsWithExponentialBackoff(retryCounter, postRequest);
      series.sinkRecordList().forEach(sinkRecord -> {
        try {
          reporter.reportResult(sinkRecord, Schema.STRING_SCHEMA,
              "Successfully sent the SinkRecord to AppDynamics."
          ).get();
        } catch (InterruptedException | ExecutionException e) {
          log.warn("Error while sending success sink records to reporter.", e);
        }
      });
    } catch (IOException e) {
      throw new ConnectException("Exception occurred while pushing metrics to AppDynamics", e);
    } finally {
      // Runs on success and failure alike so the connection goes back to the client's pool.
      postRequest.releaseConnection();
    }
  }

  /**
   * Loops until a 204 response, or until retryOperation throws once the budget is spent; any other
   * status, including other 2xx codes, counts as a failed attempt.
   */
  private void pushMetricsWithExponentialBackoff(
      RetryCounter retryCounter,
      HttpPost postRequest
  ) {
    //retry executing the request until the metrics update operation is successful.
    while (true) {
      try {
        /*
            execute the API request for metrics update.
         */
        HttpResponse response = httpClient.execute(postRequest);
        if (response.getStatusLine().getStatusCode() == 204) {
          log.trace("Metric(s) is successfully pushed to AppDynamics");
          // Closing the counter on success ends its use for this push.
          retryCounter.close();
          break;
        } else {
          log.info("Failed to push Metric(s) to AppDynamics API, retrying...");
          // Consumes the failed response body so the connection can be reused by the next attempt
          // on the same request.
          EntityUtils.consumeQuietly(response.getEntity());
          //retry operation.
          retryOperation(retryCounter);
        }
      } catch (IOException e) {
        log.info("Failed to execute API request, retrying...");
        //retry operation.
        retryOperation(retryCounter);
      }
    }
  }

  /**
   * Sleeps for the next backoff interval; when the counter refuses another attempt it is closed
   * and the failure becomes a ConnectException that leaves the loop and pushMetrics.
   */
  private void retryOperation(RetryCounter retryCounter) {
    try {
      retryCounter.backoffAfterFailedAttempt();
    } catch (RetryCounter.RetryCounterException retryEx) {
      retryCounter.close();
      throw new ConnectException("Configured max retry time exceeded.", retryEx);
    }
  }

  @Override
  public void close() throws Exception {
    // A null check guards against a client that was never set.
    if (httpClient != null ) {
      httpClient.close();
    }
  }
}
