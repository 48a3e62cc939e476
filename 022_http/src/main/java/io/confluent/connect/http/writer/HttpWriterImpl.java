/*
 * Buffers Kafka sink records into batches and sends each batch as one HTTP PUT, POST or PATCH
 * request, while records with null values are failed on, sent as DELETE requests, logged or
 * ignored, as configured. write groups records by a key pattern built from each record's topic and
 * key, and it sends a batch when a record with different headers arrives, when the batch reaches
 * the maximum size, and at the end of the call. sendBatch resolves the URL, formats the body,
 * copies the record headers onto the shared request and runs it with retries and backoff, then
 * clears the batch. batches and headersMap are keyed by the same pattern and are always added to
 * and removed from together. One request object is reused and changed for every send, so sends run
 * one after another.
 */
package io.confluent.connect.http.writer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.confluent.connect.http.HeaderConfigParser;
import io.confluent.connect.http.TemplateUrlUtils;
import io.confluent.connect.http.config.BehaviorOnError;
import io.confluent.connect.http.config.BehaviorOnNullValues;
import io.confluent.connect.http.config.HttpSinkConfig;
import io.confluent.connect.http.config.RequestMethod;
import io.confluent.connect.http.exception.NullRecordException;
import io.confluent.connect.http.exception.ReportingFailureException;
import io.confluent.connect.http.exception.RequestFailureException;
import io.confluent.connect.reporter.Reporter;
import io.confluent.connect.utils.retry.BackoffPolicies;
import io.confluent.connect.utils.retry.RetriableHttpStatusCodes;
import io.confluent.connect.utils.retry.RetryCounter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.Nullable;

