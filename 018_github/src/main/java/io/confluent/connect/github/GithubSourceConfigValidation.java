/*
 * Checks connector settings against the live GitHub API. performValidation first builds a
 * GithubSourceConnectorConfig and stops if that fails. It then starts an async HTTP client and
 * checks the token with one blocking request to the user endpoint. Only if that succeeds does it
 * fire one request per repository in parallel and wait on a latch for their callbacks. Failures go
 * to recordErrors under the related setting names, and the config field set here is read by every
 * later method.
 */
package io.confluent.connect.github;

import io.confluent.connect.operations.http.client.HttpClientFactory;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubSourceConfigValidation extends ConfigValidation {
  private static final Logger log = LoggerFactory.getLogger(GithubSourceConfigValidation.class);
  private GithubSourceConnectorConfig config;
  private static final String GITHUB_USER_API = "/user";
  private static final String GITHUB_REPOS_API = "/repos/";
  private static final int USER_API_RESPONSE_CHAR_LIMIT = 100;
  private static final int CONFIG_VALIDATION_TIMEOUT_SECONDS = 10;
  public static final String TOKEN_VALIDATION_FAILED = "Failed to validate token";
  public static final String CONFIG_VALIDATION_FAILED = "Exception validating configuration";
  public static final String REPO_VALIDATION_FAILED = "Failed to validate repos";

  public GithubSourceConfigValidation(
      ConfigDef configDef,
      Map<String, String> connectorConfigs,
      ConfigValidator... validators
  ) {
    super(configDef, connectorConfigs, validators);
  }

  @Override
  public void performValidation() {
    try {
      // The originals are copied because the config constructor writes extra keys into the map it
      // receives.
      this.config = new GithubSourceConnectorConfig(new HashMap<>(this.originals()));
    } catch (ConfigException e) {
      log.error("Config validation failed", e);
      return;
    }
    // try-with-resources closes the client however validation ends; the client must be started
    // before execute is called.
    try (CloseableHttpAsyncClient httpclient = getHttpClientFactory().createClient()) {
      httpclient.start();
      if (!validateAccess(httpclient)) {
        return;
      }
      validateRepositories(httpclient);
    } catch (IOException | InterruptedException | ExecutionException e) {
      // These failures cannot be tied to one setting, so the error is recorded against all three
      // GitHub settings.
      log.error("Validating configuration failed", e);
      recordErrors(
          CONFIG_VALIDATION_FAILED + ": " + e.toString(),
          "github.access.token", "github.service.url", "github.repositories"
      );
    }
  }

  private boolean validateAccess(
      CloseableHttpAsyncClient httpclient
  ) throws IOException, ExecutionException, InterruptedException {
    log.info("Validating Github access.");
    HttpGet userRequest = new HttpGet(this.config.serviceUrl() + GITHUB_USER_API);
    userRequest.addHeader("Authorization", this.config.bearerAuthToken().value());

    // A null callback followed by get() makes this request block until the response arrives.
    HttpResponse userResponse = httpclient.execute(userRequest, null).get();
    if (userResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
      log.error("userResponse status: " + userResponse.getStatusLine());
      String apiResponse = EntityUtils.toString(userResponse.getEntity(), StandardCharsets.UTF_8.name());
      log.error("userResponse content: " + apiResponse);
      // The body is cut to its first 100 characters for the error text, so a 250-character body
      // contributes only its first 100.
      recordErrors(
          TOKEN_VALIDATION_FAILED + ": " + apiResponse.substring(0, Math.min(apiResponse.length(), USER_API_RESPONSE_CHAR_LIMIT)),
          "github.access.token", "github.service.url"
      );
      return false;
    }
    log.info("Successfully validated access");
    return true;
  }

  private void validateRepositories(
      CloseableHttpAsyncClient httpclient
  ) throws InterruptedException {
    log.info("Validating Github repositories.");
    // Filled by the callbacks, mapping repository name to the status line or the exception text.
    Map<String, String> validationFailedRepos = new LinkedHashMap<>();
    CountDownLatch latch = getLatch();
    for (String repo : this.config.repositories()) {
      HttpGet repoRequest = new HttpGet(this.config.serviceUrl() + GITHUB_REPOS_API + repo);
      repoRequest.addHeader("Authorization", this.config.bearerAuthToken().value());
      httpclient.execute(repoRequest, new FutureCallback<HttpResponse>() {

        @Override
        public void completed(HttpResponse response) {
          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            log.info("Successfully validated repo: " + repo);
          } else {
            validationFailedRepos.put(repo, response.getStatusLine().toString());
          }
          // Each callback path counts down once, so the latch, sized to the repository count,
          // reaches zero when every request has ended.
          latch.countDown();
        }

        @Override
        public void failed(final Exception ex) {
          validationFailedRepos.put(repo, ex.toString());
          latch.countDown();
        }

        @Override
        public void cancelled() {
          validationFailedRepos.put(repo, "Validation cancelled");
          latch.countDown();
        }
      });
    }

    // Waits at most ten seconds for the callbacks before the failure map is read.
    latch.await(CONFIG_VALIDATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    if (!validationFailedRepos.isEmpty()) {
      log.error("Failed to validate {} repos", validationFailedRepos.size());
      // The map's string form becomes part of the message, for example {owner/missing=HTTP/1.1 404
      // Not Found}.
      recordErrors(
          REPO_VALIDATION_FAILED + ": " + validationFailedRepos,
          "github.repositories"
      );
    }
  }

  /**
   * Package-private factories that performValidation and validateRepositories use to get the
   * client and the latch.
   */
  HttpClientFactory getHttpClientFactory() {
    return new HttpClientFactory(this.config);
  }

  CountDownLatch getLatch() {
    return new CountDownLatch(this.config.repositories().size());
  }
}
