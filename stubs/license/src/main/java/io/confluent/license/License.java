/*
 * Stand-in for the licence library's License helpers (that library is not served by any registry
 * reachable here). Signing and verifying are real RS256 JSON Web Tokens (jose4j); the stand-in
 * ships no public key of the licence issuer: loadPublicKey() gives none (null), and jose4j refuses
 * every token without a verification key, so no licence verifies through it. See README.md,
 * "Stand-ins".
 */
package io.confluent.license;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

public final class License {

  private License() {
  }

  /** The licence issuer's public key: none in this build. */
  public static PublicKey loadPublicKey() {
    return null;
  }

  public static String sign(PrivateKey key, String audience, long expiryMs, boolean trial)
      throws JoseException {
    JwtClaims claims = new JwtClaims();
    claims.setAudience(audience);
    claims.setExpirationTime(NumericDate.fromMilliseconds(expiryMs));
    claims.setClaim("trial", trial);
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(key);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }

  /** Checks the signature only; the expiry is the caller's to judge (see getExpiration). */
  public static JwtClaims verify(PublicKey key, String license) throws InvalidJwtException {
    JwtConsumer consumer = new JwtConsumerBuilder()
        .setVerificationKey(key)
        .setSkipDefaultAudienceValidation()
        .setRequireExpirationTime()
        .setEvaluationTime(NumericDate.fromMilliseconds(0))
        .build();
    return consumer.processToClaims(license);
  }

  public static long getExpiration(JwtClaims claims) throws MalformedClaimException {
    return claims.getExpirationTime().getValueInMillis();
  }
}
