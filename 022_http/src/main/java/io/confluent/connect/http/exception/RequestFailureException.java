/*
 * Holds the details of one failed request and builds its message from them on demand. A present
 * status picks the response form; otherwise the underlying exception and URL are shown. Either
 * form may be preceded by a message that can be replaced later.
 */
package io.confluent.connect.http.exception;

import org.apache.kafka.connect.errors.ConnectException;

/**
 * One failed HTTP request: the response's status, reason and body when a response came back, or
 * the exception that kept one from coming back, with the payload and URL that were sent.
 */
public class RequestFailureException extends ConnectException {

  private final Integer statusCode;
  private final String reasonPhrase;
  private final String payload;
  private final String url;
  private final String responseContent;
  private final Exception exception;
  /**
   * Not final because message() may replace it after construction; getMessage reads the current
   * value.
   */
  private String errorMessage;

  public RequestFailureException(
      Integer statusCode,
      String reasonPhrase,
      String payload,
      String url,
      String responseContent,
      Exception exception,
      String errorMessage) {
    // The cause is kept for stack traces, but the message passed here is not what getMessage
    // returns, since that is built from the fields.
    super(errorMessage, exception);
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
    this.payload = payload;
    this.url = url;
    this.responseContent = responseContent;
    this.exception = exception;
    this.errorMessage = errorMessage;
  }

  public Integer statusCode() {
    return statusCode;
  }

  public String reasonPhrase() {
    return reasonPhrase;
  }

  public String payload() {
    return payload;
  }

  public String url() {
    return url;
  }

  public String responseContent() {
    return responseContent;
  }

  public Exception exception() {
    return exception;
  }

  public String errorMessage() {
    return errorMessage;
  }

  /**
   * Replaces the error message, e.g. with one that names the record.
   */
  public void message(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  @Override
  public String getMessage() {
    // A non-null status picks the response form, e.g. 503 gives HTTP Response code: 503 followed
    // by the reason, payload, url and response.
    String detail = statusCode != null
        ? String.format("HTTP Response code: %d, %s, Submitted payload: %s, url: %s, response: %s",
            statusCode, reasonPhrase, payload, url, responseContent)
        : String.format("Error: %s, url: %s", exception, url);
    // A null message leaves only the detail; otherwise the message and the detail are joined by
    // one space.
    return errorMessage == null ? detail : errorMessage + " " + detail;
  }
}
