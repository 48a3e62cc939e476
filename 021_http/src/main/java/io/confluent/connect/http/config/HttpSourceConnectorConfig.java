/*
 * Defines every configuration key of an HTTP polling source connector and reads a user's settings
 * into typed values. The static config() builds the key set: shared helpers add topic, URL,
 * entity, retry, limit, authorization, SSL, proxy and license keys, after which this class
 * overrides some of them and defines its own request, offset and response keys with defaults,
 * validators and recommenders. The constructor hands that definition and the raw map to the
 * superclass, then reads each value once into final fields, turning the method and offset-mode
 * strings into enums, the retry string into RetriableHttpStatusCodes and the two separators into
 * quoted regular expressions. The parsed-header and parsed-parameter getters split the raw strings
 * on each call, using those quoted patterns.
 */
package io.confluent.connect.http.config;

import com.fasterxml.jackson.core.JsonPointer;

import io.confluent.connect.operations.OperationConfig;
import io.confluent.connect.operations.http.operation.HttpOperationConfig;
import io.confluent.connect.operations.rest.RestServiceSourceConnectorConfig;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.retry.RetriableHttpStatusCodes;
import io.confluent.connect.utils.validators.Validators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

/**
 * Holds the values in final fields that are set only in the constructor, so an instance does not
 * change after it is built; callers read it through getters.
 */
public class HttpSourceConnectorConfig extends RestServiceSourceConnectorConfig {

  /**
   * Group names passed to .group(...) in config(); they label sections of the generated
   * documentation and key listings.
   */
  private static final String REQUEST_GROUP = "Request";
  private static final String RESPONSE_GROUP = "Response";
  private static final String LIMITS_GROUP = "Limits";
  private static final String RETRIES_GROUP = "Retries";
  private static final String AUTHORIZATION_GROUP = "Authorization";
  private static final String SSL_GROUP = "SSL";
  private static final String PROXY_GROUP = "Proxy";
  private static final String TOPICS_GROUP = "Topics";
  private static final String LICENSE_GROUP = "License";

  /**
   * Public key names, so code elsewhere can look up or set these keys without repeating the
   * literal strings.
   */
  public static final String HTTP_REQUEST_METHOD = "http.request.method";
  public static final String HTTP_REQUEST_HEADERS = "http.request.headers";
  public static final String HTTP_REQUEST_HEADERS_SEPARATOR = "http.request.headers.separator";
  public static final String HTTP_REQUEST_PARAMETERS = "http.request.parameters";
  public static final String HTTP_REQUEST_PARAMETERS_SEPARATOR =
      "http.request.parameters.separator";
  public static final String HTTP_REQUEST_BODY = "http.request.body";
  public static final String HTTP_INITIAL_OFFSET = "http.initial.offset";
  public static final String HTTP_OFFSET_MODE = "http.offset.mode";
  public static final String HTTP_RESPONSE_DATA_JSON_POINTER = "http.response.data.json.pointer";
  public static final String HTTP_OFFSET_JSON_POINTER = "http.offset.json.pointer";
  public static final String USE_HTTP_OFFSET_JSON_POINTER_AS_STRING =
      "use.http.offset.json.pointer.as.string";
  public static final String HTTP_NEXT_PAGE_JSON_POINTER = "http.next.page.json.pointer";

  public static final String RETRY_ON_STATUS_CODES = "retry.on.status.codes";

  /**
   * Fixed separator between a header's name and its value; unlike the separator between headers,
   * it cannot be configured.
   */
  public static final String HTTP_REQUEST_HEADER_NAME_VALUE_SEPARATOR = ":";
  /**
   * String.split takes a regular expression, so the literal separator is quoted for use with
   * split.
   */
  public static final String HTTP_REQUEST_HEADER_NAME_VALUE_SEPARATOR_PATTERN =
      Pattern.quote(HTTP_REQUEST_HEADER_NAME_VALUE_SEPARATOR);
  /**
   * Fixed separator between a parameter's name and its value, quoted on the next lines in the same
   * way as the header separator.
   */
  public static final String HTTP_REQUEST_PARAMETER_NAME_VALUE_SEPARATOR = "=";
  public static final String HTTP_REQUEST_PARAMETER_NAME_VALUE_SEPARATOR_PATTERN =
      Pattern.quote(HTTP_REQUEST_PARAMETER_NAME_VALUE_SEPARATOR);

