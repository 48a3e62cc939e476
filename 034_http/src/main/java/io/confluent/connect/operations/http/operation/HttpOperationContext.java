/*
 * Gives HTTP operations a shared asynchronous client and prepares each outgoing request with an
 * optional proxy and an Authorization header chosen by the configured auth type. The header is
 * built once and cached in a field. Later requests reuse it until a caller forces a refresh. For
 * OAuth2, a refresh posts a client-credentials form to the token URL and reads the token from the
 * JSON reply. Construction also installs a log4j filter on the appenders of the root logger and of
 * every logger known at that moment. The filter drops wire and header log lines that mention
 * Authorization.
 */
package io.confluent.connect.operations.http.operation;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.operations.OperationContext;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.collect.Destination;
import io.confluent.connect.utils.collect.ImmutableSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpOperationContext<ConfigT extends HttpOperationConfig> extends OperationContext<ConfigT> {

  private static final Logger log = LoggerFactory.getLogger(HttpOperationContext.class);

  /**
   * Requests, including the OAuth token request, are only submitted through this client; this
   * class never creates or closes it.
   */
  private final HttpAsyncClient sharedClient;
  /**
   * Holds the last header value that was built. It stays null for NONE, so each NONE call goes
   * through the switch again and still returns null.
   */
  private String authorizationHeader;

  /**
   * Create a context for HTTP operations that use the supplied shared asynchronous HTTP client.
   *
   * @param config     the configuration for this operation; may not be null
   * @param entityName the name for the entity; may be null
   * @param topicName  the name of the topic; may not be null
   * @param offset     the starting offset for this request; may be null
   * @param queue      the queue for records produced by this operation; may not be null
   * @param client     the shared HTTP client; may not be null
   * @param clock      the clock; may not be null
   */
  protected HttpOperationContext(
      ConfigT config,
      String entityName,
      String topicName,
      Map<String, ?> offset,
      Destination<SourceRecord> queue,
      HttpAsyncClient client,
      Time clock
  ) {
    super(config, entityName, topicName, (Map<String, Object>) offset, queue, clock);
    this.sharedClient = client;
    // Runs on every construction; the per-appender chain check stops repeated contexts from
    // stacking duplicate filters.
    addLoggingFilter();
  }

  public HttpAsyncClient httpClient() {
    return sharedClient;
  }

  /**
   * Called before each request is sent, with the proxy applied first. Any IOException from
   * building the header, such as an unreadable token reply, is rethrown as OAuthException, so
   * callers see a single failure type.
   */
  public void configureRequest(HttpRequestBase request, boolean forceAuthRefresh) throws OAuthException {
    addProxyIfApplicable(request);
    try {
      addAuthorizationHeader(request, forceAuthRefresh);
    } catch (IOException e) {
      throw new OAuthException(e);
    }
  }

  public String baseUrl() {
    return config().serviceUrl();
  }

  /**
   * Returns the value it added, or null when no Authorization header was set on the request.
   */
  protected String addAuthorizationHeader(
      HttpRequestBase request,
      boolean forceRefresh
  ) throws OAuthException, IOException {
    String authString = getAuthorizationHeader(forceRefresh);
    if (authString != null) {
      request.addHeader("Authorization", authString);
    }
    return authString;
  }

  protected String getAuthorizationHeader(boolean forceRefresh) throws OAuthException, IOException {
    String authString = this.authorizationHeader;
    // The cached value is used unless forceRefresh is set. HttpOperation passes true after a 401,
    // timeout or retriable status, so the next request rebuilds the header, and for OAuth2 that
    // means fetching a new token.
    if (authString != null && !forceRefresh) {
      return authString;
    }
    switch (config().authType()) {
      case BASIC:
        log.debug("Configuring Basic Authentication for this connection");
        // Username and password are joined with a colon and Base64-encoded over UTF-8 bytes; for
        // example "user:pw" becomes "Basic dXNlcjpwdw==".
        String userpass = String.format("%s:%s", config().authUsername(), config().authPassword().value());
        authString = String.format("Basic %s", new String(Base64.getEncoder().encode(userpass.getBytes(StandardCharsets.UTF_8)),
                                                          StandardCharsets.UTF_8));
        break;
      case OAUTH2:
        log.debug("Configuring OAuth2 Authentication for this connection");
        HttpPost oauthPostRequest = setupOAuthPostRequest(config());
        // The callback does nothing because the result is read synchronously from the returned
        // future just below.
        Future<HttpResponse> future = httpClient().execute(oauthPostRequest, new NoOpCallback());
        try {
          // Blocks the calling thread for up to 30 seconds. On timeout, interrupt or execution
          // failure the future is cancelled and an OAuthException is thrown, and the cached header
          // is left as it was.
          HttpResponse response = future.get(30, TimeUnit.SECONDS);
          int status = response.getStatusLine().getStatusCode();
          // A status outside 200 to 299 becomes an IOException carrying the response body as text,
          // which configureRequest then wraps in an OAuthException.
          if (!isSuccess(status)) {
            String error = EntityUtils.toString(response.getEntity());
            throw new IOException(String.format("HTTP Response code: %d, %s, url:%s : %s",
                                                status,
                                                response.getStatusLine().getReasonPhrase(),
                                                config().oauthTokenUrl(),
                                                error));
          }
          String oauthResponseString = EntityUtils.toString(response.getEntity());
          ObjectMapper mapper = new ObjectMapper();
          // The reply must parse as a JSON object, and the configured property picks the token.
          // For example, with property access_token and body {"access_token":"abc"}, the header
          // becomes "Bearer abc". A missing or null property raises an OAuthException that lists
          // the fields that were present.
          Map<String, Object> map = mapper.readValue(oauthResponseString, Map.class);
          if (map.get(config().oauthTokenProperty()) == null) {
            throw new OAuthException(String.format("Could not find auth token in '%s' field; response fields = %s",
                                                   config().oauthTokenProperty(),
                                                   map.keySet()));
          }
          authString = String.format("Bearer %s", map.get(config().oauthTokenProperty()));
        } catch (ExecutionException e) {
          // The underlying cause is kept as the OAuthException cause, and its message is copied
          // into the text.
          future.cancel(true);
          throw new OAuthException(String.format("Error completing OAuth token request %s: %s",
                                                 oauthPostRequest.getRequestLine(), e.getCause().getMessage()),
                                   e.getCause());
        } catch (InterruptedException e) {
          future.cancel(true);
          throw new OAuthException("Request Interrupted");
        } catch (TimeoutException e) {
          future.cancel(true);
          throw new OAuthException(String.format("Unable to complete OAuth token request %s within %d %s",
                                                 oauthPostRequest.getRequestLine(),
                                                 30,
                                                 TimeUnit.SECONDS.toString().toLowerCase()));
        }
        break;
      case BEARER:
        log.debug("Configuring Bearer Authentication for this connection");
        // Uses the configured static token directly, with no network call.
        authString = String.format("Bearer %s", config().bearerAuthToken().value());
        break;
      default:
        // no auth header
        break;
    }

    // Only non-null results are cached, so a failed OAuth attempt, which throws before reaching
    // this point, never replaces a previously cached header.
    if (authString != null) {
      authorizationHeader = authString;
    }
    return authString;
  }

  protected void addProxyIfApplicable(HttpRequestBase request) {
    // A proxy is applied only when the host is non-empty and the port is non-zero; for example, a
    // host with port 0 means the request goes direct. setConfig replaces any RequestConfig already
    // on the request with one that sets only the proxy.
    if (!Strings.isNullOrEmpty(config().proxyHost()) && config().proxyPort() != 0) {
      log.info("Establishing proxy host:port {}:{} for Http {}",
               config().proxyHost(),
               config().proxyPort(), request.getMethod());

      HttpHost proxy = new HttpHost(config().proxyHost(), config().proxyPort());
      RequestConfig proxyConfig = RequestConfig.custom().setProxy(proxy).build();
      request.setConfig(proxyConfig);
    }
  }

  /**
   * Accepts the inclusive range 200 to 299, matching HttpOperation.isSuccess; for example, 204
   * passes while 199 and 300 fail.
   */
  protected boolean isSuccess(int status) {
    return status > 199 && status < 300;
  }

  private static class DenyAuthorizationLoggingFilter extends Filter {
    private static final Set<String> APPLICABLE_LOGGERS = ImmutableSet.of(
        "org.apache.http.wire",
        "org.apache.http.headers"
    );

    @Override
    public int decide(LoggingEvent loggingEvent) {
      // Only the two Apache HTTP wire and header loggers are screened, and only when the rendered
      // text contains "Authorization". Everything else gets NEUTRAL, so later filters in the chain
      // still decide.
      if (loggingEvent != null
          && APPLICABLE_LOGGERS.contains(loggingEvent.getLoggerName())
          && loggingEvent.getRenderedMessage() != null
          && loggingEvent.getRenderedMessage().contains("Authorization")) {
        return Filter.DENY;
      }
      return Filter.NEUTRAL;
    }
  }

  /**
   * Walks the appender's filter chain through getNext and returns early if this filter type is
   * already there. This keeps it to one instance per appender, even when an appender is shared by
   * several loggers or many contexts are built.
   */
  private void addLoggingFilter(Appender appender) {
    Filter existingFilter = appender.getFilter();
    while (existingFilter != null) {
      if (existingFilter instanceof DenyAuthorizationLoggingFilter) {
        return;
      }

      existingFilter = existingFilter.getNext();
    }

    appender.addFilter(new DenyAuthorizationLoggingFilter());
  }

  @SuppressWarnings("unchecked")
  private void addLoggingFilter(org.apache.log4j.Logger logger) {
    Enumeration<Appender> appenders = logger.getAllAppenders();

    while (appenders.hasMoreElements()) {
      Appender appender = appenders.nextElement();
      addLoggingFilter(appender);
    }
  }

  @SuppressWarnings("unchecked")
  private void addLoggingFilter() {

    // The root logger is handled first, then each logger log4j currently knows. Loggers created
    // after this runs get no filter until another context is constructed.
    org.apache.log4j.Logger logger = LogManager.getRootLogger();
    addLoggingFilter(logger);

    Enumeration<org.apache.log4j.Logger> loggers = (Enumeration<org.apache.log4j.Logger>) LogManager.getCurrentLoggers();
    while (loggers.hasMoreElements()) {
      logger = loggers.nextElement();
      addLoggingFilter(logger);
    }
  }

  /**
   * Builds the client-credentials token request. grant_type is always sent, and scope is sent only
   * when non-blank. The client id and secret go either in a Basic Authorization header or as form
   * fields, depending on the send mode; any other mode raises an OAuthException.
   */
  protected HttpPost setupOAuthPostRequest(
      ConfigT config
  ) throws OAuthException, IOException {
    List<NameValuePair> urlParameters = new ArrayList<>();
    urlParameters.add(new BasicNameValuePair("grant_type", "client_credentials"));
    if (Strings.isNotBlank(config.oauthClientScope())) {
      urlParameters.add(new BasicNameValuePair("scope", config.oauthClientScope()));
    }
    HttpPost oauthPostRequest = new HttpPost(config.oauthTokenUrl());
    // The token request uses the same proxy settings as data requests.
    addProxyIfApplicable(oauthPostRequest);
    switch (config.oauthClientSendMode()) {
      case HEADER:
        log.debug("Setting credentials in request header");
        String auth = config.oauthClientId() + ":" + config.oauthClientSecret().value();
        byte[] encodedAuth = Base64.getEncoder().encode(auth.getBytes(StandardCharsets.UTF_8));
        String authHeader = "Basic " + new String(encodedAuth, StandardCharsets.UTF_8);
        oauthPostRequest.addHeader("Authorization", authHeader);
        break;
      case URL:
        log.debug("Setting credentials in url");
        urlParameters.add(new BasicNameValuePair("client_id", config.oauthClientId()));
        urlParameters.add(new BasicNameValuePair("client_secret", config.oauthClientSecret().value()));
        break;
      default:
        throw new OAuthException(String.format("Invalid option for OAuth2 client send mode: %s",
                                               config.oauthClientSendMode()));
    }
    // The pairs are form-encoded into the body, for example
    // grant_type=client_credentials&scope=read when a scope is configured.
    oauthPostRequest.setEntity(new UrlEncodedFormEntity(urlParameters));
    oauthPostRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
    return oauthPostRequest;
  }

  /**
   * Used when the caller waits on the returned future instead of reacting to callbacks.
   */
  protected static class NoOpCallback implements FutureCallback<HttpResponse> {
    @Override
    public void completed(HttpResponse response) {
    }

    @Override
    public void failed(Exception ex) {
    }

    @Override
    public void cancelled() {
    }
  }
}
