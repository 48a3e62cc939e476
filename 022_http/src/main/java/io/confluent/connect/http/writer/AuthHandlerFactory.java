/*
 * Builds the handler that adds an Authorization header to outgoing HTTP requests, chosen by the
 * configured auth type. Callers pass requests to configureAuthentication, which asks the handler
 * for one header value and sets it on each non-null request. retryAuthentication tells callers
 * whether a failed request warrants re-authenticating. Basic auth encodes the configured username
 * and password. OAuth2 posts a client-credentials form to the token URL on the shared HTTP client
 * and builds the header from the JSON reply, and no-auth leaves requests unchanged.
 */
package io.confluent.connect.http.writer;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.http.HeaderConfigParser;
import io.confluent.connect.http.config.HttpSinkConfig;
import io.confluent.connect.http.exception.RequestFailureException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthHandlerFactory {
  public static AuthHandler createAuthFactory(
      HttpSinkConfig config,
      CloseableHttpClient httpClient) {
    // The default branch only runs if AuthType gains a value with no case here, and then fails at
    // construction rather than later at send time.
    switch (config.getAuthType()) {
      case BASIC:
        return new BasicAuthHandler(config);
      case OAUTH2:
        return new OAuth2AuthHandler(httpClient, config);
      case NONE:
        return new NoAuthHandler();
      default:
        throw new IllegalArgumentException("Auth method not supported " + config.getAuthType());
    }
  }

  /**
   * Leaves requests untouched and never asks for a retry.
   */
  static class NoAuthHandler implements AuthHandler {

    @Override
    public void configureAuthentication(HttpRequest... requests) {
      // do nothing
    }

    @Override
    public boolean retryAuthentication(RequestFailureException rfe) {
      return false;
    }
  }

  /**
   * Shares the header-setting loop, so subclasses only supply the header value.
   */
  abstract static class AuthHandlerBase implements AuthHandler {

    final HttpSinkConfig config;

    protected AuthHandlerBase(HttpSinkConfig config) {
      this.config = config;
    }

    /**
     * The value is computed once per call and reused for every request passed in; for OAuth2 this
     * means one token POST per call, not one per request.
     */
    @Override
    public void configureAuthentication(HttpRequest... requests) throws IOException {
      String authValue = getAuthorizationHeaderValue();
      // A null value leaves every request unchanged, and null entries in the array are skipped.
      if (authValue != null) {
        for (HttpRequest request : requests) {
          if (request != null) {
            request.setHeader(HttpHeaders.AUTHORIZATION, authValue);
          }
        }
      }
    }

    abstract String getAuthorizationHeaderValue() throws IOException;
  }

  /**
   * Builds the header from static configuration, with no network call.
   */
  public static class BasicAuthHandler extends AuthHandlerBase {

    private static final Logger log = LoggerFactory.getLogger(BasicAuthHandler.class);

    BasicAuthHandler(HttpSinkConfig config) {
      super(config);
    }

    @Override
    String getAuthorizationHeaderValue() {
      log.debug("Configuring Basic Authentication for this connection");
      // For example, username "u" and password "p" give "u:p", which encodes to the header "Basic
      // dTpw".
      String userpass = String.format("%s:%s", config.getAuthUsername(), config
          .getAuthPassword()
          .value());
      return String.format("Basic %s",
          new String(Base64.getEncoder().encode(userpass.getBytes(StandardCharsets.UTF_8)),
              StandardCharsets.UTF_8));
    }

    /**
     * Static credentials would produce the same header again, so a retry could not help.
     */
    @Override
    public boolean retryAuthentication(RequestFailureException rfe) {
      return false;
    }
  }

  /**
   * Fetches a fresh token from the configured token URL each time a header value is requested.
   */
  public static class OAuth2AuthHandler extends AuthHandlerBase {

    private static final Logger log = LoggerFactory.getLogger(OAuth2AuthHandler.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final CloseableHttpClient httpClient;
    private final HeaderConfigParser headerConfigParser;
    /**
     * Created only when the config asks for a JWT; the "url" encoding branch reads it under the
     * same condition.
     */
    private JwtGenerator jwtGenerator;

    public OAuth2AuthHandler(CloseableHttpClient httpClient,
                             HttpSinkConfig config) {
      super(config);
      this.httpClient = httpClient;
      this.headerConfigParser = HeaderConfigParser.getInstance();
      if (config.shouldAddJwtToken()){
        this.jwtGenerator = new JwtGenerator(config);
      }
    }

    /**
     * Only a 401 status triggers re-authentication; a missing status code, as when no response
     * arrived, returns false.
     */
    @Override
    public boolean retryAuthentication(RequestFailureException rfe) {
      return rfe != null
          && rfe.statusCode() != null
          && rfe.statusCode() == HttpStatus.SC_UNAUTHORIZED;
    }

    @SuppressWarnings("unchecked")
    @Override
    String getAuthorizationHeaderValue() throws IOException {
      log.debug("Configuring OAuth2 Authentication for this connection.");

      final CloseableHttpResponse response;
      final HttpPost oauthPostRequest = createOAuthTokenRequest();
      try {
        // Both catch branches rethrow as IOException, and the timeout branch says so in its
        // message so the cause is visible in logs.
        response = httpClient.execute(oauthPostRequest);
      } catch (SocketTimeoutException | ConnectTimeoutException e) {
        throw new IOException("Failed to execute HTTP request to fetch an OAuth "
            + "token as the request timed out.", e);
      } catch (IOException e) {
        throw new IOException("Failed to execute HTTP request to fetch an OAuth token",  e);
      }
      final int status = response.getStatusLine().getStatusCode();
      // On a non-2xx reply the body is read before the response is closed, so it can go into the
      // exception message along with the status and URL.
      if (!WriterUtil.isSuccess(status)) {
        String error = WriterUtil.getResponseContentAsString(response);
        response.close();
        throw new IOException(
            String.format(
                "Received a non-2xx response from the configured OAuth token URL. "
                    + "HTTP Response code: %d, %s, url: %s : %s",
                status, response.getStatusLine().getReasonPhrase(),
                config.getOauthTokenUrl(), error));
      }
      // The body is read fully into a string before closing, because the entity stream cannot be
      // read after close.
      final String oauthResponseString = EntityUtils.toString(response.getEntity());
      response.close();

      // A reply that is not a JSON object makes Jackson throw while parsing.
      final Map<String, Object> map = OBJECT_MAPPER.readValue(oauthResponseString, Map.class);

      // The configured property names the token field; a field that is present but not a string
      // would fail the cast.
      final String authString = (String) map.get(config.getOauthTokenProperty());
      if (authString == null) {
        throw new IOException(
            String.format("Could not find auth token in %s field. response fields = %s",
                config.getOauthTokenProperty(),
                map.keySet()));
      }

      // Example: {"access_token":"abc","token_type":"bearer"} with property access_token gives
      // "Bearer abc"; with no token_type the prefix defaults to "Bearer".
      final String tokenType = capitalize(map.getOrDefault("token_type", "Bearer"));
      return String.format("%s %s", tokenType, authString);
    }

    /**
     * Builds the client-credentials POST; the form parameters, client headers and Content-Type are
     * added in that order so that the final Content-Type always wins.
     */
    HttpPost createOAuthTokenRequest() throws IOException {

      final List<NameValuePair> urlParameters = new ArrayList<>();
      urlParameters.add(new BasicNameValuePair("grant_type", "client_credentials"));

      // A blank or whitespace-only scope is left out of the form entirely.
      if (StringUtils.isNotBlank(config.getOauthClientScope())) {
        urlParameters.add(new BasicNameValuePair("scope", config.getOauthClientScope()));
      }

      final HttpPost oauthPostRequest = new HttpPost(config.getOauthTokenUrl());

      final String auth;
      final String authHeader;

      // "header" sends id and secret as a Basic Authorization header; "url" sends them, and an
      // optional JWT, as form fields. Any other value fails before a request is sent.
      switch (config.getOauthSecretsEncoding()) {
        case "header":
          log.debug("Setting credentials in request header");
          auth = config.getOauthClientId() + ":" + config.getOauthClientSecret().value();
          byte[] encodedAuth = Base64.getEncoder().encode(auth.getBytes(StandardCharsets.UTF_8));
          authHeader = "Basic " + new String(encodedAuth, StandardCharsets.UTF_8);
          oauthPostRequest.addHeader(HttpHeaders.AUTHORIZATION, authHeader);
          break;
        case "url":
          log.debug("Setting credentials in url");
          urlParameters.add(new BasicNameValuePair("client_id", config.getOauthClientId()));
          urlParameters.add(
              new BasicNameValuePair("client_secret", config.getOauthClientSecret().value()));
          if(config.shouldAddJwtToken()){
            String jwtToken = jwtGenerator.generate();
            urlParameters.add(new BasicNameValuePair("jwt_token", jwtToken));
          }
          break;
        default:
          throw new IOException(String.format("Invalid option for Oauth secret encoding: %s",
              config.getOauthSecretsEncoding()));
      }

      // Built after the switch so the client_id, client_secret and jwt_token fields added in the
      // "url" case are included.
      oauthPostRequest.setEntity(new UrlEncodedFormEntity(urlParameters));


      final String oauthHeaders = config.getOauthClientHeaders();
      final String oauthHeadersSeparator = config.getOauthClientHeaderSeparator();
      // User headers are added, not set, so duplicates of the same name are all kept; the config
      // key name is passed so the parser can refer to it.
      headerConfigParser
          .parseHeadersConfig("oauth2.client.headers", oauthHeaders, oauthHeadersSeparator)
          .forEach(oauthPostRequest::addHeader);

      // Drops any user-supplied Content-Type so the request carries exactly one, matching the
      // URL-encoded form body.
      if (oauthPostRequest.containsHeader(HttpHeaders.CONTENT_TYPE)) {
        oauthPostRequest.removeHeaders(HttpHeaders.CONTENT_TYPE);
      }
      oauthPostRequest.addHeader(HttpHeaders.CONTENT_TYPE, "application/x-www-form-urlencoded");
      return oauthPostRequest;
    }

    /**
     * Upper-cases only the first character, so "bearer" becomes "Bearer" and "mAC" becomes "MAC".
     */
    private String capitalize(Object tokenTypeValue) {
      final String tokenType = tokenTypeValue.toString();
      return tokenType.substring(0, 1).toUpperCase() + tokenType.substring(1);
    }
  }

  /**
   * Implementations decorate requests with credentials and decide whether a failure should be
   * retried after fresh authentication.
   */
  public interface AuthHandler {
    void configureAuthentication(HttpRequest... request) throws IOException;

    boolean retryAuthentication(RequestFailureException rfe);
  }
}
