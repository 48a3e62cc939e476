/*
 * Defines and reads the Bigtable connection settings: project id, instance id, and two alternative
 * credential sources, a key file path or the key JSON itself held as a Password. The constructor
 * lets the base class parse the raw map against config(), copies the four values into fields, and
 * then requires that exactly one credential source is set. Accessors expose the values to the
 * connection provider, which uses the two isCredential checks to choose a source. main prints the
 * same definitions as enriched RST documentation.
 */
package io.confluent.connect.gcp.bigtable;

import io.confluent.connect.bigtable.BaseBigtableSinkConnectorConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

public class BigtableSinkConnectorConfig extends BaseBigtableSinkConnectorConfig {

  public static final String BIGTABLE_PROJECT_ID_CONFIG = "gcp.bigtable.project.id";
  public static final String BIGTABLE_PROJECT_ID_DISPLAY = "Bigtable Project Id";
  public static final String BIGTABLE_PROJECT_ID_DOC = "ID of the Bigtable project";

  public static final String BIGTABLE_INSTANCE_ID_CONFIG = "gcp.bigtable.instance.id";
  public static final String BIGTABLE_INSTANCE_ID_DISPLAY = "Bigtable Instance Id";
  public static final String BIGTABLE_INSTANCE_ID_DOC = "ID of the Bigtable instance";

  public static final String CREDENTIALS_PATH_CONFIG = "gcp.bigtable.credentials.path";
  public static final String CREDENTIALS_JSON_CONFIG = "gcp.bigtable.credentials.json";
  public static final String CREDENTIALS_PATH_DISPLAY = "Bigtable Credentials Path";
  public static final String CREDENTIALS_PATH_DOC =
      "The path to the JSON service key file. Configure exactly one of "
      + "'gcp.bigtable.credentials.path' and 'gcp.bigtable.credentials.json'.";
  /**
   * An empty path counts as not configured, because isCredentialPathConfigured tests isEmpty.
   */
  public static final String CREDENTIALS_PATH_DEFAULT = "";

  public static final String CREDENTIALS_JSON_VALUE_DISPLAY = "JSON Credentials";
  public static final String CREDENTIALS_JSON_VALUE_DOC =
      "The contents of the JSON service key file. Configure exactly one of 'gcp.bigtable"
      + ".credentials.path' and 'gcp"
      + ".bigtable.credentials.json'.";
  /**
   * With a null default, an absent JSON setting reads as null, and isCredentialJsonConfigured
   * tests for exactly that.
   */
  public static final Password CREDENTIALS_JSON_VALUE_DEFAULT = null;



  private static final String CONNECTION_GROUP = "Connection";

  private final String bigtableProjectId;
  private final String bigtableInstanceId;
  private final String credentialsPath;
  private final Password credentialsJson;

  /**
   * Both the connector and the task build their config through this constructor, so an invalid
   * credential mix fails here with a ConfigException before any connection is attempted.
   */
  public BigtableSinkConnectorConfig(Map<String, String> originals) {
    super(config(), originals);
    bigtableProjectId = getString(BIGTABLE_PROJECT_ID_CONFIG);
    bigtableInstanceId = getString(BIGTABLE_INSTANCE_ID_CONFIG);
    credentialsPath = getString(CREDENTIALS_PATH_CONFIG);
    credentialsJson = getPassword(CREDENTIALS_JSON_CONFIG);

    // Runs last, because it reads the fields assigned above.
    validateGoogleCredentials();
  }


  /**
   * Builds a new ConfigDef on every call, holding only the Connection group; the constructor
   * passes it to the base class as the definition to parse against.
   */
  public static ConfigDef config() {
    ConfigDef configDef = new ConfigDef();
    addConnectionGroup(configDef);
    return configDef;
  }

  private static void addConnectionGroup(ConfigDef configDef) {
    // define the google specific configs first so they keep their order in the group
    int orderInGroup = 0;
    // Project and instance ids have no default, so parsing fails if either is missing; both
    // credential settings have defaults and may be left out, and the pair is checked later by
    // validateGoogleCredentials.
    configDef
        .define(BIGTABLE_PROJECT_ID_CONFIG, Type.STRING, Importance.HIGH, BIGTABLE_PROJECT_ID_DOC,
            CONNECTION_GROUP, orderInGroup++, Width.LONG, BIGTABLE_PROJECT_ID_DISPLAY)
        .define(BIGTABLE_INSTANCE_ID_CONFIG, Type.STRING, Importance.HIGH,
            BIGTABLE_INSTANCE_ID_DOC, CONNECTION_GROUP, orderInGroup++, Width.LONG,
            BIGTABLE_INSTANCE_ID_DISPLAY)
        .define(CREDENTIALS_PATH_CONFIG, Type.STRING, CREDENTIALS_PATH_DEFAULT, Importance.MEDIUM,
            CREDENTIALS_PATH_DOC, CONNECTION_GROUP, orderInGroup++, Width.LONG,
            CREDENTIALS_PATH_DISPLAY)
        .define(CREDENTIALS_JSON_CONFIG, Type.PASSWORD, CREDENTIALS_JSON_VALUE_DEFAULT,
            Importance.MEDIUM,
            CREDENTIALS_JSON_VALUE_DOC, CONNECTION_GROUP, orderInGroup++, Width.LONG,
            CREDENTIALS_JSON_VALUE_DISPLAY);
  }

  public String bigtableProjectId() {
    return bigtableProjectId;
  }

  public String bigtableInstanceId() {
    return bigtableInstanceId;
  }

  /**
   * Unwraps the Password, returning null when the JSON setting was not given.
   */
  public String credentialsJsonValue() {
    return null != credentialsJson ? credentialsJson.value() : null;
  }

  public String credentialsPath() {
    return credentialsPath;
  }

  /**
   * For example, a path of "/keys/sa.json" returns true, while the empty default returns false.
   */
  public boolean isCredentialPathConfigured() {
    return !this.credentialsPath.isEmpty();
  }

  public boolean isCredentialJsonConfigured() {
    return null != this.credentialsJson;
  }


  /**
   * Accepts only one of two cases: path set with JSON null, or path empty with JSON present.
   * Setting both raises the first exception and setting neither raises the second, so every
   * accepted config has exactly one credential source.
   */
  private void validateGoogleCredentials() {
    if (isCredentialPathConfigured() && isCredentialJsonConfigured()) {
      // Throw a configuration exception if both the credentials' path and json are configured
      throw new ConfigException(
          String.format("Error with Credentials Config: Both '%s' and  '%s' are configured. "
                                + "Only one of them should be configured.",
              CREDENTIALS_JSON_CONFIG, CREDENTIALS_PATH_CONFIG));
    } else if (!isCredentialPathConfigured() && !isCredentialJsonConfigured()) {
      // Throw a configuration exception if neither of the credentials' path and json are
      // configured.
      throw new ConfigException(
          String.format("Error with Credentials Config: Both '%s' and  '%s' are empty",
              CREDENTIALS_JSON_CONFIG, CREDENTIALS_PATH_CONFIG));
    }
  }

  /**
   * Prints the definitions of this group alone, not the base settings, as documentation text.
   */
  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }

}
