package io.confluent.connect.operations.http.operation;

import io.confluent.connect.operations.Operation;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for an operation that sends one HTTP request through the context's shared async client and
 * records the outcome in result(). Any 2xx is parsed. 401, 408, 504, 503 and 429 are retried after
 * a backoff, and every other status fails the result.
 */
public abstract class HttpOperation<ContextT extends HttpOperationContext<? extends HttpOperationConfig>>
    extends Operation<ContextT> {

  private static final Logger log = LoggerFactory.getLogger(HttpOperation.class);
  /**
   * Status 429 Too Many Requests, which isRetriable treats like 503.
   */
  protected static final int TOO_MANY_REQUESTS = 429;

  protected final String urlPath;
  /**
   * Set by every retry branch of handleResponseFailure. The next createRequest then has the
   * context rebuild the Authorization header instead of reusing its cached value.
   */
  private boolean refreshAuthorization = false;
  /**
   * Keys are lowercased full content-type strings, including any parameters. The first parser
   * registered for a type keeps it.
   */
  private final Map<String, HttpResponseParser> parsersByContentType = new HashMap<>();
  private ContentType preferredContentType;
  private Set<ContentType> allowedContentTypes = Collections.emptySet();
  private ContentType defaultContentType;
  /**
   * Counts failed() callbacks in a row. Any received response, whatever its status, resets it to
   * zero.
   */
  private int successiveConnectionFailures = 0;

  /**
   * Create an HTTP operation that executes its request asynchronously using the context's shared HTTP client.
   *
   * @param context    the context for this operation; may not be null
   * @param entityName the name for the entity; may be null
   * @param urlPath    the URL path for this request; may not be null
   * @param offset     the starting offset for this request; may be null
   */
  public HttpOperation(
      ContextT context,
      String entityName,
      String urlPath,
      Map<String, ?> offset
  ) {
    super(context, entityName, (Map<String, Object>) offset);
    // Only one leading slash is removed, so "/items" becomes "items" and "//items" becomes
    // "/items". A null path throws NullPointerException.
    this.urlPath = urlPath.startsWith("/") ? urlPath.substring(1) : urlPath;
  }

  /**
   * Register one or more response parsers that extract records from the response.
   *
   * @param parsers the response parsers
   * @return this operation for convenience
   */
  public HttpOperation<ContextT> registerResponseParsers(HttpResponseParser<ContextT>... parsers) {
    // Works on a copy because the published set is unmodifiable. Types from earlier calls are
    // kept, so registration accumulates across calls.
    Set<ContentType> allowedContentTypes = new HashSet<>(this.allowedContentTypes);
    for (HttpResponseParser<ContextT> parser : parsers) {
      if (parser != null) {
        List<ContentType> supportedContentType = parser.supportedContentTypes();
        if (!supportedContentType.isEmpty()) {
          // Only the first type of the first parser with a non-empty list ever becomes preferred.
          // Later registrations never change it.
          if (preferredContentType == null) {
            // Set the preferred content type as the first type in the list we register ...
            preferredContentType = supportedContentType.get(0);
          }
          allowedContentTypes.addAll(supportedContentType);
          supportedContentType.forEach(type -> {
            // putIfAbsent keeps an earlier parser for a type. Null parsers and parsers with no
            // types are skipped entirely.
            parsersByContentType.putIfAbsent(type.toString().toLowerCase(), parser);
          });
        }
      }
    }
    this.allowedContentTypes = Collections.unmodifiableSet(allowedContentTypes);
    return this;
  }

  /**
   * Set the default content type that is to be used if the response is received without a {@code Content-Type} header.
   *
   * @param mediaType the default media type
   * @return this operation for convenience
   */
  public HttpOperation<ContextT> defaultContentType(ContentType mediaType) {
    this.defaultContentType = mediaType;
    return this;
  }

  /**
   * Get the default content type that is used if the response is received without a {@code Content-Type} header.
   * It can be set via {@link #defaultContentType(ContentType)}.
   *
   * @return the default content type; may be null if not set
   */
  public ContentType defaultContentType() {
    return defaultContentType;
  }

  /**
   * Get the preferred content type for this operation.
   *
   * @return the preferred content type
   */
  public ContentType preferredContentType() {
    return preferredContentType;
  }

  /**
   * Get the allowed and supported content types for this operation, that are acceptable in processing the response.
   * @return the set of supported and allowed content types
   */
  public Set<ContentType> allowedContentTypes() {
    return allowedContentTypes;
  }

  @Override
  protected Future<Integer> doStart() {
    // A fresh request is built on every start, so a retry sees the current auth refresh flag and
    // offset.
    return executeRequest(createRequest());
  }

  /**
   * Create the request that will be sent to the server, with its headers and URI configured.
   *
   * @return the request
   */
  protected HttpRequestBase createRequest() {
    HttpRequestBase request = createBaseRequest();
    configureHeaders(request);
    request.setURI(requestUri());
    return request;
  }

  /**
   * Create the request that will be sent to the server. By default this creates an HTTP GET request, but subclasses
   * or connectors may override.
   *
   * @return the request that can be sent
   */
  protected HttpRequestBase createBaseRequest() {
    return new HttpGet();
  }

  /**
   * Configure the {@code Content-Type}, {@code Accept}, and authorization headers in the HTTP request. This will
   * find the suitable media type for the request, and it will setup the authorization header(s) if appropriate.
   *
   * @param request the request to be {@link HttpRequestBase#addHeader(String, String) updated}; may not be null
   */
  protected void configureHeaders(HttpRequestBase request) {
    // OAuthException passes through here even though this method declares no checked exception, so
    // it is unchecked and escapes doStart.
    context.configureRequest(request, refreshAuthorization);
    configureNonAuthHeaders(request);
  }

  /**
   * Configure the {@code Content-Type} and {@code Accept} headers in the HTTP request. This will
   * find the suitable media type for the request.
   *
   * @param request the request to be {@link HttpRequestBase#addHeader(String, String) updated}; may not be null
   */
  protected void configureNonAuthHeaders(HttpRequestBase request) {
    if (preferredContentType != null) {
      // Added only once some parser with a non-empty type list has been registered.
      request.addHeader("Content-Type", preferredContentType.toString());
    }
    // Adds one Accept header per allowed type. The order follows the set and is not fixed.
    allowedContentTypes().forEach(type -> request.addHeader("Accept", type.toString()));
  }

  protected final URI requestUri() {
    // URI.create throws IllegalArgumentException on a malformed string, so overrides of
    // requestUriString must return valid URI syntax.
    return URI.create(requestUriString(originalOffset()));
  }

  /**
   * May be overridden by subclasses to add additional path such as an offset.
   *
   * @param offset the original offset for this request
   * @return the URL string for the request
   * @see #originalOffset()
   */
  protected String requestUriString(Map<String, ?> offset) {
    return urlPath;
  }

  /**
   * Execute the request, classifying the response as a success or failure, and marking the result.
   *
   * @param request the request to be sent
   * @return the future that can be used to wait for this request to complete
   */
  protected Future<Integer> executeRequest(HttpRequestBase request) {
    // When the full response is awaited, the flag starts false and is set only after the callback
    // has finished marking the result. isDone then waits for that handling, not just for the
    // transport.
    AtomicBoolean completed = new AtomicBoolean(!waitToParseResponse());
    CountDownLatch handled = new CountDownLatch(waitToParseResponse() ? 1 : 0);
    FutureCallback<HttpResponse> callback = new FutureCallback<HttpResponse>() {
      @Override
      public void completed(HttpResponse response) {
        try {
          log.trace("Receive:  {}", request.getRequestLine());
          // An error status still counts as a working connection.
          successiveConnectionFailures = 0; // reset the count
          handleResponse(request, response);
        } catch (InterruptedException | IOException | RuntimeException e) {
          // Read, interrupt and parse errors (such as a parser's ConnectException) while handling
          // a response fail the result without a retry.
          handleRequestError(request, e);
          return;
        } finally {
          completed.set(true);
          handled.countDown();
        }
      }

      @Override
      public void failed(Exception ex) {
        try {
          // Incremented before the check, so the first failure is seen as 1.
          ++successiveConnectionFailures;
          handleConnectionFailure(request, ex);
        } finally {
          completed.set(true);
          handled.countDown();
        }
      }

      @Override
      public void cancelled() {
        try {
          handleRequestCancellation(request);
        } finally {
          completed.set(true);
          handled.countDown();
        }
      }
    };

    log.trace("Execute:  {}", request.getRequestLine());
    // Returns immediately. The callback runs later, when the client completes the exchange.
    Future<HttpResponse> future = context.httpClient().execute(request, callback);

    // Wraps the client future so that callers receive the record count from the result.
    return new Future<Integer>() {
      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
      }

      @Override
      public boolean isCancelled() {
        // Reports cancelled only after the cancellation callback has also finished.
        return future.isCancelled() && completed.get();
      }

      @Override
      public boolean isDone() {
        // Done only when the exchange has ended and the callback handling has finished, if it was
        // awaited.
        return future.isDone() && completed.get();
      }

      @Override
      public Integer get() throws InterruptedException, ExecutionException {
        // Waits on the client future and then on the callback handling, if it was awaited. A failed
        // or cancelled exchange throws here instead of returning a count.
        future.get();
        handled.await();
        return result().recordCount();
      }

      @Override
      public Integer get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        future.get(timeout, unit);
        return result().recordCount();
      }
    };
  }

  /**
   * Invoked when the request was cancelled.
   *
   * <p>By default this method will mark the {@link #result() operation result} as {@link OperationResult#cancel() cancelled}.
   *
   * @param request the request that was cancelled
   */
  protected void handleRequestCancellation(HttpUriRequest request) {
    result().cancel();
  }

  /**
   * Invoked when there was an unrecoverable error with the request other than connecting to the server.
   *
   * <p>By default this method will mark the {@link #result() operation result} as {@link OperationResult#fail(Exception) failed}
   * with the supplied exception.
   *
   * @param request the request that failed in an unrecoverable manner
   * @param e       the exception; may not be null
   */
  protected void handleRequestError(HttpUriRequest request, Exception e) {
    result().fail(e);
  }

  /**
   * Invoked when the request did not result in a connection or a timely response from a connected server.
   * This method will determine if the request can be retried, and if it can't then it simply
   * {@link #handleRequestError(HttpUriRequest, Exception) marks it as failed}.
   *
   * @param request the request that failed
   * @param e       the exception; may not be null
   */
  protected void handleConnectionFailure(HttpUriRequest request, Exception e) {
    // Only IOExceptions are retried, always after the same configured backoff. With maxRetries =
    // 3, failures 1 to 3 retry and the 4th fails the result.
    if (successiveConnectionFailures <= context.config().maxRetries() && e instanceof IOException) {
      result().failAndRetryAfter("Retrying due to: " + e.getMessage(), context.config().retryBackoff().toMillis());
    } else {
      handleRequestError(request, e);
    }
  }

  /**
   * Invoked when a response entity exists but the content type is not known.
   * This method will mark the result {@link OperationResult#fail(Exception) as failed}, but subclasses
   * can override this method.
   *
   * @param request   the original request; never null
   * @param response  the response; never null
   * @param mediaType the non-null media type in the response
   */
  protected void handleUnknownMediaType(HttpRequestBase request, HttpResponse response, ContentType mediaType) {
    result().fail(new ConnectException("Unknown media type: " + mediaType));
  }

  /**
   * Get the response entity, read it when the response was successful, and extract the records.
   * This will also update the state of the request so that the next request will get the next batch of records.
   *
   * @param request  the request
   * @param response the response
   * @throws IOException if there is an error reading the entity
   * @throws InterruptedException if the thread was interrupted while reading the entity or extracting the records
   */
  protected void handleResponse(HttpRequestBase request, HttpResponse response) throws IOException, InterruptedException {
    HttpEntity responseEntity = response.getEntity();
    // Checked before the status code, so a response without an entity skips both parsing and the
    // failure handling below.
    if (responseEntity == null) {
      log.debug("Response entity from {} was null", request.getRequestLine());
      return;
    }
    StatusLine status = response.getStatusLine();
    int code = status.getStatusCode();
    if (isSuccess(code)) {
      log.debug("Success:  {}", request.getRequestLine());
      log.trace("Response: {}", response);
      ContentType contentType = checkContentType(request, responseEntity);
      if (responseParserFor(contentType) == null) {
        handleUnknownMediaType(request, response, contentType);
      } else {
        handleSuccessfulResponse(request, responseEntity);
      }
    } else {
      // Its IOException for unexpected codes reaches the callback's catch and fails the result
      // without a retry.
      handleResponseFailure(request, response);
    }
  }

  /**
   * Extract the records from the entity of a successful response with the parser registered for
   * its content type. Subclasses may override to parse it another way.
   *
   * @param request        the request
   * @param responseEntity the entity of the successful response; never null
   * @throws IOException if the content type is not supported or the entity can't be read
   * @throws InterruptedException if the thread was interrupted while extracting the records
   */
  protected void handleSuccessfulResponse(HttpRequestBase request, HttpEntity responseEntity)
      throws IOException, InterruptedException {
    // A declared but unsupported type throws IOException, which fails the result in the
    // callback. A missing or unparsable header falls back to defaultContentType.
    ContentType contentType = checkContentType(request, responseEntity);
    // The lookup uses the full string. "application/json; charset=UTF-8" only matches a parser
    // registered with exactly that type, ignoring case.
    responseParserFor(contentType).parseResponse(request, responseEntity, result());
  }

  protected void handleResponseFailure(HttpRequestBase request, HttpResponse response) throws IOException {
    StatusLine status = response.getStatusLine();
    int code = status.getStatusCode();
    // 401 and 408/504 use the configured backoff. Only 503/429 honour Retry-After, and all three
    // force an auth refresh.
    if (isAuthorizationFailure(code)) {
      // Could be that our OAuth token expired, so use a backoff ...
      result().failAndRetryAfter(status.getReasonPhrase(), context.config().retryBackoff().toMillis());
      // Do update request on next poll
      refreshAuthorization = true;
      log.debug("Failure:  {} {} from request {}", code, status.getReasonPhrase(), request.getRequestLine());
    } else if (isTimeout(code)) {
      // The request timed out, so use a backoff ...
      result().failAndRetryAfter(status.getReasonPhrase(), context.config().retryBackoff().toMillis());
      // Do update request on next poll
      refreshAuthorization = true;
      log.debug("Timeout:  {} {} from request {}", code, status.getReasonPhrase(), request.getRequestLine());
    } else if (isRetriable(code)) {
      // The service is temporarily unavailable ...
      failAndRetryAfter(status.getReasonPhrase(), minimumRetryTime(response));
      // Do update request on next poll
      refreshAuthorization = true;
      log.debug("Retry:    {} {}, retry with delay={} from {}",
                code, status.getReasonPhrase(), delayMillis(), request.getRequestLine());
    } else {
      // Fail on all other status codes ...
      handleUnexpectedResponseFailure(request, response);
    }
  }

  protected void handleUnexpectedResponseFailure(HttpRequestBase request, HttpResponse response) throws IOException {
    // Fail on all other status codes ...
    StatusLine status = response.getStatusLine();
    int code = status.getStatusCode();
    // The callback turns this into result().fail, so unexpected codes are never retried.
    throw new IOException(String.format("HTTP Response code %d: %s for request %s", code, status.getReasonPhrase(),
                                        request.getRequestLine()));
  }

  protected void failAndRetryAfter(String reason, Duration retryAfter) {
    // Null means no retry header gave a usable value.
    if (retryAfter == null) {
      // we use the default backoff
      retryAfter = context.config().retryBackoff();
    }
    result().failAndRetryAfter(reason, retryAfter.toMillis());
  }

  protected Duration minimumRetryTime(HttpResponse response) {
    // Takes the smallest delay among the listed headers that are present. With "Retry-After: 120"
    // this is 120000 ms. No matching header yields null.
    Optional<Long> minRetryMillis = retryHeaders().stream()
                                                  .filter(Objects::nonNull)
                                                  .map(name -> response.getFirstHeader(name))
                                                  .filter(Objects::nonNull)
                                                  .map(NameValuePair::getValue)
                                                  .map(this::millisecondsUntil)
                                                  .min(Long::compareTo);
    return minRetryMillis.isPresent() ? Duration.ofMillis(minRetryMillis.get()) : null;
  }

  /**
   * Get the names of the HTTP response headers that should be examined to find the next retry time delay.
   *
   * @return the ordered list of HTTP response headers; never null but possibly empty
   */
  protected List<String> retryHeaders() {
    return Collections.singletonList("Retry-After");
  }

  /**
   * A numeric value is seconds, so "30" gives 30000 ms. Otherwise the value is parsed as an HTTP
   * date and measured against the context clock. Past dates and negative numbers clamp to 0.
   */
  protected long millisecondsUntil(String value) {
    long millis;
    try {
      // it's a number, the number of seconds after which to retry:
      millis = TimeUnit.SECONDS.toMillis(Long.parseLong(value));
    } catch (NumberFormatException e) {
      // it's a datetime, given in RFC1123 format:
      Date date = DateUtils.parseDate(value);
      millis = date.getTime() - context.clock().milliseconds();
    }
    return Math.max(0, millis);
  }

  /**
   * @param statusCode the HTTP response status code
   * @return true if the status is considered a success
   */
  protected boolean isSuccess(int statusCode) {
    // 200 to 299 inclusive.
    return statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES;
  }

  /**
   * @param statusCode the HTTP response status code
   * @return whether this status code indicates the HTTP authorization failed
   */
  protected boolean isAuthorizationFailure(int statusCode) {
    return statusCode == HttpStatus.SC_UNAUTHORIZED;
  }

  /**
   * @param statusCode the HTTP response status code
   * @return whether this status code indicates the HTTP call timed out
   */
  protected boolean isTimeout(int statusCode) {
    return statusCode == HttpStatus.SC_REQUEST_TIMEOUT
        || statusCode == HttpStatus.SC_GATEWAY_TIMEOUT;
  }

  /**
   * @param statusCode the HTTP response status code
   * @return whether this status code indicates the HTTP call should be retried after the appropriate waiting period
   */
  protected boolean isRetriable(int statusCode) {
    return statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE
        || statusCode == TOO_MANY_REQUESTS;
  }

  /**
   * Throws only for a declared type that is not allowed. Parse errors are logged at debug level
   * and treated like a missing header.
   */
  protected ContentType checkContentType(HttpRequestBase request, HttpEntity responseEntity) throws IOException {
    Header contentType = responseEntity.getContentType();
    if (contentType != null) {
      String value = contentType.getValue();
      try {
        ContentType type = ContentType.parse(value);
        if (!isSupportedContentType(type)) {
          throw new IOException(String.format("Unsupported content type '%s' for request %s", type, request.getRequestLine()));
        }
        return type;
      } catch (IllegalArgumentException e) {
        log.debug("Unexpected content type '{}' for request {}", value, request.getRequestLine());
      }
    }
    return defaultContentType;
  }

  protected boolean isSupportedContentType(ContentType contentType) {
    String type = contentType.toString();
    // Compares whole strings ignoring case, parameters included, so "application/json" does not
    // match "application/json; charset=UTF-8".
    return allowedContentTypes().stream().anyMatch(it -> it.toString().equalsIgnoreCase(type));
  }

  /**
   * Return whether this connector should wait to process the response until it receives the entire response,
   * or to start processing the response as soon as it starts receiving the response.
   *
   * <p>The default implementation returns {@code true} to get the entire response before processing it,
   * but subclasses can override.
   *
   * @return true if the entire response should be received before processing it, or false if the processing can
   *         start before the entire response is received.
   */
  protected boolean waitToParseResponse() {
    // Returning false makes isDone and isCancelled ignore whether callback handling has finished.
    return true;
  }

  /**
   * Reset this operation before it is retried.
   */
  @Override
  protected void resetForRetry() {
    // nothing else to do
    super.resetForRetry();
  }

  /**
   * Determine whether this operation has a next page URL that can be immediately followed.
   *
   * @return true if there is a next page URL
   * @see #originalOffset()
   * @see #requestUriString(Map)
   */
  protected boolean hasNextPage() {
    return !result().nextPageUrls().isEmpty();
  }

  protected HttpResponseParser responseParserFor(ContentType contentType) {
    // Lowercased the same way as in registerResponseParsers.
    return parsersByContentType.get(contentType.toString().toLowerCase());
  }

  @Override
  public String description() {
    return String.format("HttpOperation with base URL: %s, entity name: %s, and offset: %s", context.baseUrl(), name, originalOffset());
  }
}