  /**
   * NO_DEFAULT_VALUE tells ConfigDef the key has no default, so a configuration that omits
   * topic.name.pattern is rejected as missing a required value.
   */
  static final Object TOPIC_NAME_PATTERN_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  static final String TOPIC_NAME_PATTERN_DOC =
      "The name of the Kafka topic to publish data to. The value can contain a template variable "
          + "${entityName} in case a separate Kafka topic should be used for each entity; the "
          + "variable ${entityName} will be replaced with values from the config entity.names";
  static final String SERVICE_URL_DISPLAY = "HTTP(S) URL";
  static final String SERVICE_URL_DOC =
      "The HTTP API URL which can be templated with offset and entity information. For example: "
          + "`http://example.com/api/v1/${entityName}/${offset}` where `${offset}` will be "
          + "substituted with the offset generated from the previous request's response "
          + "(or if it's the first request, from http.initial.offset), and `${entityName}` will "
          + "be substituted with values from the config entity.names";
  static final Object ENTITY_NAMES_DEFAULT = Collections.emptyList();
  static final String ENTITY_NAMES_DOC =
      "A list of entities that should be polled. Values from this list will replace the template "
          + "variable ${entityName} in the configs topic.name.pattern, url, "
          + "http.request.parameters, http.request.body. This config doesn't need to be set "
          + "if none of the mentioned configs contain the template variable ${entityName}.";
  /**
   * The default is the lower-cased toString of GET, which matches the lower-case spelling the
   * method documentation lists.
   */
  static final String HTTP_REQUEST_METHOD_DEFAULT =
      HttpRequestMethod.GET.toString().toLowerCase();
  static final String HTTP_REQUEST_METHOD_DISPLAY = "HTTP Request Method";
  static final String HTTP_REQUEST_METHOD_DOC =
      "HTTP Request Method. Valid options are `get` and `post`.";

  /**
   * The default "|" is an alternation operator in regex syntax, which is why the constructor
   * quotes whatever separator is configured before using it with split.
   */
  static final String HTTP_REQUEST_HEADERS_SEPARATOR_DEFAULT = "|";
  static final String HTTP_REQUEST_HEADERS_SEPARATOR_DISPLAY = "HTTP Request Headers Separator";
  static final String HTTP_REQUEST_HEADERS_SEPARATOR_DOC = "The character that separates multiple "
      + "distinct headers in the config 'http.request.headers'";

  static final String HTTP_REQUEST_HEADERS_DEFAULT = "";
  static final String HTTP_REQUEST_HEADERS_DISPLAY = "HTTP Request Headers";
  static final String HTTP_REQUEST_HEADERS_DOC =
      "HTTP headers to be included in each request. Header names and values should be separated "
          + "by `:`. Distinct headers should be separated by the config value for "
          + "'http.request.headers.separator' (defaults to `|`). For example: "
          + "`From:user@mail.example|Content-Length:348`";
  static final String HTTP_REQUEST_PARAMETERS_SEPARATOR_DEFAULT = "&";
  static final String HTTP_REQUEST_PARAMETERS_SEPARATOR_DISPLAY =
      "HTTP Request Parameters Separator";
  static final String HTTP_REQUEST_PARAMETERS_SEPARATOR_DOC =
      "The character that separates multiple distinct request parameters in the config "
          + "'http.request.parameters'";

  static final String HTTP_REQUEST_PARAMETERS_DEFAULT = "";
  static final String HTTP_REQUEST_PARAMETERS_DISPLAY = "HTTP Request Parameters";
  static final String HTTP_REQUEST_PARAMETERS_DOC =
      "HTTP parameters to be added to the request. Parameter names and values should be separated "
          + "by `=`. Distinct parameters should be separated by the config value for "
          + "'http.request.parameters.separator' (defaults to `&`). Parameter values can be "
          + "templated with offset and entity information (for example: `entity=${entityName}&"
          + "search_after=${offset}`) where `${offset}` will be substituted with the offset "
          + "generated from the previous request's response (or if it's the first request, "
          + "from http.initial.offset), and `${entityName}` will be substituted with values from the"
          + " config entity.names. The parameters are only set if http.request.method = `get`";
  static final String HTTP_REQUEST_BODY_DEFAULT = "";
  static final String HTTP_REQUEST_BODY_DISPLAY = "HTTP Request Body";
  static final String HTTP_REQUEST_BODY_DOC =
      "The payload to be sent along with the HTTP request. The value can be templated with offset"
          + " and entity information - for example: `{\"entity\": \"${entityName}\", "
          + "\"search_after\":\"${offset}\"` where `${offset}` will be substituted with the offset "
          + "generated from the previous request's response (or if it's the first request, from "
          + "http.initial.offset), and `${entityName}` will be substituted with values from the "
          + "config entity.names"
          + "The body is only set if http.request.method = `post`";
  static final String HTTP_INITIAL_OFFSET_DEFAULT = "";
  static final String HTTP_INITIAL_OFFSET_DISPLAY = "HTTP Initial Offset";
  static final String HTTP_INITIAL_OFFSET_DOC =
      "The initial offset to be used to generate the first request. This needs to be set if"
          + " either one or more of the configs - url, http.request.parameters"
          + " or http.request.body contain the template variable ${offset}";

