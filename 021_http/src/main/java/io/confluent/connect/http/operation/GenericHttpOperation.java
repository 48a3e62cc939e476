/*
 * Builds one HTTP request per operation from the connector config, substituting the current offset
 * and the entity name into the URL, the GET query parameters or the POST body, then routes the
 * response by its status code. createRequest chooses the method and then sets headers, URI and
 * body. handleResponse counts non-success responses and fails the result once they exceed
 * maxRetries; below that limit it passes them to the inherited failure handling, and it hands
 * successes to the JSON response parser. createNextOperations then schedules a new operation for
 * the same entity, using the latest offset or the configured initial offset, delayed by the
 * request interval.
 */
package io.confluent.connect.http.operation;

import io.confluent.connect.http.config.HttpRequestMethod;
import io.confluent.connect.operations.Operation;
import io.confluent.connect.operations.http.operation.HttpOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An operation that submits an HTTP request and processes the response. This is the generic
 * operation that does not depend on any specific API.
 */
public class GenericHttpOperation extends HttpOperation<GenericHttpOperationContext> {

  private static final Logger log = LoggerFactory.getLogger(GenericHttpOperation.class);

  public static final String OFFSET_VARIABLE = "${offset}";

  public static final String ENTITY_VARIABLE = "${entityName}";

  /**
   * Counts non-success responses seen by this instance since its last success. It is private and
   * only reset on success, so it keeps growing across retries of the same operation; each
   * operation built by createNextOperations starts again at zero.
   */
  private int successiveResponseFailures = 0;

  private final GenericJsonResponseParser responseParser;

  /**
   * Maps literal placeholder text to its replacement. It is filled once in the constructor and
   * then used for the URL, the GET parameters and the POST body.
   */
  private final Map<String, String> templateVariableValues = new HashMap<>();

  /**
   * Create an {@code GenericHttpOperation} with the given context and offset specifying the position
   * to be used for fetching the next page.
   *
   * @param context context for this operation.
   * @param entityName entity name of this operation.
   * @param offset offset specifying the position to be used for fetching the next page.
   * @param responseParser custom response parser
   */
  public GenericHttpOperation(
      GenericHttpOperationContext context,
      String entityName,
      Map<String, ?> offset,
      GenericJsonResponseParser responseParser
  ) {
    super(context, entityName, "", offset);
    // The cast requires the offset stored under "offset" to be a String. createNextOperations
    // supplies the configured initial offset when no offset exists yet.
    templateVariableValues.put(OFFSET_VARIABLE, (String) originalOffset().get("offset"));
    templateVariableValues.put(ENTITY_VARIABLE, entityName);
    this.responseParser = responseParser;
    // A null parser skips registration. PaginationHttpOperation passes null here and registers its
    // own parser.
    if (responseParser != null) {
      registerResponseParsers(this.responseParser);
    }
  }

  @Override
  public HttpRequestBase createRequest() {
    HttpRequestBase request = createBaseRequest();
    configureHeaders(request);
    configureUri(request);
    configureBody(request);
    return request;
  }

  @Override
  protected HttpRequestBase createBaseRequest() {
    // Any method other than GET becomes an HttpPost, so the cast in configureBody holds whenever
    // the method is POST.
    return context.config().getHttpRequestMethod().equals(HttpRequestMethod.GET)
                ? new HttpGet()
                : new HttpPost();
  }

  @Override
  protected void configureHeaders(HttpRequestBase request) {
    super.configureHeaders(request);
    // Drops the Content-Type header set by the parent when the configured body is empty. The
    // configured headers are applied afterwards with setHeader, which replaces headers of the same
    // name, so a user-supplied Content-Type still wins.
    if ("".equals(context.config().getHttpRequestBody())) {
      request.removeHeaders("Content-Type");
    }
    context.config().getParsedHttpRequestHeaders().forEach(request::setHeader);
  }

  private void configureUri(HttpRequestBase request) {
    // Placeholders are replaced before the URL is parsed. For example, ".../items?page=${offset}"
    // with offset "5" becomes ".../items?page=5". A URL that is still invalid afterwards is
    // reported as a ConnectException.
    String url = replaceTemplateVariables(context.config().serviceUrl(), templateVariableValues);
    try {
      URIBuilder uriBuilder = new URIBuilder(url);
      // Configured request parameters are appended to the query only for GET; this method does not
      // use them for POST.
      if (context.config().getHttpRequestMethod().equals(HttpRequestMethod.GET)) {
        uriBuilder.addParameters(
            replaceTemplateVariableInRequestParameterValues(context
                .config().getParsedHttpRequestParameters(), templateVariableValues));
      }
      request.setURI(uriBuilder.build());
    } catch (URISyntaxException e) {
      throw new ConnectException("Failed to construct URI", e);
    }
  }

  private void configureBody(HttpRequestBase request) {
    // For POST, the templated body is sent as a StringEntity, which uses HttpClient's default
    // text/plain content type and ISO-8859-1 charset.
    if (context.config().getHttpRequestMethod().equals(HttpRequestMethod.POST)) {
      String requestBody = replaceTemplateVariables(
          context.config().getHttpRequestBody(),
          templateVariableValues
      );
      try {
        ((HttpPost) request).setEntity(new StringEntity(requestBody));
      } catch (UnsupportedEncodingException e) {
        throw new ConnectException("Failed to set request body", e);
      }
    }
  }

