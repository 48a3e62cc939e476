/*
 * Adapts the Google HTTP client's low-level request to an Apache HttpClient. Headers go straight
 * onto the wrapped Apache request, and timeouts collect in a RequestConfig builder. Execute
 * attaches any body and sends the request. The nested Response gives the Google client the Apache
 * reply's status, headers and entity, and its disconnect releases the connection of the same
 * request.
 */
package io.confluent.connect.servicenow.rest;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * A Google HTTP client request executed by an Apache HttpClient. Its body goes in a
 * RepeatableContentEntity, so that the Apache client can send it again, after an authentication
 * challenge for one.
 */
class RepeatableApacheHttpRequest extends LowLevelHttpRequest {
  private final HttpClient httpClient;
  private final HttpRequestBase request;
  /**
   * Built only in execute, so a timeout set after execute has no effect on a request already sent.
   */
  private RequestConfig.Builder requestConfig = RequestConfig.custom();

  RepeatableApacheHttpRequest(HttpClient httpClient, HttpRequestBase request) {
    this.httpClient = httpClient;
    this.request = request;
  }

  @Override
  public void addHeader(String name, String value) {
    request.addHeader(name, value);
  }

  @Override
  public void setTimeout(int connectTimeout, int readTimeout) {
    // The connect timeout maps to the Apache connect timeout and the read timeout to the socket
    // timeout. Both values pass through unchanged.
    requestConfig.setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout);
  }

  @Override
  public LowLevelHttpResponse execute() throws IOException {
    // Requests without streaming content get no entity. With content, the cast requires the Apache
    // request to be one that can carry a body.
    if (getStreamingContent() != null) {
      RepeatableContentEntity entity = new RepeatableContentEntity(getContentLength(), getStreamingContent());
      // Copies the encoding and content type from the Google request onto the entity, which is
      // where the Apache client takes those headers from.
      entity.setContentEncoding(getContentEncoding());
      entity.setContentType(getContentType());
      ((HttpEntityEnclosingRequest) request).setEntity(entity);
    }
    // The config is built from the builder at every execute, so it reflects the latest setTimeout.
    request.setConfig(requestConfig.build());
    // The Response keeps the request so that disconnect can release its connection.
    return new Response(request, httpClient.execute(request));
  }

  /**
   * The Apache response as the Google client reads it.
   */
  static class Response extends LowLevelHttpResponse {
    private final HttpRequestBase request;
    private final HttpResponse response;
    private final Header[] headers;

    Response(HttpRequestBase request, HttpResponse response) {
      this.request = request;
      this.response = response;
      // The headers are read once here; the index-based getters below all read this same array.
      this.headers = response.getAllHeaders();
    }

    @Override
    public InputStream getContent() throws IOException {
      HttpEntity entity = response.getEntity();
      // A response without an entity returns null here, and -1 from getContentLength.
      return entity == null ? null : entity.getContent();
    }

    @Override
    public String getContentEncoding() {
      HttpEntity entity = response.getEntity();
      // Returns null if either the entity or its Content-Encoding header is missing;
      // getContentType below follows the same rule.
      return entity == null || entity.getContentEncoding() == null ? null : entity.getContentEncoding().getValue();
    }

    @Override
    public long getContentLength() {
      HttpEntity entity = response.getEntity();
      return entity == null ? -1 : entity.getContentLength();
    }

    @Override
    public String getContentType() {
      HttpEntity entity = response.getEntity();
      return entity == null || entity.getContentType() == null ? null : entity.getContentType().getValue();
    }

    @Override
    public String getStatusLine() {
      // The whole status line, for example "HTTP/1.1 404 Not Found", whereas getStatusCode gives
      // just 404.
      return response.getStatusLine().toString();
    }

    @Override
    public int getStatusCode() {
      return response.getStatusLine().getStatusCode();
    }

    @Override
    public String getReasonPhrase() {
      return response.getStatusLine().getReasonPhrase();
    }

    @Override
    public int getHeaderCount() {
      return headers.length;
    }

    @Override
    public String getHeaderName(int index) {
      // The index runs from 0 to getHeaderCount() - 1; anything outside that range throws
      // ArrayIndexOutOfBoundsException.
      return headers[index].getName();
    }

    @Override
    public String getHeaderValue(int index) {
      return headers[index].getValue();
    }

    @Override
    public void disconnect() {
      // Returns the request's connection to the Apache client, so the Google client must call this
      // to free the connection.
      request.releaseConnection();
    }
  }
}
