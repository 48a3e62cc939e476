/*
 * Signals that the ServiceNow instance is hibernating, and keeps the caller's description apart
 * from the exception message.
 */
package io.confluent.connect.servicenow.rest.model;

public class InstanceHibernatingException extends ServiceNowException {

  private static final String ERROR_MESSAGE = "{\"error\":\"ServiceNow instance is Hibernating\", \"status\": \"failure\"}";

  private final String errorDescription;

  public InstanceHibernatingException(String errorDescription) {
    // The fixed JSON has both "error" and "status" keys, so the parent constructor can parse it.
    super(ERROR_MESSAGE);
    this.errorDescription = errorDescription;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  @Override
  public String getMessage() {
    return "ServiceNow instance is Hibernating";
  }
}
