/*
 * Static checks plugged into connector validation as ConfigValidator callbacks. validate runs only
 * the Kerberos versus password rules and records errors on the ConfigValidationResult against the
 * keys involved. validateSchemaConfigs is a separate entry point for schema settings and is not
 * reached from validate.
 */
package io.confluent.connect.sftp;

import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.validators.all.ConfigValidationResult;

import java.util.Map;

import org.apache.kafka.common.config.types.Password;

public class Validations {

  public static void validate(Map<String, Object> configs, ConfigValidationResult result) {
    validateKerberosConfigs(configs, result);
  }

  private static void validateKerberosConfigs(
      Map<String, Object> configs,
      ConfigValidationResult result
  ) {

    // Each of the four keys must map to a non-null value, because toString and the Password cast
    // are applied without a check.
    String sftpUsername = configs.get("sftp.username").toString();
    String sftpPassword = ((Password) configs.get("sftp.password")).value();
    String krbPrincipal = configs.get("kerberos.user.principal").toString();
    String krbKeytabPath = configs.get("kerberos.keytab.path").toString();

    // The rules are exclusive. A password together with any Kerberos field fails first; otherwise
    // exactly one Kerberos field fails; otherwise, when both Kerberos fields are set, a username
    // is still needed. For example, a password set with only the principal set gives the first
    // error, not the XOR one.
    if (Strings.isNotEmpty(sftpPassword) &&
        (Strings.isNotEmpty(krbPrincipal) || Strings.isNotEmpty(krbKeytabPath))) {
      String error = String.format("Cannot use kerberos configuration when password is used, use either:\n"
          + "1. %s\n2. %s and %s", "sftp.password", "kerberos.keytab.path",
          "kerberos.user.principal");
      result.recordErrors(error, new String[]{"sftp.password", "sftp.username",
          "kerberos.keytab.path", "kerberos.user.principal"});
    } else {
      // XOR is true only when exactly one is non-empty: keytab set with principal empty gives
      // true, while both set or both empty gives false.
      boolean onlyOneSet = Strings.isNotEmpty(krbKeytabPath) ^ Strings.isNotEmpty(krbPrincipal);

      if (onlyOneSet) {
        String error = String.format("Both %s and %s must be set for kerberos authentication.",
                "kerberos.user.principal", "kerberos.keytab.path");
        result.recordErrors(error, new String[]{"kerberos.user.principal", "kerberos.keytab.path"});
      } else {
        if (Strings.isNotEmpty(krbKeytabPath) && Strings.isNotEmpty(krbPrincipal)) {
          if (Strings.isNullOrEmpty(sftpUsername)) {
            String error = String.format("%s is still required when using kerberos authentication.",
                    "sftp.username");
            result.recordErrors(error, new String[]{"sftp.username"});
          }
        }
      }
    }
  }

  public static void validateSchemaConfigs(Map<String, Object> configs, ConfigValidationResult result) {

    // parseBoolean yields true only for 'true' in any letter case; any other text counts as
    // disabled.
    boolean schemaGenerationEnabled = Boolean.parseBoolean(
        configs.get("schema.generation.enabled").toString());
    String keySchema = configs.get("key.schema").toString();
    String valueSchema = configs.get("value.schema").toString();
    String schemaGenerationKeyName = configs.get("schema.generation.key.name").toString();
    String schemaGenerationValueName = configs.get("schema.generation.value.name").toString();

    if (!schemaGenerationEnabled) {
      // One error covers both fields, and the message reports each one. With key.schema empty and
      // value.schema set, it ends 'key.schema was null and value.schema was not null.'
      if (Strings.isNullOrEmpty(keySchema) || Strings.isNullOrEmpty(valueSchema)) {
        result.recordErrors(
          String.format("Both configs %s and %s must be set if %s is false, but %s was %snull and %s was %snull.",
            "key.schema", "value.schema", "schema.generation.enabled",
            "key.schema", Strings.isNullOrEmpty(keySchema) ? "" : "not ",
            "value.schema", Strings.isNullOrEmpty(valueSchema) ? "" : "not "
          ),
          new String[]{"key.schema", "value.schema", "schema.generation.enabled"});
      }
    } else {
      // These two checks are independent, so if both names are missing, two errors are recorded.
      if (Strings.isNullOrEmpty(schemaGenerationKeyName)) {
        result.recordErrors(
          String.format("'%s' must be set if '%s' = true.", "schema.generation.key.name",
            "schema.generation.enabled"),
          new String[]{"schema.generation.enabled", "schema.generation.key.name"}
        );
      }

      if (Strings.isNullOrEmpty(schemaGenerationValueName)) {
        result.recordErrors(
          String.format("'%s' must be set if '%s' = true.", "schema.generation.value.name",
            "schema.generation.enabled"),
          new String[]{"schema.generation.enabled", "schema.generation.value.name"}
        );
      }
    }
  }
}
