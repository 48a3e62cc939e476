/*
 * Checks an HTTP source connector's settings beyond single-field rules. It builds the connector
 * config from the raw map, then runs a chain of checks: integer initial offset, IP filtering of
 * the service URL and OAuth token URL, TCP reachability, request parameters and headers. The chain
 * stops at the first check that fails, and if all pass it sends one real request per entity and
 * inspects the status code and JSON body. Failures are attached to config keys through the
 * inherited recordError/recordErrors. The config and httpClient fields are shared state: config is
 * set before any check runs, and httpClient is created, used by createOperation and getResponse,
 * and closed inside validateInitialRequest.
 */
package io.confluent.connect.http.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.google.common.collect.ImmutableSet;

import io.confluent.connect.http.operation.GenericHttpOperation;
import io.confluent.connect.http.operation.GenericHttpOperationContext;
import io.confluent.connect.http.operation.GenericJsonResponseParser;
import io.confluent.connect.operations.OperationExecutor;
import io.confluent.connect.operations.http.client.HttpClientFactory;
import io.confluent.connect.operations.http.operation.AuthType;
import io.confluent.connect.operations.http.operation.OAuthException;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.network.FilteringDnsResolver;
import io.confluent.connect.utils.retry.RetriableHttpStatusCodes;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpSourceConfigValidation extends ConfigValidation {

  private static final Logger log = LoggerFactory.getLogger(HttpSourceConfigValidation.class);

  public static final String REQUEST_HEADER_VALIDATION_FAILED =
      "Invalid HTTP request header - one of the provided headers has its name / value missing"
          + " or empty.";

  public static final String FORBIDDEN_HEADER = "Forbidden header name";
  public static final String SENSITIVE_HEADER = "Sensitive header name";

  public static final String REQUEST_PARAMETER_VALIDATION_FAILED =
      "Invalid HTTP request parameter.";

  public static final String URL_VALIDATION_FAILED = "Invalid URL";

  public static final String JSON_POINTER_VALIDATION_FAILED = "Invalid JSON pointer";
  public static final String INITIAL_OFFSET_VALIDATION_FAILED =
      "The initial offset needs to be an integer value when 'http.offset.mode' is set to '"
          + HttpOffsetMode.SIMPLE_INCREMENTING + "'.";
  public static final String INITIAL_REQUEST_VALIDATION_FAILED =
      "Failed to successfully execute the initial HTTP request";
  public static final String OAUTH_REQUEST_FAILED =
      "Failed to execute the initial request to fetch the OAuth token";

  public static final String BAD_AUTHENTICATION_CREDENTIALS = "Invalid credentials, the connector "
      + "received a `401 Unauthorized` response status code for the initial request.";
  public static final String INVALID_RESPONSE_TYPE = "The response is not a valid JSON entity."
      + " The connector only supports parsing JSON responses currently.";
  public static final String INVALID_PROTOCOL =
      "Invalid protocol. It should be one of 'http' or 'https'.";
  public static final String VALID_POINTER =
      "The pointer should point to a valid JSON value "
          + "(and not an array, object or null value).";

  /**
   * Socket.connect takes milliseconds, so this is ten seconds; HTTP_REQUEST_TIMEOUT below is in
   * seconds because getResponse pairs it with TimeUnit.SECONDS.
   */
  private static final int SOCKET_CONNECT_TIMEOUT = 10_000;
  private static final int HTTP_REQUEST_TIMEOUT = 30;

  /**
   * performValidation always replaces this with a config rebuilt from originals(), so a value
   * passed to the package-private constructor is overwritten there.
   */
  private HttpSourceConnectorConfig config;
  /**
   * Only non-null while validateInitialRequest runs; it is closed in that method's finally block.
   */
  private CloseableHttpAsyncClient httpClient;

  /**
   * Entries are lowercase because isHeaderNameAllowed lowercases the name before lookup, so "Host"
   * and "HOST" are both rejected.
   */
  private static final Set<String> FORBIDDEN_HEADERS = ImmutableSet.<String>builder()
      .add("accept-charset")
      .add("accept-encoding")
      .add("access-control-request-headers")
      .add("access-control-request-method")
      .add("connection")
      .add("content-length")
      .add("cookie")
      .add("cookie2")
      .add("date")
      .add("dnt")
      .add("expect")
      .add("feature-policy")
      .add("host")
      .add("keep-alive")
      .add("origin")
      .add("referer")
      .add("te")
      .add("trailer")
      .add("trailer-encoding")
      .add("upgrade")
      .add("via")
      .build();

  /**
   * Matched with startsWith on the lowercased name, so "Proxy-Authorization" is rejected through
   * the "proxy-" prefix even though it is not in the exact-name set.
   */
  private static final Set<String> FORBIDDEN_HEADERS_PREFIXES = ImmutableSet.<String>builder()
      .add("proxy-")
      .add("sec-")
      .add("x-forwarded-")
      .build();

  public HttpSourceConfigValidation(
      ConfigDef configDef,
      Map<String, String> connectorConfigs
  ) {
    super(configDef, connectorConfigs);
  }

  HttpSourceConfigValidation(
      ConfigDef configDef,
      Map<String, String> connectorConfigs,
      HttpSourceConnectorConfig config
  ) {
    super(configDef, connectorConfigs);
    this.config = config;
  }

  @Override
  public void performValidation() {
    // If the config cannot be built, config stays unusable, so every later step is skipped rather
    // than run against it.
    try {
      setUpConnectorConfig();
    } catch (ConfigException e) {
      // log this, so that the user is aware of this issue.
      log.info("Individual configs validation failed", e);
      return;
    }

    // Each check returns false after recording its own error, and returning here keeps later
    // checks from piling extra errors onto a config already known to be wrong.
    if (!isInitialOffsetAnInteger()) {
      return;
    }

    if (!validateUrlIp()) {
      return;
    }

    // The token URL goes through the same IP filter as the service URL, but only when the auth
    // type is OAUTH2.
    if (config.authType().equals(AuthType.OAUTH2) && !isValidIp(config.oauthTokenUrl(),
        "oauth2.token.url", config)) {
      return;
    }

    if (!validateURL()) {
      return;
    }

    if (!validateRequestParameters()) {
      return;
    }

    if (!validateRequestHeaders()) {
      return;
    }

    // Only checked exceptions are caught here; validateInitialRequest rethrows whatever it
    // catches, so unchecked exceptions propagate out of performValidation.
    try {
      validateInitialRequest();
    } catch (ExecutionException | IOException | InterruptedException e) {
      recordError(INITIAL_REQUEST_VALIDATION_FAILED, "url");
      log.info(INITIAL_REQUEST_VALIDATION_FAILED, e);
    }
  }

  /**
   * Checks the resolved URL of each entity in turn and stops at the first one the IP filter
   * rejects.
   */
  private boolean validateUrlIp() {
    for (String entity : getEntities()) {
      String url = getUrlWithTemplateVariablesResolved(entity);
      if (!isValidIp(url, "url", config)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The resolver is built from the five IP-filter settings. An unresolvable host is only logged
   * and still passes. A malformed URL or a ConnectException from the resolver records an error
   * under configKey and fails. The config parameter shadows the field.
   */
  private boolean isValidIp(String url, String configKey, HttpSourceConnectorConfig config) {
    FilteringDnsResolver filteringDnsResolver = new FilteringDnsResolver(
        config.disallowLocalIps(),
        config.disallowPrivateIps(),
        config.disallowClassEIps(),
        config.disallowedCidrRanges(),
        config.allowedCidrRanges());
    try {
      filteringDnsResolver.resolve(new URL(url).getHost());
    } catch (UnknownHostException e) {
      log.warn("Could not resolve host for URL specified in config '" + configKey + "'.", e);
    } catch (MalformedURLException e) {
      recordError("Invalid URL.", configKey);
      log.info("Could not resolve host for URL specified in config '" + configKey + "'.", e);
      return false;
    } catch (ConnectException e) {
      log.info("Could not resolve host for URL specified in config '" + configKey + "'.", e);
      recordError(e.getMessage(), configKey);
      return false;
    }
    return true;
  }

  /**
   * The entity is passed along only so that failure logs can name it; errors are always recorded
   * under "url".
   */
  private boolean validateURL() {
    for (String entity : getEntities()) {
      String url = getUrlWithTemplateVariablesResolved(entity);
      if (!isValidUrl(url, entity)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds a map from the literal placeholders ${offset} and ${entityName} to the initial offset
   * and the entity name, and hands it with serviceUrl to
   * GenericHttpOperation.replaceTemplateVariables, so each entity is checked against its own URL.
   */
  private String getUrlWithTemplateVariablesResolved(String entity) {
    Map<String, String> templateVariableValues = new HashMap<>();
    templateVariableValues.put("${offset}",
        config.getHttpInitialOffset());
    templateVariableValues.put("${entityName}", entity);
    return GenericHttpOperation.replaceTemplateVariables(config.serviceUrl(),
        templateVariableValues);
  }

  /**
   * With a proxy configured the direct connect would not reflect real traffic, so the whole check
   * is skipped. Otherwise it opens a TCP connection to host and port, and try-with-resources
   * closes the socket.
   */
  private boolean isValidUrl(String userUrl, String entity) {
    if (!config.proxyHost().isEmpty()) {
      log.info("Proxy is configured, skipping URL validation");
      return true;
    }
    try (Socket socket = new Socket()) {
      URL url = new URL(userUrl);
      String host = url.getHost();
      int port = url.getPort();
      String protocol = url.getProtocol();

      // Protocols that java.net.URL knows but the connector does not, such as "ftp", reach this
      // branch. Unknown protocols throw MalformedURLException earlier and land in the IOException
      // handler instead.
      if (!protocol.equals("http") && !protocol.equals("https")) {
        recordError(INVALID_PROTOCOL, "url");
        log.info("'" + protocol + "' is not supported by the connector. It should be one of "
            + "'http' or 'https'.");
        return false;
      }

      if (port == -1) {
        port = url.getDefaultPort();
      }

      SocketAddress socketAddress = new InetSocketAddress(host, port);
      // just making sure if we can connect
      socket.connect(socketAddress, SOCKET_CONNECT_TIMEOUT);

      return true;
    } catch (UnknownHostException e) {
      log.warn("Could not resolve host for URL specified in config 'url'.", e);
      return true;
    } catch (IOException e) {
      recordError(URL_VALIDATION_FAILED + ".", "url");
      if (entity.isEmpty()) {
        log.info(URL_VALIDATION_FAILED + ".", e);
      } else {
        log.info(URL_VALIDATION_FAILED + ", for entity: " + entity, e);
      }
    }

    return false;
  }

  private boolean validateRequestParameters() {
    String httpRequestParameters = config.getHttpRequestParameters();
    // An empty or whitespace-only setting means no parameters, which passes.
    if (httpRequestParameters.trim().isEmpty()) {
      return true;
    }

    // Parameters are only used for GET, so for other methods a bad value is logged but not treated
    // as an error.
    if (!config.getHttpRequestMethod().equals(HttpRequestMethod.GET)) {
      log.info("HTTP request parameters are only applicable when the request method is 'GET'.");
      return true;
    }

    String[] requestParameters =
        httpRequestParameters.split(config.getRequestParametersSeparatorPattern());

    for (String requestParameter : requestParameters) {
      // Each piece must split into exactly two non-blank parts. A piece with no separator gives
      // one element, and so does a piece ending in the separator, because String.split drops
      // trailing empty strings.
      String[] currParameter = requestParameter.split(
          HttpSourceConnectorConfig.HTTP_REQUEST_PARAMETER_NAME_VALUE_SEPARATOR_PATTERN);
      if (currParameter.length != 2
          || !Strings.isNotBlank(currParameter[0])
          || !Strings.isNotBlank(currParameter[1])) {
        recordError(REQUEST_PARAMETER_VALIDATION_FAILED + " '" + requestParameter
                + "' - Parameter name or value is either missing or is empty.",
            "http.request.parameters");
        log.info("" + requestParameter + " - Parameter name or value is either missing "
            + "or is empty.");
        return false;
      }
    }
    return true;
  }

  /**
   * The && short-circuits, so the sensitive-headers setting is only checked when the regular
   * headers pass. Passing true for the sensitive setting turns off the "should be sensitive"
   * check, since those headers are already where they belong.
   */
  private boolean validateRequestHeaders() {
    String httpRequestHeaders = config.getHttpRequestHeaders();
    String httpRequestSensitiveHeaders = config.getHttpRequestSensitiveHeaders().value();
    return validateHeaders(httpRequestHeaders, false)
        && validateHeaders(httpRequestSensitiveHeaders, true);
  }

  /**
   * Each header is checked for format and for a forbidden name. Then, for the regular header
   * setting only and only when validation is enabled, a name found in the sensitive list fails.
   * All errors go under "http.request.headers", even for the sensitive setting.
   */
  private boolean validateHeaders(String requestHeaders, boolean isSensitiveHeaderConfig) {
    if (requestHeaders.trim().isEmpty()) {
      return true;
    }
    Set<String> sensitiveHeaders = getSensitiveHeaders();
    boolean sensitiveHeadersValidationEnabled = config.getSensitiveHeadersValidationEnabled();

    String[] headers = requestHeaders.split(config.getRequestHeadersSeparatorPattern());

    for (String header : headers) {
      String[] currentHeader = header.split(
          HttpSourceConnectorConfig.HTTP_REQUEST_HEADER_NAME_VALUE_SEPARATOR_PATTERN);
      if (!isValidHeader(currentHeader)) {
        return false;
      }
      if (!isSensitiveHeaderConfig && sensitiveHeadersValidationEnabled && isSensitiveHeader(
          currentHeader[0],
          sensitiveHeaders
      )) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns a fresh copy on every call, so callers may change it without affecting the config's
   * list.
   */
  public Set<String> getSensitiveHeaders() {
    return new HashSet<>(config.getSensitiveHeadersList());
  }

  /**
   * Shares the two-part, non-blank rule with request parameters, then delegates the name check.
   */
  private boolean isValidHeader(String[] header) {
    if (header.length != 2
        || !Strings.isNotBlank(header[0])
        || !Strings.isNotBlank(header[1])) {
      recordError(REQUEST_HEADER_VALIDATION_FAILED, "http.request.headers");
      log.info(REQUEST_HEADER_VALIDATION_FAILED);
      return false;
    }
    return isHeaderNameAllowed(header[0]);
  }

  private boolean isHeaderNameAllowed(String headerName) {
    String lowerCaseHeaderName = headerName.toLowerCase();
    if (FORBIDDEN_HEADERS.contains(lowerCaseHeaderName)
        || FORBIDDEN_HEADERS_PREFIXES.stream().anyMatch(lowerCaseHeaderName::startsWith)) {
      recordError(FORBIDDEN_HEADER + ": " + headerName,
          "http.request.headers");
      log.info("Forbidden header: " + headerName);
      return false;
    }
    return true;
  }

  /**
   * Only the header name is lowercased, so a mixed-case entry in the configured sensitive list
   * would never match.
   */
  private boolean isSensitiveHeader(
      String headerName,
      Set<String> sensitiveHeaders
  ) {
    String lowerCaseHeader = headerName.toLowerCase();
    if (sensitiveHeaders.contains(lowerCaseHeader)) {
      recordError(String.format(
          SENSITIVE_HEADER + ": " + "%s. Please add this header under Sensitive Headers config.",
          headerName
      ), "http.request.headers");
      log.info("Sensitive header: " + headerName);
      return true;
    }
    return false;
  }

  /**
   * Only enforced in SIMPLE_INCREMENTING mode. Integer.parseInt accepts "-5" but rejects " 1"
   * (whitespace), "1.0" and "2147483648" (above int range).
   */
  private boolean isInitialOffsetAnInteger() {
    String initialOffset = config.getHttpInitialOffset();
    if (config.getHttpOffsetMode().equals(HttpOffsetMode.SIMPLE_INCREMENTING)) {
      try {
        Integer.parseInt(initialOffset);
      } catch (NumberFormatException e) {
        recordError(INITIAL_OFFSET_VALIDATION_FAILED,
            "http.initial.offset");
        log.info("Initial offset '" + initialOffset + "' is not an integer.", e);
        return false;
      }
    }
    return true;
  }

  private void validateInitialRequest() throws ExecutionException, InterruptedException,
      IOException {
    try {
      // The client must be started before the operations created per entity can execute requests
      // through it.
      httpClient = new HttpClientFactory(config).createClient();
      httpClient.start();
      for (String entity : getEntities()) {
        validateRequest(entity);
      }
    } catch (Exception e) {
      log.error("Encountered an error validating the initial request: ", e);
      throw e;
    } finally {
      if (httpClient != null) {
        httpClient.close();
      }
    }
  }

  /**
   * Builds a one-off operation wired like a real task: partition {"entity": entity}, starting
   * offset {"offset": initial offset}, and the already started shared httpClient.
   */
  private GenericHttpOperation createOperation(String entity) {
    Map<String, String> sourcePartition = new HashMap<>();
    sourcePartition.put("entity", entity);
    final OperationExecutor<GenericHttpOperation> executor =
        new OperationExecutor.Builder().build();
    final GenericHttpOperationContext operationContext =
        new GenericHttpOperationContext(config, config.topicName(entity),
            sourcePartition, executor.destination(), httpClient, Time.SYSTEM);
    final GenericJsonResponseParser responseParser = new GenericJsonResponseParser(config);
    final Map<String, String> offset =
        Collections.singletonMap("offset", operationContext.config()
            .getHttpInitialOffset());
    return new GenericHttpOperation(operationContext, entity, offset, responseParser);
  }

  /**
   * A null request or response means an error has already been recorded; verification is skipped
   * for this entity, and the caller's loop continues with the next one.
   */
  private void validateRequest(String entity) throws ExecutionException, InterruptedException,
      IOException {
    HttpRequestBase request = createRequest(entity);
    if (request == null) {
      return;
    }

    HttpResponse response = getResponse(request);
    if (response == null) {
      return;
    }

    verifyResponse(entity, request, response);
  }

  /**
   * An OAuthException marks all six OAuth keys, while other ConnectExceptions mark "url". Both
   * return null, so no request is sent.
   */
  private HttpRequestBase createRequest(String entity) {
    GenericHttpOperation operation = createOperation(entity);
    try {
      return operation.createRequest();
    } catch (OAuthException e) {
      recordOauthError(OAUTH_REQUEST_FAILED + ":" + e.getMessage());
      log.info("Could not create initial HTTP request due to oauth error", e);
    } catch (ConnectException e) {
      recordError(INITIAL_REQUEST_VALIDATION_FAILED + ":" + e.getMessage(),
          "url");
      log.info("Could not create initial HTTP request.", e);
    }
    return null;
  }

  private HttpResponse getResponse(HttpRequestBase request) throws ExecutionException,
      InterruptedException {
    try {
      // Blocks for at most 30 seconds. An ExecutionException from a failed request is not caught
      // here and is recorded by performValidation.
      HttpResponse response = httpClient
          .execute(request, null)
          .get(HTTP_REQUEST_TIMEOUT, TimeUnit.SECONDS);
      return response;
    } catch (TimeoutException e) {
      recordError(INITIAL_REQUEST_VALIDATION_FAILED + ".", "url");
      log.info("The request took too long to complete, hence failing validation.", e);
    }
    return null;
  }

  /**
   * A 401 is handled first so it reports credential keys instead of "url". Other non-2xx codes
   * pass with only a log when the configured retry set accepts them, and the body is then not
   * checked. Any other non-2xx code records an error that includes the code, e.g. "...request.
   * Response Status Code: 404". Only 2xx responses go on to JSON checks.
   */
  private void verifyResponse(
      String entity,
      HttpRequestBase request, HttpResponse response
  ) throws IOException {
    RetriableHttpStatusCodes retriableHttpStatusCodes = config.getRetryOnStatusCodes();
    StatusLine statusLine = response.getStatusLine();
    int statusCode = statusLine.getStatusCode();

    if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
      handleUnauthorizedResponse();
      return;
    }

    if (statusCode < 200 || statusCode >= 300) {
      if (retriableHttpStatusCodes.shouldRetry(statusCode)) {
        log.info(
            "Received response status code: {} for for initial request for entity: {}",
            statusCode, entity
        );
      } else {
        log.debug("Request: {} Response status: {}", request.getRequestLine(),
            statusLine);
        recordError(INITIAL_REQUEST_VALIDATION_FAILED
                + ". Response Status Code: " + statusCode,
            "url");
        if (entity.isEmpty()) {
          log.info(INITIAL_REQUEST_VALIDATION_FAILED
                  + ". Response Status Code: {}",
              statusCode);
        } else {
          log.info(
              INITIAL_REQUEST_VALIDATION_FAILED + ", for entity: {}. Response Status Code: {}",
              entity, statusCode
          );
        }

      }
      return;
    }
    validateDataAndOffsetJsonPointer(response, entity);
  }

  /**
   * Picks the keys that hold the credentials for the current auth type; types without a dedicated
   * branch fall back to "auth.type".
   */
  private void handleUnauthorizedResponse() {
    if (config.authType().equals(AuthType.BASIC)) {
      recordErrors(
          BAD_AUTHENTICATION_CREDENTIALS,
          "connection.user",
          "connection.password"
      );
    } else if (config.authType().equals(AuthType.BEARER)) {
      recordError(BAD_AUTHENTICATION_CREDENTIALS, "bearer.token");
    } else if (config.authType().equals(AuthType.OAUTH2)) {
      recordOauthError(BAD_AUTHENTICATION_CREDENTIALS);
    } else {
      recordError(BAD_AUTHENTICATION_CREDENTIALS, "auth.type");
    }
    log.info(
        BAD_AUTHENTICATION_CREDENTIALS
            + " Auth type: " + config.authType()
    );
  }

  /**
   * A body that Jackson cannot parse records INVALID_RESPONSE_TYPE. JsonNode.at returns a
   * MissingNode when the pointer matches nothing: e.g. "/data" against {"items":[]} fails, while
   * "/items" succeeds.
   */
  private void validateDataAndOffsetJsonPointer(
      HttpResponse response,
      String entity
  ) throws IOException {
    InputStream stream = response.getEntity().getContent();

    ObjectMapper mapper = new ObjectMapper();
    JsonNode rootNode;
    try {
      rootNode = mapper.readTree(stream);
    } catch (IOException e) {
      recordError(INVALID_RESPONSE_TYPE, "url");
      log.info(INVALID_RESPONSE_TYPE, e);
      return;
    }

    JsonNode dataNode = rootNode.at(config.getHttpResponseDataJsonPointer());
    if (dataNode instanceof MissingNode) {
      recordError(JSON_POINTER_VALIDATION_FAILED + ".",
          "http.response.data.json.pointer");
      if (entity.isEmpty()) {
        log.info("'"
            + config.getHttpResponseDataJsonPointer()
            + "' is not a valid response data JSON pointer.");
      } else {
        log.info("'"
            + config.getHttpResponseDataJsonPointer()
            + "' is not a valid response data JSON pointer, for entity: " + entity);
      }
      return;
    }
    // The offset pointer only matters in CHAINING mode, where the next offset is read from the
    // response.
    if (config.getHttpOffsetMode().equals(HttpOffsetMode.CHAINING)) {
      validateOffsetJsonPointer(dataNode, entity);
    }
  }

  /**
   * For an array every element must have a valid offset, and the loop stops at the first failure
   * so only one error is recorded. An empty array checks nothing and passes. For a non-array node,
   * the pointer is applied to the node itself.
   */
  private void validateOffsetJsonPointer(JsonNode dataNode, String entity) {
    if (dataNode instanceof ArrayNode) {
      for (JsonNode nodeInsideData : dataNode) {
        JsonNode offsetNode = nodeInsideData.at(config.getHttpOffsetJsonPointer());
        if (!isOffsetNodeValid(offsetNode, entity)) {
          return;
        }
      }
    } else {
      JsonNode offsetNode = dataNode.at(config.getHttpOffsetJsonPointer());
      isOffsetNodeValid(offsetNode, entity);
    }
  }

  /**
   * OAuth failures cannot be tied to one setting, so the same message is attached to all six OAuth
   * keys.
   */
  private void recordOauthError(String message) {
    recordErrors(
        message,
        "oauth2.token.url",
        "oauth2.client.id",
        "oauth2.client.secret",
        "oauth2.token.property",
        "oauth2.client.mode",
        "oauth2.client.scope"
    );
  }

  /**
   * Accepts only scalar JSON values such as strings, numbers and booleans. NullNode is itself a
   * ValueNode, so it needs its own exclusion.
   */
  private boolean isOffsetNodeValid(JsonNode offsetNode, String entity) {
    if (!(offsetNode instanceof ValueNode)
        || offsetNode instanceof MissingNode
        || offsetNode instanceof NullNode) {
      recordError(JSON_POINTER_VALIDATION_FAILED + ". " + VALID_POINTER,
          "http.offset.json.pointer");
      if (entity.isEmpty()) {
        log.info("'"
            + config.getHttpOffsetJsonPointer()
            + "' is not a valid offset JSON pointer.");
      } else {
        log.info("'"
            + config.getHttpOffsetJsonPointer()
            + "' is not a valid JSON offset pointer, for entity: " + entity);
      }
      return false;
    }
    return true;
  }

  /**
   * Building the config from the inherited originals() map throws ConfigException when individual
   * values are invalid, which performValidation catches.
   */
  private void setUpConnectorConfig() {
    config = new HttpSourceConnectorConfig(originals());
  }

  /**
   * With no entity names, validation runs once with "", which fills ${entityName} with an empty
   * string and makes log messages use their entity-less form.
   */
  private List<String> getEntities() {
    if (config.entityNames().isEmpty()) {
      // when no entities are configured, a single empty entity name is used
      return Collections.singletonList("");
    }
    return config.entityNames();
  }
}