  /**
   * As with the request method, the default is the lower-cased toString of an enum constant; the
   * constructor upper-cases it again before calling valueOf.
   */
  static final String HTTP_OFFSET_MODE_DEFAULT =
      HttpOffsetMode.SIMPLE_INCREMENTING.toString().toLowerCase();
  static final String HTTP_OFFSET_MODE_DISPLAY = "HTTP Offset Mode";
  static final String HTTP_OFFSET_MODE_DOC =
      "This config indicates how offsets are computed and how requests are generated. If set to "
          + "`" + HttpOffsetMode.SIMPLE_INCREMENTING + "`, the ${offset} used to generate "
          + "requests is simply the "
          + "previous offset (or " + HTTP_INITIAL_OFFSET + ") incremented by 1 per sourced record. "
          + "In this mode, " + HTTP_INITIAL_OFFSET + "needs to be set to an integer value. If set "
          + "to `" + HttpOffsetMode.CHAINING + "`, the config " + HTTP_OFFSET_JSON_POINTER
          + " needs to be set, "
          + "and the offset for a record is set to the value for the configured key in the "
          + "response data. If the value is `" + HttpOffsetMode.CURSOR_PAGINATION
          + "`, then the config "
          + HTTP_NEXT_PAGE_JSON_POINTER + " needs to be set and the offset for the last record in "
          + "each page will be set to the next page value.";
  static final String HTTP_RESPONSE_DATA_JSON_POINTER_DEFAULT = "";
  static final String HTTP_RESPONSE_DATA_JSON_POINTER_DISPLAY =
      "HTTP Response Data JSON Pointer";
  static final String HTTP_RESPONSE_DATA_JSON_POINTER_DOC =
      "The JSON Pointer to the entity in the JSON response containing the actual data that should "
          + "be written to Kafka as records. The entity can be an array (multiple records in a "
          + "single response) or an object / scalar value (single record).";

  static final String HTTP_OFFSET_JSON_POINTER_DEFAULT = "";
  static final String HTTP_OFFSET_JSON_POINTER_DISPLAY = "HTTP Offset JSON Pointer";
  static final String HTTP_OFFSET_JSON_POINTER_DOC =
      "The JSON Pointer to the value in each record that corresponds to the offset for that record "
          + "(it is relative to " + HTTP_RESPONSE_DATA_JSON_POINTER + "). "
          + "The offset will be available to the subsequent request as ${offset} and it will also "
          + "be used for checkpointing and recovery in case of connector failures or restarts. "
          + "This config should only be set if " + HTTP_OFFSET_MODE + " is set to `"
          + HttpOffsetMode.CHAINING
          + "`.";
  /**
   * Boxed Boolean because it is passed to defaultValue as an object for a BOOLEAN key.
   */
  static final Boolean USE_HTTP_OFFSET_JSON_POINTER_AS_STRING_DEFAULT = true;
  static final String USE_HTTP_OFFSET_JSON_POINTER_AS_STRING_DISPLAY =
      "Use HTTP Offset JSON Pointer as String";
  static final String USE_HTTP_OFFSET_JSON_POINTER_AS_STRING_DOC =
      "By default the value of '" + HTTP_RESPONSE_DATA_JSON_POINTER + "' will be converted to "
          + "string before using it as offset. Turn this to false if this conversion is not "
          + "needed.";
  static final String HTTP_NEXT_PAGE_JSON_POINTER_DEFAULT = "";
  static final String HTTP_NEXT_PAGE_JSON_POINTER_DISPLAY = "HTTP Next Page JSON Pointer";
  static final String HTTP_NEXT_PAGE_JSON_POINTER_DOC =
      "The JSON pointer to the value in the response which corresponds to the next page "
          + "reference (either a page token, a full URL or a URL fragment). This will be stored "
          + "as the offset and will be available to the subsequent request via the template "
          + "variable ${offset}. This config should only be set if " + HTTP_OFFSET_MODE + " is set "
          + "to `" + HttpOffsetMode.CURSOR_PAGINATION + "`.";

  /**
   * "400-" is an open-ended range that starts at 400. RetryOnCodesValidator checks it when the key
   * is validated, and the constructor parses it again.
   */
  static final String RETRY_ON_STATUS_CODES_DEFAULT = "400-";
  static final String RETRY_ON_STATUS_CODES_DISPLAY = "HTTP Status Codes to retry on";
  static final String RETRY_ON_STATUS_CODES_DOC =
      "The HTTP error codes to retry on. Comma-separated list of codes or range of codes to retry "
          + "on. Ranges are specified with start and optional end code. Range boundaries are "
          + "inclusive. For instance, 400- includes all codes greater than or equal to 400. "
          + "400-500 includes codes from 400 to 500, including 500. Multiple ranges and single "
          + "codes can be specified together to achieve fine-grained control over retry behavior. "
          + "For example, 404,408,500- will retry on 404 NOT FOUND, 408 REQUEST TIMEOUT, and all "
          + "5xx error codes. Note that some status codes will always be retried, such as "
          + "unauthorized, timeouts and too many requests";

