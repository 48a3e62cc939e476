/*
 * Checks a license string as a Kafka config validator: ensureValid skips empty values and
 * otherwise calls verify, turning any Failure into a ConfigException for the config key. The
 * public verify loads the public key from License, and the package-level verify then checks the
 * JWT signature through getJwtClaims, reads the expiration from the claims, and fails if the
 * current time is past it. Each problem is reported as a Failure that carries the underlying
 * cause.
 */
package io.confluent.connect.utils.licensing;

import io.confluent.license.License;

import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseValidator implements ConfigDef.Validator {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseValidator.class);

    public static class Failure extends Exception {
        public Failure(String message) {
            super(message);
        }

        public Failure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @Override
    public void ensureValid(String configKey, Object o) {
        String licenseStr = (String)o;
        // An empty license skips all checks and is accepted as valid.
        if (!licenseStr.isEmpty()) {
            try {
                verify(licenseStr);
            } catch (LicenseValidator.Failure e) {
                throw new ConfigException(configKey, e);
            }
        }
    }

    public static void verify(String license) throws Failure {
        PublicKey publicKey;
        try {
            publicKey = License.loadPublicKey();
        } catch (Exception e) {
            throw new Failure("Failed to load public key", e);
        }
        verify(publicKey, license);
    }

    static void verify(PublicKey publicKey, String license) throws Failure {
        JwtClaims jwtClaims = getJwtClaims(publicKey, license);

        // The catch below always throws, so the comparison only runs with a value read from the
        // claims.
        long expirationTimeMillis = Long.MIN_VALUE;

        try {
            expirationTimeMillis = License.getExpiration(jwtClaims);
        } catch (Throwable t) {
            String msg = "Error extracting expiration date from given license";
            LOG.warn(msg, t);
            throw new Failure(msg, t);
        }

        // A current time equal to the expiration still passes; the reported date uses the default
        // time zone.
        if (System.currentTimeMillis() > expirationTimeMillis) {
            // Expired, so report the expiration date
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            throw new Failure("Expired as of " + dateFormat.format(new Date(expirationTimeMillis)));
        }
    }

    /**
     * Returns JwtClaims for the given license string
     */
    private static JwtClaims getJwtClaims(PublicKey publicKey, String licenseStr) throws Failure {
        JwtClaims jwtClaims;
        try {
            // Signature or format problems surface as InvalidJwtException and become a Failure
            // quoting the license text.
            jwtClaims = License.verify(publicKey, licenseStr);
        } catch (InvalidJwtException e) {
            throw new Failure(String.format("Could not verify '%s'", licenseStr), e);
        }
        return jwtClaims;
    }

    @Override
    public String toString() {
        return "Confluent Platform license";
    }
}
