/*
 * Authentication schemes; AuthHandlerFactory maps each one to a handler class.
 */
package io.confluent.connect.http.config;

public enum AuthType {
  NONE, BASIC, OAUTH2;
}