import org.apache.commons.text.StringSubstitutor;
import org.apache.http.Consts;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.header.Header;
import org.apache.kafka.connect.header.Headers;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpWriterImpl implements HttpWriter {

  private static final Logger log = LoggerFactory.getLogger(HttpWriterImpl.class);
  /**
   * Both placeholders are replaced as literal text with String.replace, in the batch key pattern
   * and in the URL.
   */
  private static final String TOPIC_PLACEHOLDER = "${topic}";
  private static final String KEY_PLACEHOLDER = "${key}";
  private final HttpSinkConfig config;
  /**
   * Pending records grouped by their resolved batch key pattern.
   */
  private final Map<String, List<SinkRecord>> batches = new HashMap<>();
  private final CloseableHttpClient httpClient;
  /**
   * A single request object reused for every batch: the constructor adds auth and config headers
   * once, and each send overwrites the URI and entity and adds, then removes, the record headers.
   */
  private final HttpEntityEnclosingRequestBase request;

  /*
   A separate json batch formatter to format url template variables.
   Currently this would be used when batching is being done and the
   url contains template variables. During batching, the batch size
   would always be 1 when url templating is used.
   This conditional formatter will be used then to relay the
   single json record and then extract the templates from within
  */
  BodyFormatter jsonBodyFormatter;
  /**
   * Created only when null values are set to DELETE, and sendDelete is reached only in that case.
   */
  @Nullable
  private final HttpRequestBase deleteRequest;
  /**
   * Headers of the record that started each batch; a record joins a batch only when its headers
   * equal these.
   */
  private final Map<String, Headers> headersMap = new HashMap<>();
  private final BehaviorOnError behaviorOnError;
  private final RetriableHttpStatusCodes retriableHttpStatusCodes;
  private final BodyFormatter bodyFormatter;
  private final HttpReporterFactory httpReporterFactory;
  private final AuthHandlerFactory.AuthHandler authHandler;
  private final HeaderConfigParser headerConfigParser;

  /**
   * jsonBodyFormatter is assigned only here, after the delegated constructors run;
   * getFormattedUrl(List) reads it only when the URL still holds template tokens after key and
   * topic substitution.
   */
  public HttpWriterImpl(HttpSinkConfig config, Reporter reporter) throws IOException {
    this(config, reporter, new HttpClientFactory(config).createClient());
    this.jsonBodyFormatter = new BodyFormatterFactory.JsonBodyFormatter(config);
  }

  HttpWriterImpl(
      HttpSinkConfig config,
      Reporter reporter,
      CloseableHttpClient httpClient) throws IOException {
    this(config,
        reporter,
        httpClient,
        AuthHandlerFactory.createAuthFactory(config, httpClient));
  }

  /**
   * authHandler and headerConfigParser are assigned before configureRequest runs, because
   * configureRequest uses both.
   */
  HttpWriterImpl(
      HttpSinkConfig config,
      Reporter reporter,
      CloseableHttpClient httpClient,
      AuthHandlerFactory.AuthHandler authHandler) throws IOException {
    this.config = config;
    this.httpReporterFactory = new HttpReporterFactory(
        config.reportErrorAs(),
        reporter,
        config.behaviorOnError());
    this.httpClient = httpClient;
    this.authHandler = authHandler;
    this.retriableHttpStatusCodes = config.getRetriableStatusCodes();
    this.bodyFormatter = BodyFormatterFactory.create(config);
    this.behaviorOnError = config.behaviorOnError();
    this.request = createRequest(config.getRequestMethod());
    this.headerConfigParser = HeaderConfigParser.getInstance();
    configureRequest(request);
    // The DELETE request gets the same auth and config headers as the main request.
    if (config.getBehaviorOnNullValues() == BehaviorOnNullValues.DELETE) {
      deleteRequest = new HttpDelete();
      configureRequest(deleteRequest);
    } else {
      deleteRequest = null;
    }
  }

  /**
   * Any request method other than PUT, POST or PATCH is rejected when the writer is built, before
   * any record is seen.
   */
  private HttpEntityEnclosingRequestBase createRequest(RequestMethod method) {
    switch (method) {
      case PUT:
        return new HttpPut();
      case POST:
        return new HttpPost();
      case PATCH:
        return new HttpPatch();
      default:
        throw new ConnectException("Unsupported method " + method);
    }
  }

  /**
   * When there is a status code, the configured retriable codes alone decide. Otherwise only
   * socket errors, timeouts and a missing response count as retriable, so an error such as a bad
   * URL fails at once.
   */
  private boolean isRetriable(RequestFailureException rfe) {
    // Ok to retry status code even if result was not produced.
    if (rfe.statusCode() != null) {
      return retriableHttpStatusCodes.shouldRetry(rfe.statusCode());
    }

    // Otherwise look for specific exceptions that we also might want to retry.
    return rfe.exception() instanceof SocketException
        || rfe.exception() instanceof SocketTimeoutException
        || rfe.exception() instanceof ConnectTimeoutException
        || rfe.exception() instanceof NoHttpResponseException;
  }

  /**
   * Auth is set up first; then the header config string is split by the configured separator and
   * each header is added.
   */
  private void configureRequest(HttpRequestBase requestBase) throws IOException {
    authHandler.configureAuthentication(requestBase);
    headerConfigParser
        .parseHeadersConfig("headers", config.getHeaders(), config.getHeaderSeparator())
        .forEach(requestBase::addHeader);
  }

  /**
   * The reporter is closed by try-with-resources after the final flush, or when a
   * NullRecordException or ConnectException leaves the loop.
   */
  @Override
  public void write(Collection<SinkRecord> records) throws NullRecordException {
    try (HttpAsyncReporter reporter = httpReporterFactory.createReporter()) {
      for (SinkRecord record : records) {
        // Example: pattern "${topic}-${key}" with topic "orders" and key 42 gives "orders-42"; a
        // null key gives "orders-". Unlike the URL, these values are not encoded.
        String formattedKeyPattern = config.getBatchKeyPattern()
            .replace(KEY_PLACEHOLDER, record.key() == null ? "" : record.key().toString())
            .replace(TOPIC_PLACEHOLDER, record.topic());
        if (record.value() != null) {
          // A record joins an existing batch only when the pattern matches and its headers equal
          // the batch's stored headers.
          if (batches.containsKey(formattedKeyPattern)
              && headersMap.containsKey(formattedKeyPattern)
              && record.headers().equals(headersMap.get(formattedKeyPattern))) {
            batches.get(formattedKeyPattern).add(record);
          } else {
            // A header change sends the old batch first, so records with the same pattern go out
            // in arrival order.
            if (batches.containsKey(formattedKeyPattern)) {
              sendBatch(reporter, formattedKeyPattern);
            }
            // A mutable list is needed, because later records with the same pattern and headers
            // are appended to it.
            batches.put(formattedKeyPattern, new ArrayList<>(Collections.singletonList(record)));
            headersMap.put(formattedKeyPattern, record.headers());
          }
          // The size is checked after the record is added, so a maximum batch size of 1 sends
          // every record at once.
          if (batches.get(formattedKeyPattern).size() >= config.getBatchMaxSize()) {
            sendBatch(reporter, formattedKeyPattern);
          }
        } else {
          // Null values never join a batch; the configured behaviour for them decides the outcome.
          handleTombstone(record, formattedKeyPattern, reporter);
        }
      }
      // Flush all remaining batches.
      flushBatches(reporter);
    }
  }

  /*
    Resolves the template tokens left in the URL from the fields of the
    single record's JSON body.
    */
  String getFormattedUrl(List<SinkRecord> records) {
    // Any exception here, including the ConnectExceptions thrown below, is wrapped in a
    // ConnectException. sendBatch does not catch that type, so it leaves write.
    try {
      // Key and topic come from the first record only; that is enough because templated URLs
      // permit only one record.
      String keyAndTopicSubstitutedURL = getFormattedUrl(records.get(0));
      // With no tokens left, the URL is returned for a batch of any size.
      if (!TemplateUrlUtils.doesUrlContainInterestingTemplateTokens(keyAndTopicSubstitutedURL)) {
        return keyAndTopicSubstitutedURL;
      }

      String url = keyAndTopicSubstitutedURL;
      if (records.size() > 1) {
        throw new ConnectException("Batch size with template URL should be 1.");
      }
      // Capture all the tokens present in the URL
      Set<String> interestingObjects =
          TemplateUrlUtils.getInterestingTemplateTokensFromUrl(url);
      // The record is formatted with the JSON formatter, whatever the configured body format, and
      // batch wrapping is then removed so that one JSON object can be parsed.
      String formattedBody = jsonBodyFormatter.formatBody(records);
      // Strip out the batch prefix, suffix and array markers from the payload
      formattedBody = extractJsonPayload(formattedBody);
      // Parse the record as a json object
      JsonObject root = JsonParser.parseString(formattedBody).getAsJsonObject();
      // We will store the key value pairs corresponding to each template token.
      Map<String, String> valuesMap = new HashMap<>();
      // Loop through each template token to get the value from the records.
      for (String object : interestingObjects) {
        /*
          Get all the tokens, they are separated by '.'
          For example - node.child.grandchild
        */
        StringTokenizer objectTokenizer = new StringTokenizer(object, ".");
        /*
          Start from the root
        */
        JsonObject currentNode = root;
        // Iterate all the tokens.
        while (objectTokenizer.hasMoreTokens()) {
          String token = objectTokenizer.nextToken();
          // Each dotted segment is looked up in the object reached by the segments before it.
          JsonElement element = currentNode.get(token);
          // Template parameter token must be present.
          if (element == null) {
            throw new ConnectException("Template parameter: " + object
                + " expected in the URL is not present in the Kafka record.");
          }
          /*
               We need to iterate further IFF the current node is of JSONObject.
              Otherwise it has to be JSONPrimitive to assign the values.
          */
          if (element instanceof JsonObject) {
            currentNode = (JsonObject) element;
          } else if (element instanceof JsonPrimitive) {
            // The value is encoded and stored under the full dotted token. Example: body
            // {"user":{"id":7}} and token user.id go root, then user, then id, and give "7".
            valuesMap.put(object, UriUtils.encodePathComponent(element.getAsString()));
          } else {
            // Arrays and JSON nulls can't fill a URL segment, so they end the whole URL
            // resolution.
            throw new ConnectException("Unsupported literal: " + element
                + " encountered in the Kafka record.");
          }
        }
      }
      // StringSubstitutor replaces each ${token} in the URL with the value found for it.
      StringSubstitutor sub = new StringSubstitutor(valuesMap);
      url = sub.replace(url);
      return url;
    } catch (Exception e) {
      throw new ConnectException(e);
    }
  }

  /**
   * Only the ${key} and ${topic} placeholders are replaced here, each encoded as a path component;
   * any other template tokens stay for getFormattedUrl(List).
   */
  String getFormattedUrl(SinkRecord record) {
    try {
      return config.getHttpApiUrl()
          // null keys are encoded as empty
          .replace(KEY_PLACEHOLDER, record.key() == null
              ? ""
              : UriUtils.encodePathComponent(record.key().toString()))
          .replace(TOPIC_PLACEHOLDER, UriUtils.encodePathComponent(record.topic()));
    } catch (UnsupportedEncodingException e) {
      throw new ConnectException(e);
    }
  }

  String extractJsonPayload(String formattedBody) {
    // The prefix is removed only when the body starts with it.
    int prefixIndex = formattedBody.indexOf(config.getBatchPrefix());
    formattedBody = prefixIndex == 0
        ? formattedBody.substring(config.getBatchPrefix().length()) : formattedBody;
    // The suffix is removed only when it is at the very end of the body.
    int suffixIndex = formattedBody.lastIndexOf(config.getBatchSuffix());
    formattedBody = (
        (suffixIndex != -1) && (suffixIndex == (formattedBody.length() - config.getBatchSuffix().length())))
        ? formattedBody.substring(0, suffixIndex) : formattedBody;
    /*
      strip the json array markers if they had been provided to transform
      the payload into a valid payload
    */
    if (config.isBatchJsonAsArray()) {
      // This always drops the first and last characters, e.g. "[{"a":1}]" becomes "{"a":1}", so
      // the body must be at least two characters long.
      formattedBody = formattedBody.substring(1, formattedBody.length() - 1);
    }
    return formattedBody;
  }

  private void handleTombstone(
      SinkRecord record,
      String formattedKeyPattern,
      HttpAsyncReporter reporter) throws NullRecordException {
    // NullRecordException is not caught in write, so the whole write call stops at this record.
    if (config.getBehaviorOnNullValues() == BehaviorOnNullValues.FAIL) {
      String errorMsg = String.format(
          "Found record with topic=%s, partition=%s, offset=%s and key=%s having value as"
              + " NULL, failing the Connect task.",
          record.topic(),
          record.kafkaPartition(),
          record.kafkaOffset(),
          record.key());
      throw new NullRecordException(errorMsg);
    } else if (config.getBehaviorOnNullValues() == BehaviorOnNullValues.DELETE) {
      // Pending records with the same key pattern are sent first, so the DELETE reaches the server
      // after earlier writes for that pattern.
      if (config.sendDeleteInOrder()) {
        sendBatch(reporter, formattedKeyPattern);
      }
      sendDelete(record, reporter);
    } else if (config.getBehaviorOnNullValues() == BehaviorOnNullValues.LOG) {
      log.warn("Record with topic={}, partition={}, offset={} and key={} having value as NULL,"
              + " ignoring and processing subsequent records.",
          record.topic(),
          record.kafkaPartition(),
          record.kafkaOffset(),
          record.key());
    } else {
      // Any other setting drops the record, with only a trace log.
      log.trace("Ignoring record with topic={}, partition={}, offset={} and key={} having value"
              + " as NULL and processing subsequent records.",
          record.topic(),
          record.kafkaPartition(),
          record.kafkaOffset(),
          record.key());
    }
  }

  private void flushBatches(HttpAsyncReporter reporter) {
    // The keys are copied first because sendBatch removes entries from batches; iterating the live
    // key set would throw ConcurrentModificationException. HashSet order is unspecified, so
    // different patterns are sent in no fixed order.
    new HashSet<>(batches.keySet()).forEach(key -> sendBatch(reporter, key));
  }

  private void sendBatch(HttpAsyncReporter reporter, String formattedKeyPattern) {
    try {
      List<SinkRecord> records = batches.get(formattedKeyPattern);

      // Skip null or empty batches.
      if (records == null || records.isEmpty()) {
        log.debug("Skipping send batch since there are no records to send for the pattern: {}",
            formattedKeyPattern);
        return;
      }

      // The URL is resolved before the body; a templated URL with more than one record throws from
      // here, outside the catch list below.
      String formattedUrl = getFormattedUrl(records);
      String payloadString = bodyFormatter.formatBody(records);

      StringEntity payload = new StringEntity(payloadString, Consts.UTF_8);
      // Record headers with null values are still added, with a null value.
      for (Header header: headersMap.get(formattedKeyPattern)) {
        String value = header.value() == null ? null : header.value().toString();
        request.addHeader(header.key(), value);
      }
      // An invalid URL makes URI.create throw IllegalArgumentException, which the catch below
      // handles.
      request.setURI(URI.create(formattedUrl));
      request.setEntity(payload);
      log.debug("Submitting {} request with {} records", request.getMethod(), records.size());
      log.trace("URL: {} Payload: {}", formattedUrl, payload);
      executeRequestWithBackOff(records, formattedUrl, payloadString, reporter);
      // The batch is cleared on success and, below, on handled failure, so a failed batch is never
      // sent again by a later flush.
      clearBatch(formattedKeyPattern);
    } catch (IllegalArgumentException | RequestFailureException
             | ReportingFailureException | IOException e) {
      clearBatch(formattedKeyPattern);
      // With behaviour FAIL this throws ConnectException out of write; otherwise the failed batch
      // is only logged.
      handleException(e);
    }
  }

  /**
   * Removes by name every header the batch's records added to the shared request, then drops the
   * batch and its headers together.
   */
  private void clearBatch(String formattedKeyPattern) {
    for (Header header: headersMap.get(formattedKeyPattern)) {
      request.removeHeaders(header.key());
    }
    batches.remove(formattedKeyPattern);
    headersMap.remove(formattedKeyPattern);
  }

  /**
   * Executes a request with the given records and retries while the failure is retriable,
   * otherwise a RequestFailureException is thrown.
   *
   * @param records    Outgoing batch a the records.
   * @param formattedUrl Formatted url.
   * @param payloadString Payload that is being sent as a String.
   * @throws RequestFailureException When failure outcome is reached.
   */
  private void executeRequestWithBackOff(
      List<SinkRecord> records,
      String formattedUrl,
      String payloadString,
      HttpAsyncReporter reporter) {
    RequestFailureException rfe;
    try (RetryCounter retryCounter = createRetryCounter()) {
      // The retry counter is reset only after the first re-authentication in a send, so repeated
      // auth failures can't restart the retry budget forever.
      boolean resetCounterAfterReauthenticate = true;
      // Each pass sends the request again; a null result means success and ends the loop.
      while ((rfe = executeBatchRequest(records, formattedUrl, payloadString, reporter)) != null) {
        if (isRetriable(rfe)) {
          resetCounterAfterReauthenticate =
              maybeReauthenticate(retryCounter, resetCounterAfterReauthenticate, rfe);
          log.debug("Backing off after failing to execute HTTP request for {} records",
              records.size(), rfe);
          try {
            // When retries run out, this throws RetryCounterException, and the loop ends with the
            // last failure still held.
            retryCounter.backoffAfterFailedAttempt();
          } catch (RetryCounter.RetryCounterException retryEx) {
            // Ignored exception, status code will be reported below.
            log.trace("RetryCounter exception", retryEx);
            break;
          }
        } else {
          log.debug("Failed to execute HTTP request for {} records", records.size(), rfe);
          break;
        }
      }

      // The failure is reported before it is thrown, so the reporter sees it even when the caller
      // goes on to ignore it.
      if (rfe != null) {
        reporter.reportFailedBatchRequest(records, rfe);
        throw rfe;
      }
    }
  }

  /**
   * The returned flag must be passed back in on the next call. It turns false after a successful
   * re-authentication and stays the same when re-authentication fails with IOException.
   */
  private boolean maybeReauthenticate(
      RetryCounter retryCounter,
      boolean resetCounterAfterReauthenticate,
      RequestFailureException rfe) {
    if (authHandler.retryAuthentication(rfe)) {
      try {
        // Tell all the auth providers to authenticate for the next requests that are batched.
        log.info("Re-authenticating");
        // Both the batch request and the DELETE request get new credentials, because they share
        // the auth handler.
        authHandler.configureAuthentication(request, deleteRequest);
        if (resetCounterAfterReauthenticate) {
          retryCounter.reset();
        }
        resetCounterAfterReauthenticate = false;
      } catch (IOException e) {
        log.error("Re-authentication failed", e);
      }
    }
    return resetCounterAfterReauthenticate;
  }

  /**
   * Creates and executes a batch request and returns exception when failed to process.
   * @param records Outgoing batch a the records.
   * @param formattedUrl Formatted url.
   * @param payloadString Payload that is being sent as a String.
   * @param reporter Reporter handle.
   * @return RequestFailureException when failed to process; {@code null} otherwise.
   */
  private RequestFailureException executeBatchRequest(
      List<SinkRecord> records,
      String formattedUrl,
      String payloadString,
      HttpAsyncReporter reporter) {
    // The response is closed by try-with-resources after its status and body are read.
    try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
      int status = httpResponse.getStatusLine().getStatusCode();
      // The body is read before the status check, so a failure carries the server's response text.
      String responseContent = WriterUtil.getResponseContentAsString(httpResponse);
      if (!WriterUtil.isSuccess(status)) {
        // A failure with a status code is judged by isRetriable using the retriable status codes.
        return new RequestFailureException(
            status,
            httpResponse.getStatusLine().getReasonPhrase(),
            payloadString,
            formattedUrl,
            responseContent,
            null,
            null);
      }
      reporter.reportSuccess(records, responseContent);
      log.trace("Response code: {}, message: {}",
          status, httpResponse.getStatusLine().getReasonPhrase());
    } catch (Exception e) {
      final String errorMsg =
          "Exception while processing HTTP request for a batch of "
              + records.size() + " records.";
      return new RequestFailureException(
          null,
          null,
          payloadString,
          formattedUrl,
          null,
          e,
          errorMsg);
    }

    return null;
  }

  /**
   * Exceptions are rethrown as ConnectException only for FAIL; LOG logs at error level, and any
   * other setting logs at trace level.
   */
  private void handleException(Exception e) {
    if (behaviorOnError == BehaviorOnError.FAIL) {
      throw new ConnectException(e);
    } else if (behaviorOnError == BehaviorOnError.LOG) {
      log.error("{}", e.toString());
    } else {
      log.trace("{}", e.toString());
    }
  }

  private void sendDelete(SinkRecord record, HttpAsyncReporter reporter) {
    try {
      if (record.key() != null) {
        // Example: a base URL U with no placeholders and key 5 becomes U/5; with placeholders, the
        // key and topic are substituted instead of appended.
        String formattedUrl = config.getHttpApiUrl();
        // Only append `key` in case URL does not have any template variables.
        if (!formattedUrl.contains(KEY_PLACEHOLDER)
            && !formattedUrl.contains(TOPIC_PLACEHOLDER)) {
          formattedUrl += "/" + UriUtils.encodePathComponent(record.key().toString());
        } else {
          formattedUrl = getFormattedUrl(record);
        }
        deleteRequest.setURI(URI.create(formattedUrl));
        log.trace("Submitting {}", deleteRequest.getMethod());
        // Retries follow the same pattern as batch sends, with the same reset rule for
        // re-authentication.
        try (RetryCounter retryCounter = createRetryCounter()) {
          RequestFailureException rfe;
          boolean resetCounterAfterReauthenticate = true;
          while ((rfe = executeDeleteRequest(record, formattedUrl, reporter)) != null) {
            if (isRetriable(rfe)) {
              resetCounterAfterReauthenticate =
                  maybeReauthenticate(retryCounter, resetCounterAfterReauthenticate, rfe);
              final String errorMsg =
                  String.format("Failed to execute DELETE request for record with "
                          + "topic=%s, partition=%s, offset=%s and key=%s, backing off",
                      record.topic(),
                      record.kafkaPartition(),
                      record.kafkaOffset(),
                      record.key());
              log.trace(errorMsg);
              // Using this message to report to the Reporter.
              rfe.message(errorMsg);
              try {
                retryCounter.backoffAfterFailedAttempt();
              } catch (RetryCounter.RetryCounterException retryEx) {
                // Ignored exception, status code will be reported below.
                log.trace("RetryCounter exception", retryEx);
                break;
              }
            } else {
              final String errorMsg =
                  String.format("Failed to execute DELETE request for record with "
                          + "topic=%s, partition=%s, offset=%s and key=%s.",
                      record.topic(),
                      record.kafkaPartition(),
                      record.kafkaOffset(),
                      record.key());
              log.trace(errorMsg);
              break;
            }
          }

          if (rfe != null) {
            // The failure is reported and then thrown; the catch below passes it to
            // handleException.
            reporter.reportFailedDeleteOperation(record, rfe);
            throw rfe;
          }
        }
      } else {
        // A null key gives no request: there is nothing to build the DELETE URL from, so the
        // record is only logged.
        log.warn("Unable to perform DELETE for null key");
      }
    } catch (IllegalArgumentException | RequestFailureException
             | ReportingFailureException | UnsupportedEncodingException e) {
      handleException(e);
    }
  }

  /**
   * Builds a new counter for each send, using exponential backoff with jitter from the configured
   * backoff milliseconds and the configured maximum retries. It is protected so that subclasses
   * can replace it.
   */
  protected RetryCounter createRetryCounter() {
    return RetryCounter.using(
        1,
        config.getMaxRetries(),
        BackoffPolicies
            .exponentialJitter(Duration.ofMillis(config.getRetryBackoffMs())));
  }

  /**
   * Works like executeBatchRequest but sends no body, so the payload in a failure is null.
   */
  private RequestFailureException executeDeleteRequest(
      SinkRecord record,
      String formattedUrl,
      HttpAsyncReporter reporter) {
    try (CloseableHttpResponse httpResponse = httpClient.execute(deleteRequest)) {
      final int status = httpResponse.getStatusLine().getStatusCode();
      final String responseContent = WriterUtil.getResponseContentAsString(httpResponse);
      if (!WriterUtil.isSuccess(status)) {
        return new RequestFailureException(
            status,
            httpResponse.getStatusLine().getReasonPhrase(),
            null,
            formattedUrl,
            responseContent,
            null,
            null);
      }
      reporter.reportSuccess(Collections.singletonList(record), responseContent);
      log.trace("Response code: {}, message: {}",
          status, httpResponse.getStatusLine().getReasonPhrase());
    } catch (Exception e) {
      final String errorMsg = String.format("Exception processing DELETE "
              + "request for record from topic '%s' partition %d, offset %d",
          record.topic(), record.kafkaPartition(), record.kafkaOffset());
      return new RequestFailureException(
          null,
          null,
          null,
          formattedUrl,
          null,
          e,
          errorMsg);
    }

    return null;
  }

  /**
   * Returns the live map, not a copy, so callers see later changes made by write.
   */
  Map<String, List<SinkRecord>> getBatches() {
    return batches;
  }
}
