/*
 * Adds live checks against the Zendesk service to the connector's config validation.
 * performValidation parses the settings and skips the network checks for the NONE and OAUTH2 auth
 * types. Otherwise it opens one async HTTP client, calls the users/me endpoint to check the
 * credentials and, only if that succeeds, sends one GET per configured table at the same time and
 * waits on a latch. Failures are recorded on the fields a user can correct: the URL, the username
 * and password or bearer token, or zendesk.tables. The config field is set in performValidation
 * and read by the helpers, so they run only after it is set.
 */
package io.confluent.connect.zendesk;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.operations.http.client.HttpClientFactory;
import io.confluent.connect.operations.http.operation.AuthType;
import io.confluent.connect.utils.validators.all.ConfigValidation;
import io.confluent.connect.zendesk.internal.entities.ZDEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZendeskSourceValidation extends ConfigValidation {

  private static final Logger log = LoggerFactory.getLogger(ZendeskSourceValidation.class);
  private ZendeskSourceConnectorConfig config;
  private static final String ZENDESK_USER_API = "/api/v2/users/me.json";
  /**
   * Maximum number of response-body characters quoted in a credential error.
   */
  private static final int USER_API_RESPONSE_CHAR_LIMIT = 100;
  private static final int CONFIG_VALIDATION_TIMEOUT_SECONDS = 10;

  public static final String CREDENTIAL_VALIDATION_FAILED = "Failed to validate credentials";
  public static final String CONFIG_VALIDATION_FAILED = "Exception validating configuration";
  public static final String TABLE_VALIDATION_FAILED = "Failed to validate tables";

  public ZendeskSourceValidation(
      ConfigDef configDef,
      Map<String, String> connectorConfigs
  ) {
    super(configDef, connectorConfigs);
  }

  @Override
  protected void performValidation() {

    try {
      // The originals are copied into a new map before parsing. On a ConfigException this method
      // records no error and makes no requests.
      config = new ZendeskSourceConnectorConfig(new HashMap<>(originals()));
    } catch (ConfigException e) {
      log.error("Config validation failed", e);
      return;
    }

    AuthType authType = config.authType();
    // getAuthHeader builds a header only for BASIC and BEARER, so these two types skip the network
    // checks.
    if (authType.equals(AuthType.NONE) || authType.equals(AuthType.OAUTH2)) {
      return;
    }

    // try-with-resources closes the client on every exit path, and the client is started before
    // its first execute.
    try (CloseableHttpAsyncClient httpclient = getHttpClientFactory().createClient()) {
      httpclient.start();
      if (!validateAccess(httpclient)) {
        return;
      }
      validateTables(httpclient);
    } catch (IOException | InterruptedException | ExecutionException e) {
      log.error("Validating configuration failed", e);
      recordError(CONFIG_VALIDATION_FAILED + ": " + e.getMessage(),
          ZendeskSourceConnectorConfig.ZENDESK_SERVICE_URL);
      recordCredentialError(CONFIG_VALIDATION_FAILED + ": " + e.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  private boolean validateAccess(
      CloseableHttpAsyncClient httpclient
  ) throws IOException, ExecutionException, InterruptedException {

    HttpGet userRequest = new HttpGet(config.serviceUrl() + ZENDESK_USER_API);
    userRequest.addHeader("Authorization", getAuthHeader());
    // Passing a null callback and calling get() blocks until the user request completes.
    HttpResponse userResponse = httpclient.execute(userRequest, null).get();
    // The body is read before the status is checked so it can be quoted in the error.
    String apiResponse = EntityUtils.toString(userResponse.getEntity(), StandardCharsets.UTF_8.name());
    if (userResponse.getStatusLine().getStatusCode() != 200) {
      log.error(
          String.format("user validation failed with response status: %s",
              userResponse.getStatusLine().toString()
          )
      );
      // Only the start of the body is quoted: a 250-character body contributes its first 100
      // characters.
      recordCredentialError(CREDENTIAL_VALIDATION_FAILED + ": "
          + apiResponse.substring(0, Math.min(apiResponse.length(), USER_API_RESPONSE_CHAR_LIMIT))
      );
      return false;
    }

    ObjectMapper mapper = new ObjectMapper();
    // Jackson reads the JSON object into a Map whose nested objects are also maps, which
    // checkValidUser relies on.
    Map<String, Object> responseObject = mapper.readValue(apiResponse, Map.class);
    return checkValidUser(responseObject);

  }

  /**
   * Access counts as valid only when the response has a "user" object with a non-null "id".
   */
  private boolean checkValidUser(Map<String, Object> response) {
    Object userDetails = response.get("user");
    if (userDetails == null) {
      log.error("No user details found in the api response");
      recordCredentialError(CREDENTIAL_VALIDATION_FAILED);
      return false;
    }

    Object id = ((HashMap) userDetails).get("id");
    if (id == null) {
      log.error("User validation failed since user id is null");
      recordCredentialError(CREDENTIAL_VALIDATION_FAILED);
      return false;
    }
    log.info("Successfully validated access");
    return true;
  }

  private void validateTables(
      CloseableHttpAsyncClient httpclient
  ) throws InterruptedException {

    // The LinkedHashMap keeps failures in the order the callbacks add them, and that order appears
    // in the error message.
    Map<String, String> validationFailedTables = new LinkedHashMap<>();
    // The latch starts at the number of tables, and each callback path counts it down once.
    CountDownLatch latch = getLatch();

    for (String entity : config.entityNames()) {
      String url = getEntityUrl(entity);
      HttpGet entityRequest = new HttpGet(url);
      entityRequest.addHeader("Authorization", getAuthHeader());
      httpclient.execute(entityRequest, new FutureCallback<HttpResponse>() {

        @Override
        public void completed(HttpResponse httpResponse) {
          if (httpResponse.getStatusLine().getStatusCode() == 200) {
            log.info(String.format("Successfully validated entity: %s", entity));
          } else {
            validationFailedTables.put(entity, httpResponse.getStatusLine().toString());
          }
          latch.countDown();
        }

        @Override
        public void failed(Exception e) {
          validationFailedTables.put(entity, e.toString());
          latch.countDown();
        }

        @Override
        public void cancelled() {
          validationFailedTables.put(entity, "Validation cancelled");
          latch.countDown();
        }
      });
    }

    // Waits at most 10 seconds and ignores whether the count reached zero, so tables still
    // awaiting a response are not in the map and are not reported.
    latch.await(CONFIG_VALIDATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    if (!validationFailedTables.isEmpty()) {
      log.error(String.format("Failed to validate following tables: %s", validationFailedTables));
      // Every failed table and its status line or exception go into one error on zendesk.tables.
      recordErrors(TABLE_VALIDATION_FAILED + ": " + validationFailedTables,
          new String[]{ZendeskSourceConnectorConfig.ZENDESK_TABLES}
      );
    }
  }

  private String getAuthHeader() {
    AuthType authType = config.authType();
    // Stays empty for auth types other than BASIC and BEARER.
    String authString = "";
    switch (authType) {
      case BASIC:
        // With user "a" and password "b", "a:b" is Base64-encoded to "YTpi", giving the header
        // "Basic YTpi".
        Password userPass = new Password(
            String.format(
                "%s:%s", config.authUsername(),
                config.authPassword().value()
            )
        );
        authString = String.format(
            "Basic %s",
            new String(
                Base64.getEncoder().encode(
                    userPass.value().getBytes(StandardCharsets.UTF_8)
                ),
                StandardCharsets.UTF_8
            )
        );
        break;
      case BEARER:
        authString = String.format("Bearer %s", config.bearerAuthToken().value());
        break;
      default:
        break;
    }
    return authString;
  }

  /**
   * A new factory is built from the parsed config on each call.
   */
  HttpClientFactory getHttpClientFactory() {
    return new HttpClientFactory(config);
  }

  private void recordCredentialError(String errorMessage) {
    // Errors are attached only for BASIC and BEARER, so for other types credential failures add no
    // field error.
    switch (config.authType()) {
      case BASIC:
        recordErrors(errorMessage, new String[]{
            ZendeskSourceConnectorConfig.ZENDESK_AUTH_USERNAME,
            ZendeskSourceConnectorConfig.ZENDESK_AUTH_PASSWORD
        });
        break;
      case BEARER:
        recordErrors(errorMessage, new String[]{"bearer.token"});
        break;
      default:
        break;
    }
  }

  private String getEntityUrl(String entity) {

    ZDEntity zdEntity = ZDEntity.valueOf(entity.toUpperCase(Locale.ROOT));
    // TICKETS and USERS use the incremental endpoint with start_time set to zendeskSince(), as in
    // /api/v2/incremental/tickets.json?start_time=1000; other tables use /api/v2/<name>.json. The
    // table name keeps its configured case in the URL.
    switch (zdEntity) {
      case TICKETS:
      case USERS:
        return String.format(
            "%s/api/v2/incremental/%s.json?start_time=%d",
            config.serviceUrl(), entity, config.zendeskSince()
        );
      default:
        return String.format("%s/api/v2/%s.json", config.serviceUrl(), entity);
    }

  }

  CountDownLatch getLatch() {
    // One count per configured table, which matches one callback per request sent in
    // validateTables.
    return new CountDownLatch(config.entityNames().size());
  }

}
