/*
 * Base for HTTP operations that page through one entity of a GitHub repository: it builds a
 * response parser, sends extra request headers, records every response header and sorts failures
 * into retry cases. handleResponse stores the headers and ETag on the result, then for a success
 * status passes the body to the parser chosen by content type, first telling it from the Link
 * header whether this is the last page. Failures go to handleResponseFailure, which derives retry
 * delays for GitHub rate limits and server errors and otherwise defers to the parent. Subclasses
 * supply the URL and may override createParser and createNextOperations to chain page requests.
 */
package io.confluent.connect.github.operations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.GithubParserUtil;
import io.confluent.connect.github.parsers.GithubResponseParser;
import io.confluent.connect.operations.http.operation.HttpOperation;
import io.confluent.connect.utils.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GithubOperation extends HttpOperation<GithubOperationContext> {

  private static final Logger log = LoggerFactory.getLogger(GithubOperation.class);

  public static final String OFFSET_SINCE = "since";
  public static final String OFFSET_PAGE_ETAG = "etag";
  public static final String OFFSET_ID = "id";
  public static final String IF_NONE_MATCH = "If-None-Match";
  public static final int RESULTS_PER_PAGE = 100;
  private static final String X_RATE_LIMIT_RESET_TAG = "X-RateLimit-Reset";
  private static final String X_RATE_LIMIT_REMAINING = "X-RateLimit-Remaining";
  private static final String ABUSE_RATE_LIMITS = "abuse-rate-limits";
  /**
   * Extra headers added to each request by configureNonAuthHeaders; subclasses fill it through
   * addRequestHeader, for example with If-None-Match.
   */
  private final Map<String, String> requestHeaders;
  /**
   * Headers of the latest response keyed by exact name, so lookups are case-sensitive and a
   * repeated header keeps its last value.
   */
  private Map<String, String> responseHeaders;
  private GithubResponseParser responseParser;
  /**
   * Backoff retries taken by this instance; it widens the random delay and is compared against
   * maxRetries.
   */
  private int retryAttempt;

  public GithubOperation(
      GithubOperationContext context,
      GithubEntity entityName,
      String urlPath,
      Map<String, ?> offset
  ) {
    super(
        context,
        entityName.name().toLowerCase(),
        urlPath,
        offset
    );
    requestHeaders = new HashMap<>();
    responseHeaders = new HashMap<>();
    // createParser is a virtual call from a constructor, so a subclass override runs before that
    // subclass's own fields are initialized.
    responseParser = createParser(entityName, GithubParserUtil.getPageNoFromUrl(urlPath));
    registerResponseParsers(responseParser);
  }

  public GithubOperation(
      GithubOperationContext context,
      String entityName,
      String urlPath,
      Map<String, ?> offset,
      GithubResponseParser responseParser
  ) {
    super(
        context,
        entityName,
        urlPath,
        offset
    );
    requestHeaders = new HashMap<>();
    responseHeaders = new HashMap<>();
    // The parser is shared with the previous page's operation, so its page number is reset from
    // the new URL and its record counter to zero.
    this.responseParser = responseParser;
    responseParser.pageNum(GithubParserUtil.getPageNoFromUrl(urlPath));
    responseParser.recordNum(0);
    registerResponseParsers(responseParser);
  }

  /**
   * Get the since date-time stored in the offset.
   *
   * @param offset the offset from the last previous successful record; may be null
   * @return the offset's '{@value #OFFSET_SINCE}' property, or null;
   */
  public static String since(Map<String, ?> offset) {
    return offset != null ? (String) offset.get(OFFSET_SINCE) : null;
  }

  /**
   * Get the page etag stored in the offset.
   *
   * @param offset the offset from the last previous successful record; may be null
   * @return the offset's '{@value #OFFSET_PAGE_ETAG}' property, or null;
   */
  public static String etag(Map<String, ?> offset) {
    return offset != null ? (String) offset.get(OFFSET_PAGE_ETAG) : null;
  }

  /**
   * Get the record identifier stored in the offset.
   * @param offset the offset from the last previous successful record; may be null
   * @return the offset's '{@value #OFFSET_ID}' property, or null;
   */
  public static String id(Map<String, ?> offset) {
    return offset != null ? (String) offset.get(OFFSET_ID) : null;
  }

  @Override
  protected GithubOperationResult createResult(GithubOperationContext context) {
    return new GithubOperationResult(context, originalOffset(), null);
  }

  protected GithubResponseParser createParser(GithubEntity entityName, int pageNo) {
    return new GithubResponseParser(repository(), entityName, pageNo);
  }

  protected GithubResponseParser responseParser() {
    return responseParser;
  }

  @Override
  protected void configureNonAuthHeaders(HttpRequestBase request) {
    super.configureNonAuthHeaders(request);
    // These go in after the parent's defaults, and addHeader appends, so a name the parent also
    // sets is sent twice.
    requestHeaders.forEach(request::addHeader);
  }

  @Override
  public GithubOperationResult result() {
    return (GithubOperationResult) super.result();
  }

  @Override
  public void handleResponse(
      HttpRequestBase request,
      HttpResponse response
  ) throws IOException, InterruptedException {
    // Captured first because the ETag, Link and rate-limit lookups here and in
    // createNextOperations all read this map.
    addResponseHeaders(response);

    GithubOperationResult result = result();
    result.etag(getResponseHeaderValue("ETag"));

    HttpEntity responseEntity = response.getEntity();
    // A response without a body counts as success with nothing parsed.
    if (responseEntity == null) {
      log.debug("Response entity from {} was null", request.getRequestLine());
      result.succeed("Operation completed successfully");
      return;
    }

    StatusLine status = response.getStatusLine();
    int code = status.getStatusCode();

    if (isSuccess(code)) {
      log.trace("Success:  {}", request.getRequestLine());
      ContentType contentType = checkContentType(request, responseEntity);
      GithubResponseParser parser = (GithubResponseParser) responseParserFor(contentType);
      if (parser == null) {
        handleUnknownMediaType(request, response, contentType);
      } else {
        String link = getResponseHeaderValue("Link");
        // No next link in the Link header means this is the last page, and the parser learns that
        // before parsing.
        parser.lastPage(GithubParserUtil.parseNextPageUrl(link) == null);
        result.lastPage(GithubParserUtil.parseLastPageUrl(link));
        parser.parseResponse(request, responseEntity, result);
        result.succeed("Operation completed successfully");
      }
      return;
    }

    handleResponseFailure(request, response);
  }

  @Override
  protected void handleResponseFailure(
      HttpRequestBase request,
      HttpResponse response
  ) throws IOException {

    StatusLine status = response.getStatusLine();
    int code = status.getStatusCode();
    String responseBody = responseBody(response.getEntity());
    log.debug("Failure:  Api response {}", responseBody);

    // Branch order matters: the three rate-limit tests all require 403, going from remaining count
    // 0, to any Retry-After, to any 403 whose body mentions abuse-rate-limits; another 403 falls
    // through to the parent.
    if (isAuthorizationFailure(code)) {
      handleUnexpectedResponseFailure(request, response);

    } else if (isRateLimitReached(code)) {
      // Github's primary rate limit has exceeded, hence retry till actual reset time is reached
      result().failAndRetryAfter(
          status.getReasonPhrase(),
          Long.parseLong(getResponseHeaderValue(X_RATE_LIMIT_RESET_TAG))
              * 1000
              - context.clock().milliseconds()
      );

    } else if (isSecondaryRateLimitReached(code)) {
      // Github's secondary rate limit has exceeded, hence retry after the Retry-After time.
      result().failAndRetryAfter(
          status.getReasonPhrase(),
          Long.parseLong(getResponseHeaderValue("Retry-After")) * 1000
      );

    } else if (isRateLimitAbused(code) && responseBody.contains(ABUSE_RATE_LIMITS)) {
      // Github's abuse rate limit has exceeded, hence retry based on exponential
      // backoff timer.
      result().failAndRetryAfter(status.getReasonPhrase(), retryTime(request, response));

    } else if (isServerSideError(code)) {
      // Server side failures, spend retry budget with exponential backoff timer
      result().failAndRetryAfter(status.getReasonPhrase(), retryTime(request, response));

    } else {
      super.handleResponseFailure(request, response);
    }
  }

  private boolean isRateLimitReached(int statusCode) {
    String rateLimitRemaining = getResponseHeaderValue(X_RATE_LIMIT_REMAINING);
    return statusCode == 403
           && !Strings.isNullOrEmpty(rateLimitRemaining)
           && Integer.parseInt(rateLimitRemaining) == 0;
  }

  private boolean isSecondaryRateLimitReached(int statusCode) {
    String retryAfter = getResponseHeaderValue("Retry-After");
    return statusCode == 403
           && !Strings.isNullOrEmpty(retryAfter);
  }

  private boolean isRateLimitAbused(int statusCode) {
    // Only the status is checked here; the caller also requires the abuse text in the body.
    return statusCode == 403;
  }

  private boolean isServerSideError(int statusCode) {
    // Treats every code from 500 upward as a server error.
    return statusCode >= 500;
  }

  private String responseBody(
      HttpEntity responseEntity
  ) throws IOException {
    // Stays empty when there is no entity or stream, or the length is zero or unknown (negative),
    // as with chunked bodies.
    String responseBody = "";
    if (responseEntity != null
        && responseEntity.getContent() != null
        && responseEntity.getContentLength() > 0L) {

      String contentType = responseHeaders.get("Content-Type");
      // JSON bodies are parsed and re-serialized compactly with Jackson; anything else is read as
      // UTF-8 text.
      if (contentType != null
          && contentType.contains(ContentType.APPLICATION_JSON.toString())) {
        responseBody = new ObjectMapper()
            .readValue(responseEntity.getContent(), JsonNode.class)
            .toString();
      } else {
        responseBody = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8.name());
      }
    }
    return responseBody;
  }

  private long retryTime(
      HttpRequestBase request,
      HttpResponse response
  ) throws IOException {
    if (retryAttempt < context.config().maxRetries()) {
      long seed = Math.abs(ThreadLocalRandom.current().nextInt());
      // The random value modulo 10000 is shifted left by the attempt count and then clamped
      // between 1000 ms and retryBackoff; for example 123456 on attempt 2 gives 3456 << 2 = 13824,
      // capped to 10,000 with a 10-second backoff.
      seed = Math.abs((seed % 10000L) << retryAttempt);
      long retryTime = Math.max(seed, 1000);
      retryTime = Math.min(retryTime, context.config().retryBackoff().toMillis());
      retryAttempt++;
      return retryTime;
    }
    // Once maxRetries is spent, the failure goes to handleUnexpectedResponseFailure and 0 is
    // returned as the delay.
    handleUnexpectedResponseFailure(request, response);
    return 0;
  }

  protected void addRequestHeader(String headerName, String headerValue) {
    // A later value for the same name replaces the earlier one.
    this.requestHeaders.put(headerName, headerValue);
  }

  public String getResponseHeaderValue(String name) {
    return responseHeaders.get(name);
  }

  public String urlPath() {
    return urlPath;
  }

  public String repository() {
    return context.repository();
  }

  public void addResponseHeaders(HttpResponse response) {
    Arrays.stream(response.getAllHeaders()).forEach(header -> {
      this.responseHeaders.put(header.getName(), header.getValue());
    });
  }
}
