/*
 * Defines and parses the Zendesk connector settings. config() builds the generic REST keys from
 * parent helpers, renames five of them to zendesk.* names, makes credential keys visible per auth
 * type, adds zendesk.since and limits zendesk.tables to ZDEntity names. After parsing,
 * postProcessParsedConfig copies each zendesk.* value back under its generic name, so inherited
 * accessors such as serviceUrl, authType and entityNames read the Zendesk values. zendesk.since is
 * converted once per instance into a Long that the task and the validation use as a start time.
 */
package io.confluent.connect.zendesk;

import io.confluent.connect.operations.http.operation.AuthType;
import io.confluent.connect.operations.rest.RestServiceSourceConnectorConfig;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;
import io.confluent.connect.zendesk.internal.entities.ZDEntity;
import io.confluent.connect.zendesk.utils.ConnectorUtils;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.config.ConfigDef;

public class ZendeskSourceConnectorConfig extends RestServiceSourceConnectorConfig {

  public static final String ZENDESK_SINCE_CONFIG = "zendesk.since";

  public static final String ZENDESK_SERVICE_URL = "zendesk.url";

  public static final String ZENDESK_AUTH_TYPE = "zendesk.auth.type";

  public static final String ZENDESK_TABLES = "zendesk.tables";

  public static final String ZENDESK_AUTH_USERNAME = "zendesk.user";

  public static final String ZENDESK_AUTH_PASSWORD = "zendesk.password";

  private static final String ZENDESK_SINCE_DEFAULT = "";

  private static final String ZENDESK_SINCE_DISPLAY = "Zendesk start time (ISO 8601)";

  private static final String ZENDESK_SINCE_DOC =
      "Rows updated after this time will be processed by the connector. If left blank, "
      + "the default time will be set to the time this connector is launched minus 1 minute. "
      + "The value should be formatted as ISO 8601. "
      + "Example format yyyy-MM-dd'T'HH:mm:SS.";

  private static final String ZENDESK_TABLES_DOC =
      "The Zendesk tables that are to be exported and written to Kafka. To avail a "
      + "reasonable load balance between workers, the tables could be ordered by their "
      + "expected size or throughput.";

  private static final String ZENDESK_TABLES_DISPLAY = "The Zendesk tables";

  // Generic REST config keys mapped to their Zendesk-specific names
  private static final Map<String, String> ZENDESK_RENAME_CANDIDATES = new HashMap<String, String>() {
    {
      // Each pair is used in both directions: config() renames the generic key to the Zendesk
      // name, and postProcessParsedConfig copies the Zendesk value back under the generic key.
      put("url", ZENDESK_SERVICE_URL);
      put("auth.type", ZENDESK_AUTH_TYPE);
      put("connection.password", ZENDESK_AUTH_PASSWORD);
      put("connection.user", ZENDESK_AUTH_USERNAME);
      put("entity.names", ZENDESK_TABLES);
    }
  };

  /**
   * Candidate formats handed to ConnectorUtils.iso2UnixTS together with the zendesk.since string.
   */
  private static final List<DateTimeFormatter> formats = Arrays.asList(
      DateTimeFormatter.ISO_LOCAL_DATE,
      DateTimeFormatter.ISO_DATE_TIME,
      DateTimeFormatter.ISO_WEEK_DATE,
      DateTimeFormatter.ISO_OFFSET_DATE_TIME
  );

  /**
   * Field initializers run after the super constructor returns, so getString already sees parsed
   * values here. The task treats the result as epoch seconds.
   */
  private final Long zendeskSince = ConnectorUtils.iso2UnixTS(
      getString(ZENDESK_SINCE_CONFIG),
      formats
  );

  @SuppressWarnings("unchecked")
  ZendeskSourceConnectorConfig(Map<?, ?> originals) {
    // The key set is rebuilt by config() on every construction, and the raw map is cast without
    // checking its key type.
    super(config().toConfigDef(), (Map<String, ?>) originals);
  }