  @Override
  protected void handleResponse(HttpRequestBase request, HttpResponse response)
      throws IOException, InterruptedException {
    HttpEntity responseEntity = response.getEntity();
    // A response without an entity is neither counted as a failure nor parsed; the operation
    // simply returns.
    if (responseEntity == null) {
      log.debug("Response entity from {} was null", request.getRequestLine());
      return;
    }

    StatusLine status = response.getStatusLine();
    int statusCode = status.getStatusCode();
    if (!isSuccess(statusCode)) {
      successiveResponseFailures++;
      // With maxRetries 3, the first three consecutive failures go to handleResponseFailure and
      // the fourth fails the result for good.
      if (successiveResponseFailures > context.config().maxRetries()) {
        result().fail(new ConnectException(
              "Max retries exceeded, "
              + String.format(
                  "Last HTTP Response code %d: %s for request %s",
                  statusCode,
                  status.getReasonPhrase(),
                  request.getRequestLine()
              )
          ));
        return;
      }
      handleResponseFailure(request, response);
    } else {
      // Any success clears the failure streak, so only consecutive failures count toward
      // maxRetries.
      successiveResponseFailures = 0;
      log.debug("Success:  {}", request.getRequestLine());
      handleSuccessfulResponse(request, responseEntity);
    }
  }

  @Override
  protected void handleSuccessfulResponse(HttpRequestBase request, HttpEntity response)
      throws IOException, InterruptedException {
    // This needs a non-null responseParser; subclasses that pass null override this method.
    responseParser.parseResponse(request, response, result());
  }

  @Override
  protected void handleUnexpectedResponseFailure(HttpRequestBase request, HttpResponse response) {
    StatusLine status = response.getStatusLine();
    int statusCode = status.getStatusCode();
    // Status codes outside the configured retry set fail the operation permanently. Any other code
    // asks for a retry after the configured backoff, given in milliseconds.
    if (!context.config().getRetryOnStatusCodes().shouldRetry(statusCode)) {
      result().fail(new ConnectException(
          "Non-retriable status code received, "
          + String.format(
              "HTTP Response code %d: %s for request %s",
              statusCode,
              status.getReasonPhrase(),
              request.getRequestLine()
          )
      ));
    } else {
      result().failAndRetryAfter(
          "Retrying based on response status code",
          context.config().retryBackoff().toMillis()
      );
      log.debug(
          "Retrying based on response status code: {}: {} for request {}",
          statusCode,
          status.getReasonPhrase(),
          request.getRequestLine()
      );
    }
  }

  @Override
  protected void createNextOperations(
      Map<String, ?> offsets, List<Operation<GenericHttpOperationContext>> operations) {
    // A null offsets map means no record has produced an offset yet, so the next request starts
    // from the configured initial offset.
    if (offsets == null) {
      Map<String, Object> initialOffset = new HashMap<>();
      initialOffset.put("offset", context.config().getHttpInitialOffset());
      offsets = initialOffset;
    }
    // The new operation reuses the context, entity name and parser; its template values are
    // rebuilt from the new offset in its constructor.
    operations.add(new GenericHttpOperation(context, name, offsets, responseParser)
        .setDelay(context.config().requestInterval()));
  }

  @Override
  protected void resetForRetry() {
    super.resetForRetry();
  }

  @Override
  protected Map<String, ?> originalOffset() {
    return super.originalOffset();
  }

  /**
   * Replaces template variables in the given templated value with the provided template variable
   * values.
   *
   * @param templatedValue        The templated value.
   * @param templateVariableValues The template variable values.
   * @return The templated value with the template variables replaced with the provided values.
   */
  public static String replaceTemplateVariables(
      String templatedValue,
      Map<String, String> templateVariableValues
  ) {
    // Each placeholder is applied in turn across the whole string. Pattern.quote treats
    // "${offset}" literally rather than as a regex, and quoteReplacement keeps any "$" or "\" in a
    // value literal; for example, offset "a$b" turns "p=${offset}" into "p=a$b".
    for (Map.Entry<String, String> entry : templateVariableValues.entrySet()) {
      templatedValue =  templatedValue.replaceAll(
          Pattern.quote(entry.getKey()),
          Matcher.quoteReplacement(entry.getValue())
      );
    }
    return templatedValue;
  }

  /**
   * Replaces template variables in the given request parameter values with the provided template
   * variable values.
   *
   * @param requestParameters     The request parameters.
   * @param templateVariableValues The template variable values.
   * @return The request parameters with the template variables replaced with the provided values.
   */
  static List<NameValuePair> replaceTemplateVariableInRequestParameterValues(
      List<NameValuePair> requestParameters,
      Map<String, String> templateVariableValues
  ) {
    // Parameter names stay unchanged and only values are templated. The result is a newly
    // collected list, so the config's list is not changed here.
    return requestParameters.stream()
        .map(param -> new BasicNameValuePair(
            param.getName(),
            replaceTemplateVariables(param.getValue(), templateVariableValues)
        ))
        .collect(Collectors.toList());
  }
}
