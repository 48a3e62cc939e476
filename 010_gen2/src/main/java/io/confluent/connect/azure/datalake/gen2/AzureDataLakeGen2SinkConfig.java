/*
 * Defines and reads the settings for a sink that writes to Azure Data Lake Gen2 storage. The
 * static configDef takes the shared Azure storage definition, with this module's storage class,
 * doc strings and the Avro, JSON and Parquet formats, and adds the account name, the client
 * credentials, the token endpoint, the access key, the deprecated SAS settings and an internal
 * block size. The constructor lets the parent parse the properties against that definition,
 * registers the instance through addToGlobal, and then calls validateCredentials to reject maps
 * that lack or mix the two credential sets. Accessors read the parsed values: accessKey falls back
 * to the deprecated SAS key, and storeUrl builds a host from the account name when no URL is
 * given.
 */
package io.confluent.connect.azure.datalake.gen2;

import io.confluent.connect.azure.datalake.gen2.storage.AzureDataLakeGen2Storage;
import io.confluent.connect.azure.storage.AzureStorageSinkConnectorConfig;
import io.confluent.connect.azure.storage.format.avro.AvroFormat;
import io.confluent.connect.azure.storage.format.json.JsonFormat;
import io.confluent.connect.azure.storage.format.parquet.ParquetFormat;
import io.confluent.connect.storage.common.util.StringUtils;
import io.confluent.connect.utils.validators.Validators;

import java.util.Arrays;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configurations for the Azure Gen2 Blob Storage Sink Connector.
 */
public class AzureDataLakeGen2SinkConfig extends AzureStorageSinkConnectorConfig {
  private static final Logger log = LoggerFactory.getLogger(AzureDataLakeGen2SinkConfig.class);
  /**
   * The validator set in configDef accepts only lower-case letters and digits, 3 to 24 of them, so
   * "myacct01" passes while "MyAcct" or "ab" fail when the config is parsed.
   */
  public static final String ACCOUNT_NAME_CONFIG = "azure.datalake.gen2.account.name";
  private static final String ACCOUNT_NAME_DOC = "The account name: Must be between 3-24 "
      + "alphanumeric characters.";
  private static final String ACCOUNT_NAME_DISPLAY = "Account Name";
  /**
   * With NO_DEFAULT_VALUE, Kafka's ConfigDef treats the account name as required and fails parsing
   * when it is absent, which lets storeUrl always format a value.
   */
  private static final Object ACCOUNT_NAME_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String CLIENT_SECRET_CONFIG = "azure.datalake.gen2.client.key";
  private static final String CLIENT_SECRET_DOC = "The secret key of the client.";
  private static final String CLIENT_SECRET_DISPLAY = "Account Key";
  /**
   * A null default means an unset secret reads back as null, and validateCredentials relies on
   * exactly that null to tell missing credentials from present ones.
   */
  private static final Password CLIENT_SECRET_DEFAULT = null;

  public static final String AUTH_TOKEN_ENDPOINT_CONFIG = "azure.datalake.gen2.token.endpoint";
  private static final String AUTH_TOKEN_ENDPOINT_DOC = "The OAuth 2.0 token endpoint associated "
      + "with the user's directory (obtain from Active Directory configuration)";
  private static final String AUTH_TOKEN_ENDPOINT_DISPLAY = "Azure Token Endpoint";
  private static final String AUTH_TOKEN_ENDPOINT_DEFAULT = null;

  public static final String ACCESS_KEY_CONFIG = "azure.datalake.gen2.access.key";
  public static final String ACCESS_KEY_DOC =
      "The Access key obtained from Azure Active Directory configuration.";
  public static final String ACCESS_KEY_DISPLAY = "Azure Active Directory Access Key";
  public static final String ACCESS_KEY_DEFAULT = null;

  public static final String SAS_KEY_NAME_CONFIG = "azure.datalake.gen2.sas.keyname";
  private static final String SAS_KEY_NAME_DOC =
      "The SAS key name obtained from Azure Active Directory configuration. "
          + "This configuration has been deprecated, use '"
          + AzureDataLakeGen2SinkConfig.ACCESS_KEY_CONFIG + "' instead.";
  private static final String SAS_KEY_NAME_DISPLAY = "SAS Key Name";
  private static final String SAS_KEY_NAME_DEFAULT = null;

  /**
   * Read only through the private sasKey, which serves as the fallback in accessKey and as the
   * trigger for the deprecation warning.
   */
  public static final String SAS_KEY_CONFIG = "azure.datalake.gen2.sas.key";
  private static final String SAS_KEY_DOC = "The SAS key obtained from Azure Active Directory "
      + "configuration. This configuration has been deprecated, use '"
      + AzureDataLakeGen2SinkConfig.ACCESS_KEY_CONFIG + "' instead.";
  private static final String SAS_KEY_DISPLAY = "SAS Key";
  private static final Password SAS_KEY_DEFAULT = null;

