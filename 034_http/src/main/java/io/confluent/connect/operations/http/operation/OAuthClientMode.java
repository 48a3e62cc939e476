/*
 * Declares exactly two OAuth client modes, HEADER and URL, with no fields or methods.
 */
package io.confluent.connect.operations.http.operation;

public enum OAuthClientMode {
    HEADER,
    URL;
}
