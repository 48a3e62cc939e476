/*
 * Sends per-record outcomes of HTTP requests to a Connect reporter without blocking: each report
 * returns a future that is queued in a success list or a failure list. close waits on every queued
 * future, success list first, and applies the error policy to any that failed: FAIL throws, LOG
 * warns, and otherwise the failure is dropped. Failed records carry headers describing the request
 * and response, and their value is either the response body or an error string.
 */
package io.confluent.connect.http.writer;

import com.google.common.util.concurrent.Futures;

import io.confluent.connect.http.config.BehaviorOnError;
import io.confluent.connect.http.config.ReportErrorAs;
import io.confluent.connect.http.exception.ReportingFailureException;
import io.confluent.connect.http.exception.RequestFailureException;
import io.confluent.connect.reporter.Reporter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpAsyncReporter implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(HttpAsyncReporter.class);

  private final Reporter reporter;
  private final ReportErrorAs reportErrorAs;
  private final BehaviorOnError behaviorOnError;

  private final List<Future<RecordMetadata>> successFutures = new ArrayList<>();
  private final List<Future<RecordMetadata>> failureFutures = new ArrayList<>();

  public HttpAsyncReporter(
      ReportErrorAs reportErrorAs,
      BehaviorOnError behaviorOnError,
      Reporter reporter) {
    this.behaviorOnError = behaviorOnError;
    this.reporter = reporter;
    this.reportErrorAs = reportErrorAs;
  }

  @Override
  public void close() {
    awaitAllFutures();
  }

  private void awaitAllFutures() {
    awaitAllFutures(
        successFutures,
        "Error while logging response for successfully sent requests via connect-reporter.");
    awaitAllFutures(failureFutures,
        "Failure while reporting errors for HTTP requests");
  }

  /**
   * Futures are awaited in order; the first failure under FAIL, or any interrupt, stops the loop
   * and leaves the rest unchecked.
   */
  private void awaitAllFutures(List<Future<RecordMetadata>> futures, String errorMsg) {
    for (Future<?> future : futures) {
      try {
        future.get();
      } catch (InterruptedException e) {
        // Restores the interrupt flag before throwing so callers further up can still see the
        // interruption.
        Thread.currentThread().interrupt();
        throw new ReportingFailureException("Interrupted while awaiting for reporter futures", e);
      } catch (ExecutionException e) {
        if (behaviorOnError == BehaviorOnError.FAIL) {
          throw new ReportingFailureException(errorMsg, e);
        }
        if (behaviorOnError == BehaviorOnError.LOG) {
          log.warn(errorMsg, e);
        }
      }
    }
  }

  /**
   * Every record in the batch is reported with the same response content.
   */
  void reportSuccess(List<SinkRecord> records, String responseContent) {
    successFutures.addAll(reportRecords(
        records,
        record -> reporter.reportResult(record, Schema.STRING_SCHEMA, responseContent))
    );
  }

  /**
   * A reporter call that throws right away becomes an already-failed future, so the error is
   * handled by the policy in close instead of escaping now.
   */
  private List<Future<RecordMetadata>> reportRecords(List<SinkRecord> records,
      Function<SinkRecord, Future<RecordMetadata>> processor) {
    return records.stream()
        .map(record -> {
          try {
            return processor.apply(record);
          } catch (Exception e) {
            return Futures.<RecordMetadata>immediateFailedFuture(e);
          }
        })
        .collect(Collectors.toList());
  }

  void reportFailedDeleteOperation(SinkRecord record, RequestFailureException ex) {
    reportFailedRecords(Collections.singletonList(record), ex,
        "Retry time lapsed, unable to process DELETE request.");
  }

  void reportFailedBatchRequest(List<SinkRecord> records, RequestFailureException ex) {
    reportFailedRecords(
        records,
        ex,
        "Retry time lapsed, unable to process HTTP request.");
  }

  private void reportFailedRecords(
      List<SinkRecord> records,
      RequestFailureException ex,
      String failureMessage) {
    failureFutures.addAll(reportRecords(
            records,
            record -> {
              // Example: "Retry time lapsed, unable to process HTTP request. " followed by the
              // exception's message.
              final String errorString = failureMessage + " " + ex.getMessage();
              return reportErrantRecord(record, ex, errorString);
            }
        )
    );
  }

  private Future<RecordMetadata> reportErrantRecord(
      SinkRecord record,
      RequestFailureException ex,
      String errorString) {
    final Map<String, String> headers = generateErrorRecordHeaders(ex);
    // Under HTTP_RESPONSE the value is the response body, which can be null when no response
    // arrived.
    final String value = (reportErrorAs == ReportErrorAs.HTTP_RESPONSE)
        ? ex.responseContent()
        : errorString;
    return reporter.reportError(record, headers, Schema.STRING_SCHEMA, value);
  }

  private Map<String, String> generateErrorRecordHeaders(RequestFailureException ex) {
    final Map<String, String> userHeaders = new HashMap<>();
    userHeaders.put("url", ex.url());
    userHeaders.put("payload", ex.payload());
    // A missing status code becomes a null header value rather than the string "null".
    userHeaders.put("status_code", ex.statusCode() != null ? String.valueOf(ex.statusCode()) : null);
    userHeaders.put("reason_phrase", ex.reasonPhrase());
    userHeaders.put("response_content", ex.responseContent());
    userHeaders.put("error_message", ex.errorMessage());

    // The trace printed is that of the RequestFailureException itself, and only when it wraps an
    // exception; otherwise the header is null.
    if (ex.exception() != null) {
      final StringWriter sw =
          new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      userHeaders.put("exception", sw.toString());
    } else {
      userHeaders.put("exception", null);
    }

    return userHeaders;
  }
}