  public static final String CLIENT_ID_CONFIG = "azure.datalake.gen2.client.id";
  private static final String CLIENT_ID_DOC = "The client ID (GUID) of the client obtained "
      + "from Azure Active Directory configuration. To establish connection, either set all of "
      + "these properties, "
      + "azure.datalake.gen2.client.id, "
      + "azure.datalake.gen2.client.key, "
      + "azure.datalake.gen2.token.endpoint"
      + " or simply set "
      + AzureDataLakeGen2SinkConfig.SAS_KEY_CONFIG;
  private static final String CLIENT_ID_DISPLAY = "Client Id";
  private static final String CLIENT_ID_DEFAULT = null;

  public static final String ADLS_GEN2_BLOCK_SIZE_CONFIG = "azure.datalake.gen2.block.size";
  /**
   * 5 * 1024 * 1024 = 5,242,880 bytes, returned by blockSize unless the internal property
   * overrides it.
   */
  public static final int ADLS_GEN2_BLOCK_SIZE_DEFAULT = 5 * 1024 * 1024;
  private static final String STORAGE_CLASS_DOC =
      "The underlying storage layer. The default value will work with Azure Data "
      + "Lake Storage, however, this can be used to specify an alternative custom "
      + "storage implementation.";
  private static final String STORE_URL_DOC =
      "Domain for accessing blob data in your Azure Data Lake Storage account. The default "
        + "endpoint for Azure Data Lake Storage is ``storage-account-name``.dfs.core.windows.net.";
  private static final String AZURE_GROUP = "Azure";

  public AzureDataLakeGen2SinkConfig(Map<String, String> props) {
    this(configDef(), props);
  }

  public AzureDataLakeGen2SinkConfig(ConfigDef configDef, Map<String, String> props) {
    // The parent parses props with the given definition, so the pattern and password validators
    // run here, before any credential check.
    super(
        AzureDataLakeGen2Storage.class,
          STORAGE_CLASS_DOC,
          STORE_URL_DOC,
          configDef,
          props
    );

    // Registration happens before validateCredentials, so the instance is registered even when the
    // credential check then throws.
    addToGlobal(this);

    // Runs last because it reads the parsed values through the accessors, which need the parent's
    // parsing to be complete.
    validateCredentials();
  }

  public static ConfigDef configDef() {
    ConfigDef configDef = AzureStorageSinkConnectorConfig.configDef(
        AzureDataLakeGen2Storage.class,
        STORAGE_CLASS_DOC,
        STORE_URL_DOC,
        Arrays.asList(AvroFormat.class, JsonFormat.class, ParquetFormat.class)
    );

    // Post-increment gives the seven Azure settings positions 0 through 6, so the generated docs
    // list them in the order defined below.
    int orderInGroup = 0;
    // Each password setting accepts either a null or blank value or one that PasswordValidator
    // accepts; the block size uses defineInternal, so Kafka leaves it out of the user-facing
    // documentation.
    return configDef
        .define(
            ACCOUNT_NAME_CONFIG,
            ConfigDef.Type.STRING,
            ACCOUNT_NAME_DEFAULT,
            Validators.pattern("[a-z0-9]{3,24}"),
            ConfigDef.Importance.HIGH,
            ACCOUNT_NAME_DOC,
            AZURE_GROUP,
            orderInGroup++,
            ConfigDef.Width.LONG,
            ACCOUNT_NAME_DISPLAY
        ).define(
            CLIENT_ID_CONFIG,
            ConfigDef.Type.STRING,
            CLIENT_ID_DEFAULT,
            ConfigDef.Importance.HIGH,
            CLIENT_ID_DOC,
            AZURE_GROUP,
            orderInGroup++,
            ConfigDef.Width.LONG,
            CLIENT_ID_DISPLAY
        ).define(
            CLIENT_SECRET_CONFIG,
            ConfigDef.Type.PASSWORD,
            CLIENT_SECRET_DEFAULT,
            Validators.anyOf(Validators.nullOrBlank(), new PasswordValidator()),
            ConfigDef.Importance.HIGH,
            CLIENT_SECRET_DOC,
            AZURE_GROUP,
            orderInGroup++,
            ConfigDef.Width.LONG,
            CLIENT_SECRET_DISPLAY
        ).define(
            AUTH_TOKEN_ENDPOINT_CONFIG,
            ConfigDef.Type.STRING,
            AUTH_TOKEN_ENDPOINT_DEFAULT,
            ConfigDef.Importance.HIGH,
            AUTH_TOKEN_ENDPOINT_DOC,
            AZURE_GROUP,
            orderInGroup++,
            ConfigDef.Width.LONG,
            AUTH_TOKEN_ENDPOINT_DISPLAY
        ).define(
            ACCESS_KEY_CONFIG,
            ConfigDef.Type.PASSWORD,
            ACCESS_KEY_DEFAULT,
            Validators.anyOf(Validators.nullOrBlank(), new PasswordValidator()),
            ConfigDef.Importance.HIGH,
            ACCESS_KEY_DOC,
            AZURE_GROUP,
            orderInGroup++,
            ConfigDef.Width.LONG,
            ACCESS_KEY_DISPLAY
        ).define(
            SAS_KEY_NAME_CONFIG,
            ConfigDef.Type.STRING,
            SAS_KEY_NAME_DEFAULT,
            ConfigDef.Importance.LOW,
            SAS_KEY_NAME_DOC,
            AZURE_GROUP,
            orderInGroup++,
            ConfigDef.Width.LONG,
            SAS_KEY_NAME_DISPLAY
        ).define(
            SAS_KEY_CONFIG,
            ConfigDef.Type.PASSWORD,
            SAS_KEY_DEFAULT,
            Validators.anyOf(Validators.nullOrBlank(), new PasswordValidator()),
            ConfigDef.Importance.HIGH,
            SAS_KEY_DOC,
            AZURE_GROUP,
            orderInGroup++,
            ConfigDef.Width.LONG,
            SAS_KEY_DISPLAY
        ).defineInternal(
          ADLS_GEN2_BLOCK_SIZE_CONFIG,
          ConfigDef.Type.INT,
          ADLS_GEN2_BLOCK_SIZE_DEFAULT,
          ConfigDef.Importance.HIGH
      );
  }

