/*
 * Config validator that accepts only a Class object assignable to AWSCredentialsProvider. Anything
 * else, including null or a class-name string, raises ConfigException naming the setting.
 */
package io.confluent.connect.aws.dynamodb.config;

import com.amazonaws.auth.AWSCredentialsProvider;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

public class CredentialsProviderValidator implements ConfigDef.Validator {
  public void ensureValid(final String name, final Object provider) {
    if (provider instanceof Class
        && AWSCredentialsProvider.class.isAssignableFrom((Class<?>) provider)) {
      return;
    }
    throw new ConfigException(
        name,
        provider,
        "Class must extend: " + AWSCredentialsProvider.class
    );
  }

  @Override
  public String toString() {
    return "Any class implementing: " + AWSCredentialsProvider.class;
  }
}