  static final String REQUEST_INTERVAL_DISPLAY = "Request Interval (millis)";
  static final String REQUEST_INTERVAL_DOC =
      "The time in milliseconds to wait between consecutive requests.";
  /**
   * The sensitive headers use the same syntax and the same configurable separator as
   * http.request.headers, but are held as a PASSWORD key. getParsedHttpRequestHeaders merges them
   * with the plain headers.
   */
  public static final String HTTP_REQUEST_SENSITIVE_HEADERS = "http.request.sensitive.headers";
  private static final String HTTP_REQUEST_SENSITIVE_HEADERS_DOC =
      "Sensitive HTTP headers (eg: credentials) to be included in all requests. "
          + "Individual headers should be separated by the ``header.separator``";
  private static final String HTTP_REQUEST_SENSITIVE_HEADERS_DISPLAY = "sensitive headers";
  public static final String HTTP_REQUEST_SENSITIVE_HEADERS_DEFAULT = "";
  public static final String SENSITIVE_HEADERS_VALIDATION_ENABLED =
          "sensitive.headers.validation.enabled";
  /**
   * The default is the string "true" for a BOOLEAN key, so it depends on the definition converting
   * string defaults to the declared type.
   */
  private static final String SENSITIVE_HEADERS_VALIDATION_ENABLED_DEFAULT = "true";
  private static final String SENSITIVE_HEADERS_VALIDATION_ENABLED_DOC =
          "Whether to enable validation for Sensitive headers";
  private static final String SENSITIVE_HEADERS_VALIDATION_ENABLED_DISPLAY =
          "Sensitive Headers Validation Enabled";
  public static final String SENSITIVE_HEADERS_LIST = "sensitive.headers.list";
  /**
   * A LIST key, so a comma-separated value becomes a List<String>; the default yields the
   * one-element list ["authorization"].
   */
  private static final String SENSITIVE_HEADERS_LIST_DEFAULT = "authorization";
  private static final String SENSITIVE_HEADERS_LIST_DOC = "Sensitive Headers Blacklist";
  private static final String SENSITIVE_HEADERS_LIST_DISPLAY = "Sensitive Headers Blacklist";

  /**
   * Typed copies of the configured values, each read exactly once in the constructor.
   */
  private final HttpRequestMethod httpRequestMethod;
  private final String httpRequestHeaders;
  /**
   * Kept as a Password rather than a String, so printing the object hides the header text; callers
   * reach the text only through value().
   */
  private final Password httpRequestSensitiveHeaders;
  private final List<String> sensitiveHeadersList;
  private final boolean sensitiveHeadersValidationEnabled;
  private final String httpRequestParameters;
  private final String httpRequestBody;
  private final String httpInitialOffset;
  private final HttpOffsetMode httpOffsetMode;
  private final String httpResponseDataJsonPointer;
  private final String httpOffsetJsonPointer;
  private final boolean useHttpOffsetJsonPointerAsString;
  private final String httpNextPageJsonPointer;
  private final RetriableHttpStatusCodes retryOnStatusCodes;

  /**
   * Separator regexes that are already quoted: the default "|" is held as Pattern.quote("|"). Pass
   * them to split or other regex APIs, not to methods that expect literal text.
   */
  private final String requestHeadersSeparatorPattern;
  private final String requestParametersSeparatorPattern;


