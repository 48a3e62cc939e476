/*
 * A config validator that throws when a Password value is empty or only whitespace; null and
 * non-Password values pass. The error reports [hidden] instead of the value, so the secret never
 * reaches the message.
 */
package io.confluent.connect.azure.datalake.gen2;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

/**
 * Rejects a password that is set but blank.
 */
public class PasswordValidator implements ConfigDef.Validator {

  @Override
  public void ensureValid(String name, Object value) {
    if (value instanceof Password && ((Password) value).value().trim().isEmpty()) {
      throw new ConfigException(name, "[hidden]", "The password must not be blank");
    }
  }

  @Override
  public String toString() {
    return "non-blank password";
  }
}
