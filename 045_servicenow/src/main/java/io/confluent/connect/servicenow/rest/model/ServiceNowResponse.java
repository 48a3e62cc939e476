/*
 * Pairs an HTTP response with its body, which is read once as a string when the object is created
 * so it can be read again later.
 */
package io.confluent.connect.servicenow.rest.model;

import com.google.api.client.http.HttpResponse;

import java.io.IOException;

public class ServiceNowResponse {

  private final HttpResponse response;
  private final String body;

  ServiceNowResponse(HttpResponse response, String body) {
    this.response = response;
    this.body = body;
  }

  /**
   * Code outside this package uses this method, because the constructor is package-private.
   */
  public static ServiceNowResponse of(HttpResponse httpResponse) throws IOException {
    return new ServiceNowResponse(httpResponse, httpResponse.parseAsString());
  }

  public HttpResponse response() {
    return response;
  }

  public String body() {
    return body;
  }
}
