/*
 * Checks Azure Data Lake Gen2 connector settings by choosing one authentication mode and then
 * writing a real temp file with it. validateAll reads the raw values and calls
 * checkAndExtractAuthType to pick SHARED_KEY or OAUTH. It then builds either SharedKeyCredentials
 * or a client-credentials token provider, builds an AbfsConfiguration from store.url or the
 * account name, and builds the URL and AbfsClient. verifyClient ensures the container exists, then
 * creates and deletes a temp file. Every failure is recorded in the shared ConfigValidationResult
 * against a list of affected config names, and each stage returns early once an earlier stage has
 * failed.
 */
package io.confluent.connect.azure.datalake.gen2.validation;

import io.confluent.connect.storage.common.util.StringUtils;
import io.confluent.connect.utils.validators.all.ConfigValidationResult;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.azurebfs.AbfsConfiguration;
import org.apache.hadoop.fs.azurebfs.contracts.exceptions.AzureBlobFileSystemException;
import org.apache.hadoop.fs.azurebfs.oauth2.AccessTokenProvider;
import org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider;
import org.apache.hadoop.fs.azurebfs.services.AbfsClient;
import org.apache.hadoop.fs.azurebfs.services.ExponentialRetryPolicy;
import org.apache.hadoop.fs.azurebfs.services.SharedKeyCredentials;
import org.apache.hadoop.fs.azurebfs.utils.SSLSocketFactoryEx;
import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Validations {

  /**
   * The two modes the validation can run in; a SAS key and an access key both map to SHARED_KEY.
   */
  enum AuthType {
    SHARED_KEY,
    OAUTH
  }

  /**
   * Written to fs.azure.account.auth.type when OAuth settings are copied into the Hadoop
   * Configuration.
   */
  private static final String OAUTH = "OAuth";
  private static final String ORG_APACHE_HADOOP_FS_AZUREBFS_OAUTH2_CLIENT_CREDS_TOKEN_PROVIDER =
      "org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider";
  private static final String CONFLUENT_FOLDER_TEMPLATE = "confluent-connect-tmp-validate-%d-%d";
  /**
   * Used both as the size hint for List.toArray and as every argument of the retry policy.
   */
  private static final int VALUE_ZERO = 0;
  private static Logger log = LoggerFactory.getLogger(Validations.class);

  public static final String MISMATCHED_PERMISSION_MSG =
      "Could not write file. Possibly mismatched read/write/network permissions.";
  public static final String WRITE_PERMISSION_MSG = "Could not write file due to %s";
  public static final String ABFS_CONFIG_CREATE_FAILURE_MSG =
      "Value is not valid. Failed to create AbfsConfiguration.";
  public static final String ACCESS_KEY_ACCOUNT_REQUIRED_MSG =
      "AccountName cannot be null with Access Key";
  public static final String ACCESS_KEY_INVALID_MSG =
      "Value is not valid. Failed to create SharedKeyCredentials.";
  public static final String ACCESS_KEY_EXCEPTION_MSG =
      "Failed to create SharedKeyCredentials due to exception: %s";


  /**
   * Each check runs in a fixed order (auth type, credentials, AbfsConfiguration, URL, client write
   * test) because each later step consumes what the earlier one built.
   */
  public static void validateAll(Map<String, Object> parsedConfigs, ConfigValidationResult result) {

    String accountName = (String) parsedConfigs.get("azure.datalake.gen2.account.name");

    // SAS Key based auth
    Password sasKey = (Password) parsedConfigs.get("azure.datalake.gen2.sas.key");

    // AccessKey based auth
    Password accessKey = (Password) parsedConfigs.get("azure.datalake.gen2.access.key");

    // OAuth2.0 client cred based auth
    String clientId = (String) parsedConfigs.get("azure.datalake.gen2.client.id");
    Password secret = (Password) parsedConfigs.get("azure.datalake.gen2.client.key");
    String endpoint = (String) parsedConfigs.get("azure.datalake.gen2.token.endpoint");

    // Returns null when the auth settings conflict or are incomplete; the reason has already been
    // recorded in result.
    AuthType authType = checkAndExtractAuthType(accessKey, sasKey, clientId, secret, endpoint,
        result);
    if (Objects.isNull(authType)) {
      //couldn't determine an auth type. Errors were already recorded.
      return;
    }

    SharedKeyCredentials creds = null;
    ClientCredsTokenProvider provider = null;
    // Filled by the auth step with the config names that a later AbfsConfiguration or write
    // failure is blamed on.
    List<String> configsList = new ArrayList<>();

    // One Hadoop Configuration is shared: the OAuth branch writes its settings into it, and it is
    // later passed to AbfsConfiguration and the client setup.
    Configuration config = new Configuration();

    switch (authType) {
      case SHARED_KEY:
        // A null return means an error was recorded (blank account name or rejected key), so
        // nothing further can be tested.
        creds = validateSharedKeyCredentials(result, accountName, sasKey, accessKey, configsList);
        if (creds == null) {
          //no point in going forward. SharedKeyCredentials test failed.
          return;
        }
        break;
      case OAUTH:
        provider = validateAndSetupOauthConfiguration(clientId, secret, endpoint, config, configsList);
      default:
        //unreachable
    }

    // Converted only after the auth step so the array includes the names that step appended.
    String[] affectedConfigs = configsList.toArray(new String[VALUE_ZERO]);

    String urlConfig = (String) parsedConfigs.get("store.url");

    AbfsConfiguration configuration = createAndValidateAbfsConfig(result, urlConfig, accountName,
        config, affectedConfigs);

    // Also stops if any affected config already carries an error from an earlier stage, so the
    // network write test runs only on settings that passed locally.
    if (configuration == null || result.areAnyNotValid(affectedConfigs)) {
      //no point testing further.
      return;
    }
    if (result.areAnyNotValid(affectedConfigs)) {
      return;
    }

    // Joined with the host to form the URL the client targets.
    String delim = (String) parsedConfigs.get("directory.delim");
    String topicDir = (String) parsedConfigs.get("topics.dir");
    createAndValidateClient(result, creds, provider, configuration, affectedConfigs, config,
        accountName, urlConfig, delim, topicDir);

  }

  /**
   * Builds the retry policy handed to AbfsClient, with every constructor argument set to zero.
   */
  private static ExponentialRetryPolicy setupRetryConfig() {
    ExponentialRetryPolicy retryPolicy;
    retryPolicy = new ExponentialRetryPolicy(VALUE_ZERO, VALUE_ZERO, VALUE_ZERO, VALUE_ZERO);
    return retryPolicy;
  }

  public static AbfsClient client(URL url,
      SharedKeyCredentials credentials, AbfsConfiguration configuration,
      ExponentialRetryPolicy retryPolicy, AccessTokenProvider provider) {
    return new AbfsClient(url, credentials, configuration, retryPolicy, provider);
  }

  /**
   * Uses the container properties call as an existence probe. When it fails, creating the
   * container is attempted, but a creation failure is only logged; the following file write is
   * what turns a missing container or missing rights into a recorded error.
   */
  static void verifyClient(AbfsClient client, ConfigValidationResult result,
      String[] affectedConfigs) {
    log.info("Attempting to validate permissions by creating a temp file.");
    try {
      log.debug("Checking for existence of container.");
      client.getFilesystemProperties();
    } catch (AzureBlobFileSystemException e) {
      log.info("Failed to get container properties. "
              + "Container {} may not exist. Attempting to create.",
          client.getFileSystem(),
          e);
      try {
        client.createFilesystem();
      } catch (AzureBlobFileSystemException e1) {
        log.warn("Failed to create filesystem/container at {}. "
                + "May already exist or permissions may"
                + "not be setup to allow creation of",
            client.getFileSystem(),
            e1);
      }
    }
    // Epoch millis plus a random int make the name unlikely to clash, giving paths of the form
    // /test_<millis>_<random>.test at the container root.
    int randomInt = new Random().nextInt(Integer.MAX_VALUE);
    long epoch = new Date().getTime();
    String testFile = String.format("/test_%d_%d.test", epoch, randomInt);
    try {
      log.debug("creating temp file {} at filesystem {}", testFile, client.getFileSystem());
      client.createPath(testFile, true, true, null, null);
    } catch (AzureBlobFileSystemException e) {
      log.error("Failed to write file {} in filesystem {}. "
          + "It's possible the credentials provided do not have permissions to write files. "
          + "If exception says that filesystem does not exist, that means we failed to create "
          + "the container at {}. "
          + "Please either create that resource ahead of time or give the provided credentials "
          + "the ability to create containers.", testFile, client.getFileSystem(), e);
      // Storage service errors get the fixed permission message; any other exception is reported
      // with its own message.
      result.recordErrors(MISMATCHED_PERMISSION_MSG, affectedConfigs);
    } catch (Exception e) {
      log.error("cannot write {} in container due to {}", testFile, client.getFileSystem(), e);
      result.recordErrors(String.format(WRITE_PERMISSION_MSG, e.getMessage()), affectedConfigs);
    }

    //cleanup tmpFile
    try {
      log.debug("Deleting temp validation file {}", testFile);
      client.deletePath(testFile, false, "");
    } catch (AzureBlobFileSystemException e) {
      log.error("Failed to delete temp validation file {} . "
          + "If delete permissions are not given to this account, "
          + "orphaned temp files will be left behind when starting up the connector. "
          + "Please give your connector credentials delete permissions "
          + "to allow for validation cleanup.", testFile, e);
    }
  }

  /**
   * Appends the account name, client id and client key to the caller's list, then copies the
   * endpoint, id and secret into the Hadoop Configuration. The same three values build the
   * returned provider. Callers reach this only after validateAndExtractOAuth has checked that all
   * three are non-null.
   */
  static ClientCredsTokenProvider validateAndSetupOauthConfiguration(String clientId,
      Password secret, String endpoint, Configuration config, List<String> affectedConfigs) {
    affectedConfigs.add("azure.datalake.gen2.account.name");
    affectedConfigs.add("azure.datalake.gen2.client.id");
    affectedConfigs.add("azure.datalake.gen2.client.key");

    config.set("fs.azure.account.oauth2.client.endpoint", endpoint);
    config.set("fs.azure.account.auth.type", OAUTH);
    config.set("fs.azure.account.oauth.provider.type",
        ORG_APACHE_HADOOP_FS_AZUREBFS_OAUTH2_CLIENT_CREDS_TOKEN_PROVIDER);
    config.set("fs.azure.account.oauth2.client.id", clientId);
    config.set("fs.azure.account.oauth2.client.secret", secret.value());

    return new ClientCredsTokenProvider(endpoint, clientId, secret.value());
  }

  /**
   * Returns null either when both store.url and the account name are blank (error recorded on
   * those two keys) or when AbfsConfiguration construction throws. The host passed in comes from
   * url(), so store.url wins over the account name.
   */
  static AbfsConfiguration createAndValidateAbfsConfig(ConfigValidationResult result,
      String urlConfig, String accountName, Configuration config, String[] affectedConfigs) {
    AbfsConfiguration configuration = null;

    if (StringUtils.isBlank(urlConfig) && StringUtils.isBlank(accountName)) {
      result.recordErrors("At least one of store.url, azure.datalake.gen2.account.name should be present",
          new String[]{"store.url", "azure.datalake.gen2.account.name"});
      return null;
    }

    try {
      configuration = new AbfsConfiguration(config, url(urlConfig, accountName));
    } catch (IllegalAccessException | IOException e) {
      result.recordErrors(ABFS_CONFIG_CREATE_FAILURE_MSG,
          affectedConfigs);
      configuration = null;
    }
    return configuration;
  }

  static URL createAndValidateURL(ConfigValidationResult result, String delim,
      String urlConfig, String accountName,
      String topicDir, String[] affectedConfigs) {
    URL url = null;
    try {
      url = new URL("https://" + url(urlConfig, accountName) + delim + topicDir);
    } catch (Exception e) {
      result.recordErrors("Failed to create URL.", affectedConfigs);
    }
    return url;
  }

  /**
   * Requires a non-blank account name and then builds credentials from the SAS key if one is
   * present, otherwise from the access key. Only the key actually used is added to the caller's
   * affected list. IllegalArgumentException from SharedKeyCredentials is reported as an invalid
   * value; any other exception is reported with its detail. On any failure creds stays null.
   */
  private static SharedKeyCredentials validateSharedKeyCredentials(ConfigValidationResult result,
      String accountName, Password sasKey, Password accessKey, List<String> affectedConfigs) {
    SharedKeyCredentials creds = null;
    if (StringUtils.isBlank(accountName)) {
      result.recordErrors(ACCESS_KEY_ACCOUNT_REQUIRED_MSG, "azure.datalake.gen2.access.key",
          "azure.datalake.gen2.account.name");
      return null;
    }

    // The SAS key is checked first; checkAndExtractAuthType has already ensured the access key is
    // null in this case.
    if (sasKey != null) {
      affectedConfigs.add("azure.datalake.gen2.sas.key");
      try {
        creds = new SharedKeyCredentials(accountName, sasKey.value());
      } catch (IllegalArgumentException e) {
        result.recordErrors(ACCESS_KEY_INVALID_MSG, "azure.datalake.gen2.sas.key",
            "azure.datalake.gen2.account.name");
      } catch (Exception e) {
        log.error(String.format(ACCESS_KEY_EXCEPTION_MSG, e.getMessage()));
        result.recordErrors(String.format(ACCESS_KEY_EXCEPTION_MSG, e.getCause().toString()),
            "azure.datalake.gen2.sas.key", "azure.datalake.gen2.account.name");
      }
      return creds;
    }

    affectedConfigs.add("azure.datalake.gen2.access.key");
    try {
      // Reached only when the auth type is SHARED_KEY without a SAS key, which means the access
      // key was non-null.
      creds = new SharedKeyCredentials(accountName, accessKey.value());
    } catch (IllegalArgumentException e) {
      result.recordErrors(ACCESS_KEY_INVALID_MSG, "azure.datalake.gen2.access.key",
          "azure.datalake.gen2.account.name");
    } catch (Exception e) {
      log.error(String.format(ACCESS_KEY_EXCEPTION_MSG, e));
      result.recordErrors(String.format(ACCESS_KEY_EXCEPTION_MSG, e.getMessage()),
          "azure.datalake.gen2.access.key", "azure.datalake.gen2.account.name");
    }
    return creds;
  }


  /**
   * For shared key auth the provider is null, and for OAuth the credentials are null; the client
   * receives both as they are.
   */
  private static void createAndValidateClient(ConfigValidationResult result,
      SharedKeyCredentials credentials, ClientCredsTokenProvider provider,
      AbfsConfiguration configuration,
      String[] affectedConfigs, Configuration config,
      String accountName, String urlConfig, String delim,
      String topicDir) {
    URL url = createAndValidateURL(result, delim, urlConfig, accountName, topicDir,
        affectedConfigs);
    // URL creation failed and already recorded its error.
    if (url == null) {
      return;
    }
    ExponentialRetryPolicy retryPolicy = setupRetryConfig();
    // Sets the SSL channel mode on the shared Hadoop Configuration before the client is built.
    config.setEnum("fs.azure.ssl.channel.mode",
        SSLSocketFactoryEx.SSLChannelMode.Default_JSSE);
    AbfsClient client = client(url, credentials, configuration, retryPolicy, provider);
    verifyClient(client, result, affectedConfigs);
  }

  /**
   * A SAS key must stand completely alone. An access key must not be combined with any OAuth
   * field; a SAS key together with an access key is caught by the first branch. With neither key
   * present, the decision passes to the OAuth check. For example, access key plus client id gives
   * the AT MOST ONE error.
   */
  private static AuthType checkAndExtractAuthType(Password accessKey, Password sasKey,
      String clientId, Password secret, String endpoint, ConfigValidationResult result){
    log.debug("Validating and extracting AuthType");
    if (sasKey != null) {
      if (clientId == null && secret == null && endpoint == null && accessKey == null) {
        return AuthType.SHARED_KEY;
      } else {
        result.recordErrors(
            "Must specify AT MOST ONE of azure.datalake.gen2.access.key or "
                + "azure.datalake.gen2.sas.key or "
                + "(azure.datalake.gen2.token.endpoint,azure.datalake.gen2.client.id,"
                + "azure.datalake.gen2.client.key)",
            "azure.datalake.gen2.client.id", "azure.datalake.gen2.token.endpoint",
            "azure.datalake.gen2.client.key", "azure.datalake.gen2.sas.key",
            "azure.datalake.gen2.access.key");
        return null;
      }
    } else if (accessKey != null) {
        if ((clientId == null && secret == null && endpoint == null)) {
          return AuthType.SHARED_KEY;
        } else {
          result.recordErrors(
              "Must specify AT MOST ONE of azure.datalake.gen2.access.key or "
                  + "azure.datalake.gen2.sas.key or "
                  + "(azure.datalake.gen2.token.endpoint,azure.datalake.gen2.client.id,"
                  + "azure.datalake.gen2.client.key)",
            "azure.datalake.gen2.client.id", "azure.datalake.gen2.token.endpoint",
            "azure.datalake.gen2.client.key", "azure.datalake.gen2.sas.key",
            "azure.datalake.gen2.access.key");
          return null;
        }
    }

    // Neither key is set here, so all three OAuth values are required.
    AuthType authType = validateAndExtractOAuth(clientId, secret, endpoint, result);

    return authType;
  }

  private static AuthType validateAndExtractOAuth(String clientId, Password secret, String endpoint, ConfigValidationResult result) {
    // Any missing piece fails. For example, a client id and endpoint without a client key produce
    // the AT LEAST one error listing all five key names.
    if (!(clientId != null && secret != null && endpoint != null)) {
      result.recordErrors(
          "Must specify AT LEAST one of azure.datalake.gen2.access.key or "
              + "azure.datalake.gen2.sas.key or "
              + "(azure.datalake.gen2.token.endpoint,azure.datalake.gen2.client.id,"
              + "azure.datalake.gen2.client.key)",
        "azure.datalake.gen2.client.id", "azure.datalake.gen2.token.endpoint",
        "azure.datalake.gen2.client.key", "azure.datalake.gen2.sas.key",
        "azure.datalake.gen2.access.key");
      return null;
    }
    return AuthType.OAUTH;
  }

  /**
   * A non-blank store.url is returned unchanged. Otherwise the host is derived from the account
   * name, so myacct becomes myacct.dfs.core.windows.net.
   */
  private static String url(String url, String accountName) {
    if (StringUtils.isNotBlank(url)) return url;
    return String.format("%s.dfs.core.windows.net", accountName);
  }
}
