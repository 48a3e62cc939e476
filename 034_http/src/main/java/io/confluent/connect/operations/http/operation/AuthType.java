/*
 * Lists the authorization schemes that an HTTP operation context can apply to requests.
 */
package io.confluent.connect.operations.http.operation;

public enum AuthType {
  NONE,
  BASIC,
  OAUTH2,
  BEARER
}