  public static ConfigKeys config() {
    String group = "Zendesk";
    ConfigKeys keys = new ConfigKeys();
    addServiceUrl(keys, group);
    addEntities(keys, group);
    addIpRestrictionConfigs(keys, "Connection");
    addTopicNamePattern(keys, "Topics");
    addLimits(keys, "Limits");
    addRetries(keys, "Retries");
    addAuthorization(keys, "Authorization");
    addSslSupport(keys, "SSL");
    addProxy(keys, "Proxy");
    addLicense(keys, "License");

    // Renaming runs after every add* helper has defined its keys, so the lookups below must use
    // the Zendesk names, as on 171, 172 and 195.
    ZENDESK_RENAME_CANDIDATES.forEach(keys::rename);

    // Each credential key is shown only when zendesk.auth.type names its auth type: the user and
    // password keys for BASIC, the oauth2 keys for OAUTH2 and bearer.token for BEARER.
    keys.get(ZENDESK_AUTH_USERNAME).recommender(getAuthRecommender(AuthType.BASIC));
    keys.get(ZENDESK_AUTH_PASSWORD).recommender(getAuthRecommender(AuthType.BASIC));
    keys.get("oauth2.client.id").recommender(getAuthRecommender(AuthType.OAUTH2));
    keys.get("oauth2.client.secret").recommender(getAuthRecommender(AuthType.OAUTH2));
    keys.get("oauth2.client.mode").recommender(getAuthRecommender(AuthType.OAUTH2));
    keys.get("oauth2.client.scope").recommender(getAuthRecommender(AuthType.OAUTH2));
    keys.get("oauth2.token.url").recommender(getAuthRecommender(AuthType.OAUTH2));
    keys.get("oauth2.token.property").recommender(getAuthRecommender(AuthType.OAUTH2));
    keys.get("bearer.token").recommender(getAuthRecommender(AuthType.BEARER));

    // Blank, the default, or a date-time string passes validation.
    keys.define(ZENDESK_SINCE_CONFIG, ConfigDef.Type.STRING)
        .defaultValue(ZENDESK_SINCE_DEFAULT)
        .documentation(ZENDESK_SINCE_DOC)
        .displayName(ZENDESK_SINCE_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.MEDIUM)
        .width(ConfigDef.Width.MEDIUM)
        .validator(
          Validators.anyOf(
            Validators.blank(),
            Validators.dateTimeValidator()
          )
        );

    // Table names are checked against ZDEntity.names() without regard to case; the task later
    // uppercases each name with Locale.ROOT before ZDEntity.valueOf.
    keys.get(ZENDESK_TABLES).documentation(ZENDESK_TABLES_DOC)
        .displayName(ZENDESK_TABLES_DISPLAY)
        .validator(Validators.oneOfAnyCase(ZDEntity.names()))
        .recommender(Recommenders.anyOf(Stream.of(ZDEntity.names()).collect(Collectors.toList())));

    return keys;
  }

  private static ConfigDef.Recommender getAuthRecommender(AuthType authType) {
    // The comparison ignores case, so a configured "basic" makes the BASIC keys visible.
    return Recommenders.visibleIf(ZENDESK_AUTH_TYPE,
        value -> authType.name().equalsIgnoreCase(value.toString()));
  }

  // Drops https.ssl entries and exposes Zendesk-specific values under the generic key names
  @Override
  protected Map<String, Object> postProcessParsedConfig(Map<String, Object> parsedValues) {
    // Works on a copy so the parsed map passed in is left as it is.
    HashMap<String, Object> copied = new HashMap<>(parsedValues);
    // Drops every parsed value whose key starts with https.ssl.
    copied.entrySet().removeIf(e -> e.getKey().startsWith("https.ssl"));
    // Values are read from the original map, so the zendesk.url value is also stored under url. A
    // Zendesk key with no parsed value yields null under the generic key.
    ZENDESK_RENAME_CANDIDATES.forEach((k, v) -> copied.put(k, parsedValues.get(v)));

    return copied;
  }

  public Long zendeskSince() {
    return zendeskSince;
  }

}
