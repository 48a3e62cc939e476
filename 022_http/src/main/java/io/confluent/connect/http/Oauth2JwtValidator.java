/*
 * Validates the OAuth2 JWT settings in stages, and each stage runs only if the previous one
 * passed. Nothing is checked unless JWT is enabled. The auth mode must then be "url", the keystore
 * must load with exactly one private-key entry, and the claim set must parse as JSON. The last
 * stage builds the full sink config from the raw configs and sets up authentication on a throwaway
 * POST, as a live check that a token can be fetched. Every failure is logged and recorded against
 * the related config keys.
 */
package io.confluent.connect.http;

import io.confluent.connect.http.config.HttpSinkConfig;
import io.confluent.connect.http.writer.AuthHandlerFactory;
import io.confluent.connect.http.writer.HttpClientFactory;
import io.confluent.connect.utils.validators.all.ConfigValidation;
import io.confluent.connect.utils.validators.all.ConfigValidationResult;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.connect.errors.ConnectException;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Oauth2JwtValidator implements ConfigValidation.ConfigValidator {
  private static final Logger log = LoggerFactory.getLogger(Oauth2JwtValidator.class);

  /**
   * These messages are recorded as validation errors against the config keys named at each call.
   */
  static final String INCOMPATIBLE_AUTH_MODE_ERROR =
      "JWT tokens can be added only when 'oauth2.client.auth.mode' is set to url";

  static final String UNSUPPORTED_KEYSTORE_TYPE_ERROR =
      "Invalid/Unsupported keystore. Ensure valid keystore type is configured";

  static final String INVALID_KEYSTORE_PATH_ERROR =
      "Unable to load configured keystore. Ensure valid keystore location is provided";

  static final String INVALID_KEYSTORE_ERROR =
      "Invalid keystore found. Ensure the file is valid";

  static final String KEYSTORE_LOADING_ERROR =
      "Error loading keystore. Ensure that configured keystore and password are valid";

  static final String INVALID_CLAIMSET_ERROR =
      "Failed to parse claimset. Ensure it is a valid json";

  static final String MULTIPLE_KEYS_FOUND_ERROR =
      "More than one private key found in the configured keystore. This option is unsupported";

  static final String NO_KEY_FOUND_ERROR =
      "The given keystore contains no key entry, expecting one";

  static final String TOKEN_REQUEST_FAILED =
      "Failed to get access token. Ensure all configs to get token are valid and has required "
          + "permissions to get token";

  /**
   * Raw configs kept so the token check can build a complete HttpSinkConfig, which the parsed map
   * passed to ensureValid is not turned into.
   */
  private final Map<String, ?> originalConfigs;

  public Oauth2JwtValidator(Map<String, ?> originalConfigs) {
    this.originalConfigs = originalConfigs;
  }

  @Override
  public void ensureValid(Map<String, Object> config, ConfigValidationResult result) {

    if (!((Boolean)config.get("oauth2.jwt.enabled"))) {
      return;
    }

    // JWT is only compatible with the "url" client auth mode. Any other value, including null,
    // records the error against both keys.
    if (!"url".equals(config.get("oauth2.client.auth.mode"))) {
      logAndRecordErrors(
          result,
          null,
          INCOMPATIBLE_AUTH_MODE_ERROR,
          "oauth2.jwt.enabled",
          "oauth2.client.auth.mode");
      return;
    }

    if (!validateKeystore(config, result)) {
      // return and don't validate further since keystore is invalid
      return;
    }

    if (!validateClaimSet(config, result)) {
      return;
    }

    validateFetchToken(result);
  }

  private boolean validateKeystore(Map<String, Object> config, ConfigValidationResult result) {
    try {
      // getInstance throws KeyStoreException for a type the JVM does not support, and that
      // exception is recorded against the type key.
      final KeyStore keyStore = KeyStore.getInstance((String)config
          .get("oauth2.jwt.keystore.type"));
      // A missing password loads the keystore with an empty char array.
      final String keyStorePassword =
          config.get("oauth2.jwt.keystore.password") != null
              ? ((Password) config.get("oauth2.jwt.keystore.password")).value() : "";
      // The catch order matters here. FileNotFoundException (bad path) is a subclass of
      // IOException, so it must be caught before the general IOException branch, which covers
      // wrong passwords and unreadable files.
      keyStore.load(
          new FileInputStream((String)config.get("oauth2.jwt.keystore.path")),
          keyStorePassword.toCharArray()
      );
      return validatePrivateKeyExists(keyStore, result);
    } catch (KeyStoreException e) {
      logAndRecordErrors(
         result,
         e,
         UNSUPPORTED_KEYSTORE_TYPE_ERROR,
         "oauth2.jwt.keystore.type"
      );

    } catch (FileNotFoundException e) {
      logAndRecordErrors(
          result,
          e,
          INVALID_KEYSTORE_PATH_ERROR,
          "oauth2.jwt.keystore.path"
      );
    } catch (NoSuchAlgorithmException | CertificateException e) {
      logAndRecordErrors(
          result,
          e,
          INVALID_KEYSTORE_ERROR,
          "oauth2.jwt.keystore.path"
      );
    } catch (IOException e) {
      logAndRecordErrors(
          result,
          e,
          KEYSTORE_LOADING_ERROR,
          "oauth2.jwt.keystore.path",
          "oauth2.jwt.keystore.password"
      );
    }
    // Reached only after one of the catches above has recorded an error.
    return false;
  }

  private boolean validateClaimSet(Map<String, Object> config, ConfigValidationResult result) {
    try {
      // The parsed claims are discarded, and only whether parsing succeeds matters. Text that is
      // not a valid JSON object throws InvalidJwtException.
      JwtClaims.parse((String)config.get("oauth2.jwt.claimset"));
      return true;
    } catch (InvalidJwtException e) {
      logAndRecordErrors(
          result,
          e,
          INVALID_CLAIMSET_ERROR,
          "oauth2.jwt.claimset"
      );
      return false;
    }
  }

  /**
   * Counts key entries and ignores certificate-only entries. For example, with aliases "a" (key),
   * "b" (trusted cert) and "c" (key), "a" is kept, "b" is skipped, and "c" fails with the
   * multiple-keys error. A store with no key entry fails after the loop.
   */
  private boolean validatePrivateKeyExists(KeyStore keyStore, ConfigValidationResult result) {
    try {
      String alias = null;
      Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
        String tmp = aliases.nextElement();
        if (keyStore.isKeyEntry(tmp)) {
          if (alias == null) {
            alias = tmp;
          } else {
            logAndRecordErrors(
                result,
                null,
                MULTIPLE_KEYS_FOUND_ERROR,
                "oauth2.jwt.keystore.path"
            );
            return false;
          }
        }
      }

      if (alias == null) {
        logAndRecordErrors(
            result,
            null,
            NO_KEY_FOUND_ERROR,
            "oauth2.jwt.keystore.path"
        );
        return false;
      }

    } catch (KeyStoreException e) {
      // aliases and isKeyEntry throw only on an unloaded keystore, which the caller has already
      // loaded. That case is rethrown rather than recorded as a user error.
      throw new ConnectException("Failed to get private key. Ensure keystore is loaded", e);
    }

    return true;
  }

  /**
   * Creates a real HTTP client and auth handler from the full config and sets up authentication on
   * an empty POST that is never sent. An IOException from that setup or from closing the client is
   * recorded against the token URL, claim set and scope keys.
   */
  private void validateFetchToken(ConfigValidationResult result) {
    final HttpSinkConfig sinkConfig = new HttpSinkConfig(originalConfigs);
    final HttpRequest httpRequest = new HttpPost();
    try (CloseableHttpClient httpClient = new HttpClientFactory(sinkConfig).createClient()) {
      AuthHandlerFactory.AuthHandler authHandler =
          AuthHandlerFactory.createAuthFactory(sinkConfig, httpClient);
      authHandler.configureAuthentication(httpRequest);
    } catch (IOException e) {
      logAndRecordErrors(
          result,
          e,
          TOKEN_REQUEST_FAILED,
          "oauth2.token.url",
          "oauth2.jwt.claimset",
          "oauth2.client.scope"
      );
    }
  }


  /**
   * The exception may be null, for failures found by checks rather than caught. The same message
   * is recorded against every listed key.
   */
  private void logAndRecordErrors(
      ConfigValidationResult result,
      Exception e,
      String error,
      String... configs) {
    log.error(error, e);
    result.recordErrors(error, configs);
  }
}
