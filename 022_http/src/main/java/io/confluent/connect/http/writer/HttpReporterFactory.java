/*
 * Holds the reporter and the error-handling settings given at construction. Each createReporter
 * call returns a new HttpAsyncReporter, and every instance shares the same underlying reporter.
 */
package io.confluent.connect.http.writer;

import io.confluent.connect.http.config.BehaviorOnError;
import io.confluent.connect.http.config.ReportErrorAs;
import io.confluent.connect.reporter.Reporter;

class HttpReporterFactory {
  private final Reporter reporter;
  private final ReportErrorAs reportErrorAs;
  private final BehaviorOnError behaviorOnError;

  HttpReporterFactory(
      ReportErrorAs reportErrorAs,
      Reporter reporter,
      BehaviorOnError behaviorOnError
  ) {
    this.reporter = reporter;
    this.reportErrorAs = reportErrorAs;
    this.behaviorOnError = behaviorOnError;
  }

  public HttpAsyncReporter createReporter() {
    // The arguments go in a different order from this class's constructor: error type, then
    // behavior, then reporter.
    return new HttpAsyncReporter(
      reportErrorAs,
      behaviorOnError,
      reporter
    );
  }
}
