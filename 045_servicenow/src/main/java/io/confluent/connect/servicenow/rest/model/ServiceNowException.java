/*
 * Parses a JSON error body into a status and a description, and reports both as the exception
 * message.
 */
package io.confluent.connect.servicenow.rest.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.kafka.connect.errors.ConnectException;

public class ServiceNowException extends RuntimeException {

  private final String status;
  private final String errorDescription;

  public ServiceNowException(String response) {
    final ObjectMapper mapper = new ObjectMapper();
    JsonNode error;
    try {
      error = mapper.readTree(response);
    } catch (IOException e) {
      // A body that cannot be parsed is raised as a Connect error instead of as this exception.
      throw new ConnectException("Unable to parse error response: ", e);
    }
    this.errorDescription = error.get("error").textValue();
    this.status = error.get("status").textValue();
  }

  @Override
  public String getMessage() {
    // For example, status "failure" with error "x" gives the message "Status failure: x".
    return String.format("Status %s: %s", status, errorDescription);
  }
}