  /**
   * Builds the key definition and validates the map through the superclass, then copies each typed
   * value into a field. Any parse failure below is thrown from this constructor.
   */
  public HttpSourceConnectorConfig(Map<?, ?> originals) {
    // config() is rebuilt on every construction, so each instance validates against a fresh
    // definition.
    super(config().toConfigDef(), originals);
    // The value is upper-cased before Enum.valueOf because the constants are upper-case while the
    // default and the documented options are lower-case: "post" becomes "POST". A name that
    // matches no constant makes valueOf throw IllegalArgumentException.
    httpRequestMethod = HttpRequestMethod.valueOf(
            getString(HTTP_REQUEST_METHOD).toUpperCase());
    httpRequestHeaders = getString(HTTP_REQUEST_HEADERS);
    httpRequestSensitiveHeaders = getPassword(HTTP_REQUEST_SENSITIVE_HEADERS);
    sensitiveHeadersList = getList(SENSITIVE_HEADERS_LIST);
    sensitiveHeadersValidationEnabled = getBoolean(SENSITIVE_HEADERS_VALIDATION_ENABLED);
    httpRequestParameters = getString(HTTP_REQUEST_PARAMETERS);
    httpRequestBody = getString(HTTP_REQUEST_BODY);
    httpInitialOffset = getString(HTTP_INITIAL_OFFSET);
    // Uses the same upper-case conversion as the request method, so the lower-case default
    // resolves to SIMPLE_INCREMENTING.
    httpOffsetMode = HttpOffsetMode.valueOf(
        getString(HTTP_OFFSET_MODE).toUpperCase());
    httpResponseDataJsonPointer = getString(HTTP_RESPONSE_DATA_JSON_POINTER);
    httpOffsetJsonPointer = getString(HTTP_OFFSET_JSON_POINTER);
    useHttpOffsetJsonPointerAsString = getBoolean(USE_HTTP_OFFSET_JSON_POINTER_AS_STRING);
    httpNextPageJsonPointer = getString(HTTP_NEXT_PAGE_JSON_POINTER);
    // Parses the same string that RetryOnCodesValidator has already checked; the resulting object
    // is what the getter returns.
    retryOnStatusCodes =
        RetriableHttpStatusCodes.fromString(getString(RETRY_ON_STATUS_CODES));
    // Quoting makes the separator literal. Without it, the default "|" would match the empty
    // string between every character, and "a:1|b:2" would split into single characters instead of
    // ["a:1", "b:2"].
    requestHeadersSeparatorPattern =
        Pattern.quote(getString(HTTP_REQUEST_HEADERS_SEPARATOR));
    requestParametersSeparatorPattern =
        Pattern.quote(getString(HTTP_REQUEST_PARAMETERS_SEPARATOR));
  }

