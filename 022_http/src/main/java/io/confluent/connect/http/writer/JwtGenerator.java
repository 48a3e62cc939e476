package io.confluent.connect.http.writer;

import com.google.gson.Gson;

import io.confluent.connect.http.config.HttpSinkConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.errors.ConnectException;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;

/**
 * Builds signed JWTs from the configured claim set and the first private-key entry of a keystore.
 * Each token expires five minutes after it is issued.
 */
public class JwtGenerator {
  private final SignatureAlgorithm algorithm;
  private final String claimSet;
  PrivateKey key;
  private static final int JWT_EXPIRY_IN_MINUTES = 5;

  /**
   * Constructor for JwtGenerator.
   * @param config the configuration for the JwtGenerator
   */
  JwtGenerator(HttpSinkConfig config) {
    try {
      key = getPrivateKey(config);
      // valueOf accepts only exact enum constant names. Any other value throws
      // IllegalArgumentException, which is not caught here and is not wrapped.
      algorithm = SignatureAlgorithm.valueOf(config.getOauthJwtSignatureAlgorithm());
      claimSet = config.getOauthJwtClaimset();
    } catch (GeneralSecurityException | IOException e) {
      throw new ConnectException("Failed to extract key from configured store", e);
    }
  }

  /**
   * Generate a JWT token.
   * @return the generated JWT token
   */
  public String generate() {
    try {
      JsonWebSignature jws = new JsonWebSignature();
      jws.setPayload(claimset());
      jws.setKey(key);
      // The alg header is the enum name, e.g. "RS256".
      jws.setAlgorithmHeaderValue(algorithm.toString());
      return jws.getCompactSerialization();
    } catch (JoseException e) {
      throw new ConnectException("Failed to generate jwt", e);
    }
  }

  /**
   * Create the claimset for the JWT token.
   * @return the claimset as string.
   */
  String claimset() {
    Gson gson = new Gson();

    // The configured claim set must be a JSON object. Its entries are kept, but iat, exp and jti
    // below replace any claims with the same names.
    Map<String, Object> element = gson.fromJson(claimSet, Map.class);

    long now = System.currentTimeMillis();

    // NumericDate holds whole seconds, so exp is always iat plus 300. For example, iat 1000 gives
    // exp 1300.
    element.put("iat", NumericDate.fromMilliseconds(now).getValue());
    element.put("exp", NumericDate.fromMilliseconds(now + TimeUnit.MINUTES.toMillis(
            JWT_EXPIRY_IN_MINUTES
    )).getValue());
    // Include a random jti for every generated token.
    element.put("jti", String.valueOf(UUID.randomUUID()));

    return gson.toJsonTree(element).toString();
  }

  /**
   * Get the private key from the keystore.
   * @param config the configuration for the JwtGenerator
   * @return the private key
   * @throws GeneralSecurityException if the keystore cannot be loaded
   * @throws IOException if the keystore file cannot be read
   */
  PrivateKey getPrivateKey(HttpSinkConfig config) throws GeneralSecurityException, IOException {

    KeyStore keystore = KeyStore.getInstance(config.getOauthJwtKeystoreType());
    keystore.load(new FileInputStream(config.getOauthJwtKeystorePath()),
            config.getOauthJwtKeystorePassword().toCharArray());

    String alias = null;
    Enumeration<String> aliases = keystore.aliases();
    // Uses the first alias holding a key entry and skips certificate-only entries. The keystore
    // provider decides the enumeration order.
    while (aliases.hasMoreElements()) {
      String tmp = aliases.nextElement();
      if (keystore.isKeyEntry(tmp)) {
        alias = tmp;
        break;
      }
    }

    // The keystore password doubles as the key password.
    return (PrivateKey) keystore.getKey(alias, config.getOauthJwtKeystorePassword().toCharArray());
  }
}
