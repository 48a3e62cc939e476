/*
 * Generates one RSA key pair per class load, signs test licenses with its private key through
 * License.sign, and checks that LicenseValidator.verify with the matching public key accepts a
 * signed unexpired license but throws Failure for a malformed string or an expired one. The
 * helpers are public and static, so other tests can create licenses that verify against KEYPAIR's
 * public key.
 */
package io.confluent.connect.utils.licensing;

import io.confluent.license.License;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.jose4j.lang.JoseException;
import org.junit.Test;

public class LicenseValidatorTest {

  /**
   * Built in a static initializer, where checked exceptions cannot propagate; this is why
   * generateKeyPair and generateLicense wrap them in RuntimeException.
   */
  public static final KeyPair KEYPAIR = generateKeyPair();

  public static String generateLicense() {
    // Default expiry is 365 days after the current time, well clear of the expiry check.
    return generateLicense(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365));
  }

  public static String generateLicense(long expiryMs) {
    try {
      return License.sign(KEYPAIR.getPrivate(), "CP Replicator Test", expiryMs, true);
    } catch (JoseException e) {
      throw new RuntimeException(e);
    }
  }

  private static KeyPair generateKeyPair() {
    final KeyPairGenerator keyGen;
    try {
      keyGen = KeyPairGenerator.getInstance("RSA");

      final int keysize = 2048;
      // A 2048-bit key seeded from SHA1PRNG; if either algorithm is unavailable, class
      // initialization fails.
      keyGen.initialize(keysize, SecureRandom.getInstance("SHA1PRNG"));
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }

    return keyGen.generateKeyPair();
  }


  @Test(expected = LicenseValidator.Failure.class)
  public void invalidLicense() throws LicenseValidator.Failure {
    LicenseValidator.verify(KEYPAIR.getPublic(), "fake");
  }

  @Test
  public void validLicense() throws LicenseValidator.Failure {
    LicenseValidator.verify(KEYPAIR.getPublic(), generateLicense());
  }

  @Test(expected = LicenseValidator.Failure.class)
  public void expiredLicense() throws LicenseValidator.Failure {
    // An expiry one hour in the past must make verify throw Failure even though the signature is
    // valid.
    LicenseValidator.verify(KEYPAIR.getPublic(), generateLicense(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)));
  }
}
