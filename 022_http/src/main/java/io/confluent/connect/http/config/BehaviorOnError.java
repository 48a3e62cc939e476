/*
 * Error policies; HttpAsyncReporter throws on FAIL, warns on LOG, otherwise drops failures.
 */
package io.confluent.connect.http.config;

public enum BehaviorOnError {
  IGNORE, LOG, FAIL
}
