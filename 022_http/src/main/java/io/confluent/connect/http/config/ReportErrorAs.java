/*
 * Chooses whether reported errors carry the HTTP response body or a message string.
 */
package io.confluent.connect.http.config;

public enum ReportErrorAs {
  HTTP_RESPONSE, ERROR_STRING
}