  public Password accessKey() {
    // The access key wins when set; otherwise the deprecated SAS key is returned, so setting only
    // the SAS key still counts as an access key throughout validateCredentials.
    Password accessKey = getPassword(ACCESS_KEY_CONFIG);
    return accessKey == null ? sasKey() : accessKey;
  }

  public String accountName() {
    return getString(ACCOUNT_NAME_CONFIG);
  }

  public int blockSize() {
    return getInt(ADLS_GEN2_BLOCK_SIZE_CONFIG);
  }

  public String clientId() {
    return getString(CLIENT_ID_CONFIG);
  }

  public Password clientSecret() {
    return getPassword(CLIENT_SECRET_CONFIG);
  }

  @Override
  public String name() {
    // Falls back to "adls-gen2-sink" when the parent reports no name.
    return super.name() != null ? super.name() : "adls-gen2-sink";
  }

  /**
   * Called only from accessKey and from the deprecation check in validateCredentials.
   */
  @Deprecated
  private Password sasKey() {
    return getPassword(SAS_KEY_CONFIG);
  }

  /**
   * Narrows the parent's return type to AzureDataLakeGen2Storage subclasses, matching the storage
   * class passed to super in the constructor.
   */
  @Override
  public Class<? extends AzureDataLakeGen2Storage> storageClass() {
    return super.storageClass();
  }

  @Override
  public String storeUrl() {
    String url = super.storeUrl();
    // A blank or whitespace-only URL counts as unset and falls through to the default host.
    if (StringUtils.isNotBlank(url)) {
      return url;
    }

    // For example, account name "myacct01" with no store URL gives
    // "myacct01.dfs.core.windows.net".
    return String.format("%s.dfs.core.windows.net", getString(ACCOUNT_NAME_CONFIG));
  }

  public String tokenEndPoint() {
    return getString(AUTH_TOKEN_ENDPOINT_CONFIG);
  }

  /**
   * This enforces that EXACTLY only one of {@link #ACCESS_KEY_CONFIG} or
   * {@link #CLIENT_ID_CONFIG}, {@link #CLIENT_SECRET_CONFIG} and {@link #AUTH_TOKEN_ENDPOINT_CONFIG}
   * must be set in order to establish connection.
   */
  private void validateCredentials() {
    // check if sas key has been set but deprecated, log as warning
    if (sasKey() != null) {
      // Only a warning; the SAS key then takes part in the checks below through the accessKey
      // fallback.
      log.warn("The '{}' and '{}' configurations have been deprecated, "
              + "use '{}' instead.",
          SAS_KEY_CONFIG, SAS_KEY_NAME_CONFIG, ACCESS_KEY_CONFIG);
    }
    // check that either access key is set or other credential related properties
    String credentialsIncorrect = String.format(
        "Either %s or all three %s, %s and %s must be specified",
        ACCESS_KEY_CONFIG, CLIENT_ID_CONFIG, CLIENT_SECRET_CONFIG, AUTH_TOKEN_ENDPOINT_CONFIG
    );
    // only one set of credentials must be set
    // check that credential properties are not null
    if (accessKey() == null
        && (clientId() == null || clientSecret() == null || tokenEndPoint() == null)) {
      // For example, a client id and secret with no token endpoint and no access or SAS key end up
      // here.
      throw new ConfigException(credentialsIncorrect);
    }
    // check that credential properties are not both set
    if (accessKey() != null && (clientId() != null || clientSecret() != null
        || tokenEndPoint() != null)) {
      // For example, a SAS key plus a client id is rejected, because accessKey returns the SAS
      // key.
      throw new ConfigException(credentialsIncorrect);
    }
  }

  public static void main(String[] args) {
    // Prints the full definition as reStructuredText, using Kafka's toEnrichedRst, for building
    // documentation.
    System.out.println(configDef().toEnrichedRst());
  }
}