  /**
   * Builds and returns a new key set on each call. Each config.get(...) adjusts a key that the
   * call just before it is relied on to have defined, so a helper call must stay ahead of its
   * override.
   */
  public static ConfigKeys config() {
    final ConfigKeys config = new ConfigKeys();
    // The shared helper defines topic.name.pattern; the next statement replaces its default and
    // documentation with this connector's versions.
    RestServiceSourceConnectorConfig.addTopicNamePattern(config, TOPICS_GROUP);
    config.get("topic.name.pattern")
        .defaultValue(TOPIC_NAME_PATTERN_DEFAULT)
        .documentation(TOPIC_NAME_PATTERN_DOC);

    HttpOperationConfig.addServiceUrl(config, REQUEST_GROUP);
    // Overrides the url key added by addServiceUrl, giving it templated documentation and a new
    // display name and passing null to .validator(...).
    config.get("url")
        .documentation(SERVICE_URL_DOC)
        .displayName(SERVICE_URL_DISPLAY)
        .validator(null);
    // The recommender offers the HttpRequestMethod constants, and the validator restricts the
    // value to HttpRequestMethod.getValidMethods().
    config.define(HTTP_REQUEST_METHOD, ConfigDef.Type.STRING)
        .defaultValue(HTTP_REQUEST_METHOD_DEFAULT)
        .group(REQUEST_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(HTTP_REQUEST_METHOD_DOC)
        .recommender(Recommenders.enumValues(HttpRequestMethod.class))
        .validator(Validators.oneStringOf(HttpRequestMethod.getValidMethods(), false))
        .displayName(HTTP_REQUEST_METHOD_DISPLAY);
    // Gets entity.names from the shared helper, then sets an empty-list default, so configurations
    // without ${entityName} templates need not set it.
    HttpOperationConfig.addEntities(config, REQUEST_GROUP);
    config.get("entity.names")
        .defaultValue(ENTITY_NAMES_DEFAULT)
        .documentation(ENTITY_NAMES_DOC);
    config.define(HTTP_REQUEST_HEADERS, ConfigDef.Type.STRING)
        .defaultValue(HTTP_REQUEST_HEADERS_DEFAULT)
        .group(REQUEST_GROUP)
        .importance(ConfigDef.Importance.MEDIUM)
        .documentation(HTTP_REQUEST_HEADERS_DOC)
        .displayName(HTTP_REQUEST_HEADERS_DISPLAY);
    // Declared as PASSWORD so the value is masked wherever ConfigDef masks passwords; the empty
    // default means no sensitive headers are added.
    config.define(HTTP_REQUEST_SENSITIVE_HEADERS, ConfigDef.Type.PASSWORD)
            .defaultValue(HTTP_REQUEST_SENSITIVE_HEADERS_DEFAULT)
            .group(REQUEST_GROUP)
            .importance(ConfigDef.Importance.MEDIUM)
            .documentation(HTTP_REQUEST_SENSITIVE_HEADERS_DOC)
            .displayName(HTTP_REQUEST_SENSITIVE_HEADERS_DISPLAY);
    // These two keys are read into fields and exposed through getters. Nothing in this class
    // applies them when the headers are parsed.
    config.define(SENSITIVE_HEADERS_LIST, ConfigDef.Type.LIST)
            .defaultValue(SENSITIVE_HEADERS_LIST_DEFAULT)
            .group(REQUEST_GROUP)
            .importance(ConfigDef.Importance.MEDIUM)
            .documentation(SENSITIVE_HEADERS_LIST_DOC)
            .displayName(SENSITIVE_HEADERS_LIST_DISPLAY);
    config.define(SENSITIVE_HEADERS_VALIDATION_ENABLED, ConfigDef.Type.BOOLEAN)
            .defaultValue(SENSITIVE_HEADERS_VALIDATION_ENABLED_DEFAULT)
            .group(REQUEST_GROUP)
            .importance(ConfigDef.Importance.MEDIUM)
            .documentation(SENSITIVE_HEADERS_VALIDATION_ENABLED_DOC)
            .displayName(SENSITIVE_HEADERS_VALIDATION_ENABLED_DISPLAY);
    config.define(HTTP_REQUEST_HEADERS_SEPARATOR, ConfigDef.Type.STRING)
        .defaultValue(HTTP_REQUEST_HEADERS_SEPARATOR_DEFAULT)
        .group(REQUEST_GROUP)
        .importance(ConfigDef.Importance.MEDIUM)
        .documentation(HTTP_REQUEST_HEADERS_SEPARATOR_DOC)
        .displayName(HTTP_REQUEST_HEADERS_SEPARATOR_DISPLAY);
    config.define(HTTP_REQUEST_PARAMETERS, ConfigDef.Type.STRING)
        .defaultValue(HTTP_REQUEST_PARAMETERS_DEFAULT)
        .group(REQUEST_GROUP)
        .importance(ConfigDef.Importance.MEDIUM)
        .documentation(HTTP_REQUEST_PARAMETERS_DOC)
        .displayName(HTTP_REQUEST_PARAMETERS_DISPLAY);
    config.define(HTTP_REQUEST_PARAMETERS_SEPARATOR, ConfigDef.Type.STRING)
        .defaultValue(HTTP_REQUEST_PARAMETERS_SEPARATOR_DEFAULT)
        .group(REQUEST_GROUP)
        .importance(ConfigDef.Importance.MEDIUM)
        .documentation(HTTP_REQUEST_PARAMETERS_SEPARATOR_DOC)
        .displayName(HTTP_REQUEST_PARAMETERS_SEPARATOR_DISPLAY);
    config.define(HTTP_REQUEST_BODY, ConfigDef.Type.STRING)
        .defaultValue(HTTP_REQUEST_BODY_DEFAULT)
        .group(REQUEST_GROUP)
        .importance(ConfigDef.Importance.MEDIUM)
        .documentation(HTTP_REQUEST_BODY_DOC)
        .displayName(HTTP_REQUEST_BODY_DISPLAY);
    config.define(HTTP_INITIAL_OFFSET, ConfigDef.Type.STRING)
        .defaultValue(HTTP_INITIAL_OFFSET_DEFAULT)
        .group(REQUEST_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(HTTP_INITIAL_OFFSET_DOC)
        .displayName(HTTP_INITIAL_OFFSET_DISPLAY);
    // The offset-mode key uses the same pattern as the request method: an enum recommender plus a
    // oneStringOf validator built from HttpOffsetMode.getValidModes().
    config.define(HTTP_OFFSET_MODE, ConfigDef.Type.STRING)
        .defaultValue(HTTP_OFFSET_MODE_DEFAULT)
        .group(REQUEST_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(HTTP_OFFSET_MODE_DOC)
        .recommender(Recommenders.enumValues(HttpOffsetMode.class))
        .validator(Validators.oneStringOf(HttpOffsetMode.getValidModes(), false))
        .displayName(HTTP_OFFSET_MODE_DISPLAY);
    // IP restriction keys come entirely from the shared helper and are placed in the Request
    // group.
    HttpOperationConfig.addIpRestrictionConfigs(config, REQUEST_GROUP);

    // JsonPointerValidator has no fields, so one instance is shared by all three JSON pointer keys
    // below.
    JsonPointerValidator jsonPointerValidator = new JsonPointerValidator();
    config.define(HTTP_RESPONSE_DATA_JSON_POINTER, ConfigDef.Type.STRING)
        .defaultValue(HTTP_RESPONSE_DATA_JSON_POINTER_DEFAULT)
        .group(RESPONSE_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(HTTP_RESPONSE_DATA_JSON_POINTER_DOC)
        .validator(jsonPointerValidator)
        .displayName(HTTP_RESPONSE_DATA_JSON_POINTER_DISPLAY);

    config.define(HTTP_OFFSET_JSON_POINTER, ConfigDef.Type.STRING)
        .defaultValue(HTTP_OFFSET_JSON_POINTER_DEFAULT)
        .group(RESPONSE_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(HTTP_OFFSET_JSON_POINTER_DOC)
        .validator(jsonPointerValidator)
        .displayName(HTTP_OFFSET_JSON_POINTER_DISPLAY);

    config.define(USE_HTTP_OFFSET_JSON_POINTER_AS_STRING, ConfigDef.Type.BOOLEAN)
        .defaultValue(USE_HTTP_OFFSET_JSON_POINTER_AS_STRING_DEFAULT)
        .group(RESPONSE_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(USE_HTTP_OFFSET_JSON_POINTER_AS_STRING_DOC)
        .displayName(USE_HTTP_OFFSET_JSON_POINTER_AS_STRING_DISPLAY);

    config.define(HTTP_NEXT_PAGE_JSON_POINTER, ConfigDef.Type.STRING)
        .defaultValue(HTTP_NEXT_PAGE_JSON_POINTER_DEFAULT)
        .group(RESPONSE_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(HTTP_NEXT_PAGE_JSON_POINTER_DOC)
        .validator(jsonPointerValidator)
        .displayName(HTTP_NEXT_PAGE_JSON_POINTER_DISPLAY);

    // The shared helper adds the general retry keys; retry.on.status.codes is defined next to them
    // in the same group.
    OperationConfig.addRetries(config, RETRIES_GROUP);
    // A bad code list fails at validation time with a ConfigException that names the key. Without
    // the validator, the failure would come from fromString in the constructor instead.
    config.define(RETRY_ON_STATUS_CODES, ConfigDef.Type.STRING)
        .defaultValue(RETRY_ON_STATUS_CODES_DEFAULT)
        .group(RETRIES_GROUP)
        .importance(ConfigDef.Importance.MEDIUM)
        .documentation(RETRY_ON_STATUS_CODES_DOC)
        .validator(new RetryOnCodesValidator())
        .displayName(RETRY_ON_STATUS_CODES_DISPLAY);

    // Adds the shared limit keys, then adjusts them: request.interval.ms gets new text,
    // max.in.flight.requests is marked internal, and two keys are removed from this connector's
    // definition.
    OperationConfig.addLimits(config, LIMITS_GROUP);
    // Override the request interval display name and documentation.
    config.get("request.interval.ms")
        .displayName(REQUEST_INTERVAL_DISPLAY)
        .documentation(REQUEST_INTERVAL_DOC);
    // Marking the key internal keeps it defined and readable but out of the user-facing key set.
    config.get("max.in.flight.requests")
        .internal(true);
    // Removed after addLimits has run; removing them earlier would leave nothing to remove, and
    // addLimits would add them back.
    config.remove("max.batch.size");
    config.remove("max.poll.interval.ms");

    // The remaining key groups come unchanged from shared helpers and are appended last, in this
    // order.
    HttpOperationConfig.addAuthorization(config, AUTHORIZATION_GROUP);
    HttpOperationConfig.addSslSupport(config, SSL_GROUP);
    HttpOperationConfig.addProxy(config, PROXY_GROUP);
    RestServiceSourceConnectorConfig.addLicense(config, LICENSE_GROUP);
    return config;
  }

  public HttpRequestMethod getHttpRequestMethod() {
    return httpRequestMethod;
  }

  public String getHttpRequestHeaders() {
    return httpRequestHeaders;
  }

  /**
   * Returns the Password wrapper itself; the caller must call value() to get the raw header
   * string.
   */
  public Password getHttpRequestSensitiveHeaders() {
    return httpRequestSensitiveHeaders;
  }
  public List<String> getSensitiveHeadersList() {
    return sensitiveHeadersList;
  }

  public boolean getSensitiveHeadersValidationEnabled() {
    return sensitiveHeadersValidationEnabled;
  }

  public String getHttpRequestParameters() {
    return httpRequestParameters;
  }

  /**
   * Merges the plain and the sensitive header strings into one list. Each entry is split on the
   * configured separator, and entries without ":" are skipped, so the empty default gives an empty
   * list. Names are trimmed and used as exact, case-sensitive map keys, so a later entry with the
   * same name replaces an earlier one. Because the result comes from a HashMap, the list order
   * does not follow the configured order.
   */
  public List<Header> getParsedHttpRequestHeaders() {
    Map<String, Header> headers = new HashMap<>();
    // Both strings are split with the quoted separator pattern built in the constructor, so
    // characters that are special in regex syntax act as literal separators.
    for (String header : httpRequestHeaders.split(requestHeadersSeparatorPattern)) {
      if (header.contains(HTTP_REQUEST_HEADER_NAME_VALUE_SEPARATOR)) {
        // The limit of 2 splits only at the first colon, so "Authorization:Basic a:b" gives the
        // name "Authorization" and the value "Basic a:b". An entry such as "X:" gives an empty
        // value rather than an out-of-bounds index.
        String[] split =
            header.split(HTTP_REQUEST_HEADER_NAME_VALUE_SEPARATOR_PATTERN, 2);
        String headerName = split[0].trim();
        String headerValue = split[1].trim();
        // Put replaces an earlier value, so for a repeated name such as "A:1|A:2" only A:2
        // survives.
        headers.put(headerName, new BasicHeader(headerName, headerValue));
      }
    }
    // The sensitive headers are parsed after the plain ones, so a sensitive header replaces a
    // plain header with the same trimmed name.
    for (String header : httpRequestSensitiveHeaders.value().split(requestHeadersSeparatorPattern)) {
      if (header.contains(HTTP_REQUEST_HEADER_NAME_VALUE_SEPARATOR)) {
        String[] split =
                header.split(HTTP_REQUEST_HEADER_NAME_VALUE_SEPARATOR_PATTERN, 2);
        String headerName = split[0].trim();
        String headerValue = split[1].trim();
        headers.put(headerName, new BasicHeader(headerName, headerValue));
      }
    }
    return new ArrayList<>(headers.values());
  }

  /**
   * Splits the parameter string into name/value pairs in configured order. Unlike headers,
   * duplicates are all kept: "a=1&a=2" gives two pairs. Template variables such as ${offset} are
   * left unexpanded here. Entries without "=" are dropped, so the empty default gives an empty
   * list.
   */
  public List<NameValuePair> getParsedHttpRequestParameters() {
    List<NameValuePair> params = new ArrayList<>();
    for (String param : httpRequestParameters.split(requestParametersSeparatorPattern)) {
      if (param.contains(HTTP_REQUEST_PARAMETER_NAME_VALUE_SEPARATOR)) {
        // The limit of 2 keeps later "=" characters in the value: "q=a=b" gives ("q", "a=b"), and
        // "a=" gives ("a", "").
        String[] split = param.split(HTTP_REQUEST_PARAMETER_NAME_VALUE_SEPARATOR_PATTERN, 2);
        params.add(new BasicNameValuePair(split[0].trim(), split[1].trim()));
      }
    }
    return params;
  }

  public String getHttpRequestBody() {
    return httpRequestBody;
  }

  public String getHttpInitialOffset() {
    return httpInitialOffset;
  }

  public HttpOffsetMode getHttpOffsetMode() {
    return httpOffsetMode;
  }

  public String getHttpResponseDataJsonPointer() {
    return httpResponseDataJsonPointer;
  }

  public String getHttpOffsetJsonPointer() {
    return httpOffsetJsonPointer;
  }

  /**
   * When true, the offset value read through the JSON pointer is to be converted to a string
   * before it is used as the offset.
   */
  public boolean useHttpOffsetJsonPointerAsString() {
    return useHttpOffsetJsonPointerAsString;
  }

  public String getHttpNextPageJsonPointer() {
    return httpNextPageJsonPointer;
  }

  public RetriableHttpStatusCodes getRetryOnStatusCodes() {
    return retryOnStatusCodes;
  }

  /**
   * Returns the quoted regex, not the raw separator: the configured "|" comes back as
   * Pattern.quote("|").
   */
  public String getRequestHeadersSeparatorPattern() {
    return requestHeadersSeparatorPattern;
  }

  public String getRequestParametersSeparatorPattern() {
    return requestParametersSeparatorPattern;
  }

  /**
   * Reuses the same parser as the constructor, so a value accepted here also parses when the
   * object is built.
   */
  private static final class RetryOnCodesValidator implements ConfigDef.Validator {

    @Override
    public void ensureValid(String name, Object value) {
      // The cast sits inside the try, so a non-string value also ends up as a ConfigException
      // instead of escaping as a ClassCastException.
      try {
        RetriableHttpStatusCodes.fromString((String) value);
      } catch (Exception e) {
        // Every parse failure is turned into a ConfigException that carries the key name, the
        // rejected value and the parser's message.
        throw new ConfigException(name, value, e.getMessage());
      }
    }
  }

  /**
   * Checks that a value compiles as a JSON Pointer. The empty-string defaults pass, because
   * Jackson compiles "" to the pointer for the whole document.
   */
  private static final class JsonPointerValidator implements ConfigDef.Validator {

    @Override
    public void ensureValid(String name, Object value) {
      try {
        // Jackson requires a non-empty pointer to start with "/", so "/data" passes while "data"
        // makes compile throw IllegalArgumentException.
        JsonPointer.compile((String) value);
      } catch (IllegalArgumentException e) {
        // Only IllegalArgumentException is converted into a ConfigException; any other exception
        // propagates unchanged.
        throw new ConfigException(name, value, e.getMessage());
      }
    }
  }

  /**
   * Prints the complete key definition as reStructuredText, built from the same config() the
   * constructor uses.
   */
  public static void main(String[] args) {
    System.out.println(config().toConfigDef().toEnrichedRst());
  }
}
