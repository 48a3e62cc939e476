/*
 * Defines and reads the GitHub connector's settings on top of the generic REST source config.
 * config() assembles the GitHub keys plus shared limit, retry, proxy, license, SSL and
 * authorization keys, several of them re-tuned or hidden. The constructor first copies the GitHub
 * keys onto the generic key names. It then parses the since date, the repository list and the
 * topic pattern, and checks the resource and token rules. bearerAuthToken prefixes the token for
 * use as an Authorization header.
 */
package io.confluent.connect.github;

import io.confluent.connect.operations.OperationConfig;
import io.confluent.connect.operations.http.operation.AuthType;
import io.confluent.connect.operations.http.operation.HttpOperationConfig;
import io.confluent.connect.operations.rest.RestServiceSourceConnectorConfig;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

/**
 * Configuration options for a {@link GithubSourceConnector Github Connector}.
 */
public class GithubSourceConnectorConfig extends RestServiceSourceConnectorConfig {

  /**
   * Same patterns GithubParserUtil uses to parse github.since; here they feed the since
   * documentation and validator.
   */
  public static final String GITHUB_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";
  public static final String GITHUB_DATE_FORMAT = "yyyy-MM-dd";

  // Github params
  public static final String GITHUB_REPOSITORIES_CONFIG = "github.repositories";
  private static final String GITHUB_REPOSITORIES_CONFIG_DISPLAY = "Github Repositories";
  private static final String GITHUB_REPOSITORIES_CONFIG_DOC =
      "The Github repositories to read from in the form of owner/repo-name."
          + " Ex- confluentinc/kafka-connect-github, confluentinc/kafka-connect-jira";
  public static final String GITHUB_RESOURCES_CONFIG = "github.resources";
  private static final String GITHUB_RESOURCES_CONFIG_DISPLAY = "Github Resources";
  private static final String GITHUB_RESOURCES_CONFIG_DOC =
      "The resources that are to be extracted and written to Kafka.";
  public static final String GITHUB_URL_CONFIG = "github.service.url";
  public static final String GITHUB_URL_DEFAULT = "https://api.github.com";
  private static final String GITHUB_URL_CONFIG_DOC = "GitHub Service Url.";
  private static final String GITHUB_URL_CONFIG_DISPLAY = "GitHub Endpoint";
  // Authorization group
  public static final String GITHUB_ACCESS_TOKEN_CONFIG = "github.access.token";
  private static final String GITHUB_ACCESS_TOKEN_CONFIG_DOC =
      "The supplied token will be used as the value of ``Authorization`` header in HTTP requests.";
  private static final String GITHUB_ACCESS_TOKEN_CONFIG_DISPLAY = "Github Access Token";
  // Request parameters
  public static final String SINCE_CONFIG = "github.since";
  private static final String SINCE_CONFIG_DISPLAY = "Since";
  private static final String SINCE_CONFIG_DOC =
      "Records created or updated after this time will be processed by the connector. "
          + "If left blank, the default time will be  set to the time this connector is launched. "
          + "Expected format is " + GITHUB_DATE_TIME_FORMAT + "or" + GITHUB_DATE_FORMAT;
  /**
   * Thirty minutes, i.e. 1,800,000 ms.
   */
  private static final long REQUEST_INTERVAL_MS_DEFAULT = TimeUnit.MINUTES.toMillis(30);
  private static final String REQUEST_INTERVAL_MS_DISPLAY = "Request Interval (ms)";

  // Topic name pattern
  private static final String TOPIC_NAME_PATTERN_REGEX = ".*[$][{]resourceName[}].*";
  /**
   * TOPIC_NAME_PATTERN_REGEX accepts any value containing the literal ${resourceName}, so
   * github-${resourceName} passes and github-events is rejected.
   */
  private static final String TOPIC_NAME_PATTERN_DEFAULT = "${resourceName}";
  private static final String TOPIC_NAME_PATTERN_DISPLAY = "Topic Name Pattern";
  private static final String TOPIC_NAME_PATTERN_DOC =
      "The pattern to use for the topic name, where the "
          + "``${resourceName}`` literal will be replaced with each resource name.";

  // Groups
  private static final String TOPICS_GROUP = "Topics";
  private static final String GITHUB_GROUP = "Github";
  private static final String AUTHORIZATION_GROUP = "Authorization";

  /**
   * Parsed once in the constructor; repositories holds an unmodifiable view.
   */
  private final Date since;
  private final List<String> repositories;
  private final String topicNamePattern;

  /**
   * Built once at class load, so its github.since default is the load time; the public constructor
   * rebuilds the definition, so each new config defaults to its own construction time.
   */
  public static final ConfigDef CONFIG_DEF = config().toConfigDef();

  public GithubSourceConnectorConfig(final Map<?, ?> originals) {
    this(config().toConfigDef(), originals);
  }

  protected GithubSourceConnectorConfig(ConfigDef configDef, final Map<?, ?> originals) {
    // mapProperties writes into the caller's map before the superclass parses it, so the generic
    // entity.names, bearer.token and url keys carry the GitHub values.
    super(configDef, mapProperties((Map<String, String>) originals));
    this.since = GithubParserUtil.getDate(getString(SINCE_CONFIG));
    this.repositories = Collections.unmodifiableList(getList(GITHUB_REPOSITORIES_CONFIG));
    this.topicNamePattern = getString("topic.name.pattern");
    // These checks run after super, so the values have already been parsed and passed their
    // ConfigDef validators.
    validateTableName(getList(GITHUB_RESOURCES_CONFIG));
    validateTokenConfig(getPassword(GITHUB_ACCESS_TOKEN_CONFIG).value());
  }

  public static ConfigKeys config() {
    ConfigKeys keys = new ConfigKeys();
    addGithubConfigs(keys);
    addTopicNamePattern(keys);

    // Rate Limits
    OperationConfig.addLimits(keys, "Limits");
    // Keys are fetched only after addLimits and addTopicNamePattern have defined them; the
    // interval is limited to between 1 ms and one day.
    keys.get("request.interval.ms")
        .validator(Validators.between(1, TimeUnit.DAYS.toMillis(1)))
        .displayName(REQUEST_INTERVAL_MS_DISPLAY)
        .defaultValue(REQUEST_INTERVAL_MS_DEFAULT);

    // Topic name pattern
    keys.get("topic.name.pattern")
        .validator(Validators.pattern(TOPIC_NAME_PATTERN_REGEX));

    // Retries group
    OperationConfig.addRetries(keys, "Retries");

    // Add Github proxy group
    HttpOperationConfig.addProxy(keys, "Proxy");

    // Lower importance of proxy configuration
    keys.alter(
        key -> key.importance(ConfigDef.Importance.LOW),
        key -> key.name().contains("http.proxy.")
    );

    // Add licensing group
    addLicense(keys, "License");

    // Add SSL group
    HttpOperationConfig.addSslSupport(keys, "SSL");

    // Change visibility of configuration
    keys.alter(
        key -> key.internal(true),
        key -> key.name().contains("ssl.")
    );
    // Proxy keys were lowered to low importance and every key containing ssl. made internal; that
    // filter also matches https.ssl.enabled, which is further hidden by a visibility rule that
    // always returns false.
    keys.get("https.ssl.enabled").recommender(Recommenders.visibleIf("https.ssl.enabled", e -> false));
    return keys;
  }

  public static void addTopicNamePattern(ConfigKeys keys) {
    keys.define("topic.name.pattern", ConfigDef.Type.STRING)
        .defaultValue(TOPIC_NAME_PATTERN_DEFAULT)
        .documentation(TOPIC_NAME_PATTERN_DOC)
        .displayName(TOPIC_NAME_PATTERN_DISPLAY)
        .group(TOPICS_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .end();
  }

  /**
   * Mutates and returns the same map; a missing GitHub key puts a null value under its generic
   * name.
   */
  protected static Map<?, ?> mapProperties(Map<String, String> originals) {
    originals.put("entity.names", originals.get(GITHUB_RESOURCES_CONFIG));
    originals.put("bearer.token", originals.get(GITHUB_ACCESS_TOKEN_CONFIG));
    originals.put("url", originals.get(GITHUB_URL_CONFIG));
    return originals;
  }

  public static void main(String[] args) {
    System.out.println(config().toConfigDef().toEnrichedRst());
  }

  private static void addGithubConfigs(ConfigKeys configKeys) {
    // Defaults to the current time in UTC, such as 2020-01-31T00:00:00Z; the validator accepts
    // that pattern, a plain date or a blank value.
    configKeys.define(SINCE_CONFIG, ConfigDef.Type.STRING)
        .defaultValue(GithubParserUtil.getIsoString(new Date()))
        .validator(Validators.dateTimeValidator(GITHUB_DATE_FORMAT, GITHUB_DATE_TIME_FORMAT).orNullOrBlank())
        .documentation(SINCE_CONFIG_DOC)
        .displayName(SINCE_CONFIG_DISPLAY)
        .group(GITHUB_GROUP)
        .importance(ConfigDef.Importance.MEDIUM)
        .width(ConfigDef.Width.MEDIUM)
        .end();

    configKeys.define(GITHUB_REPOSITORIES_CONFIG, ConfigDef.Type.LIST)
        .noDefaultValue()
        .documentation(GITHUB_REPOSITORIES_CONFIG_DOC)
        .displayName(GITHUB_REPOSITORIES_CONFIG_DISPLAY)
        .validator(Validators.nonEmptyList())
        .group(GITHUB_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.LONG)
        .end();

    configKeys.define(GITHUB_URL_CONFIG, ConfigDef.Type.STRING)
        .noDefaultValue()
        .documentation(GITHUB_URL_CONFIG_DOC)
        .displayName(GITHUB_URL_CONFIG_DISPLAY)
        .validator(Validators.validUri("http", "https"))
        .group(GITHUB_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.LONG)
        .end();

    // The generic url key is filled from github.service.url by mapProperties, so it is made
    // internal and hidden, defaulting to GITHUB_URL_DEFAULT.
    HttpOperationConfig.addServiceUrl(configKeys, GITHUB_GROUP);
    // Change defaultValue, recommender and visibility of configuration
    configKeys.get("url")
        .defaultValue(GITHUB_URL_DEFAULT)
        .recommender(Recommenders.visibleIf("url", e -> false))
        .internal(true);


    configKeys.define(GITHUB_RESOURCES_CONFIG, ConfigDef.Type.LIST)
        .noDefaultValue()
        .documentation(GITHUB_RESOURCES_CONFIG_DOC)
        .displayName(GITHUB_RESOURCES_CONFIG_DISPLAY)
        .validator(Validators.oneOf(GithubEntity.class))
        .group(GITHUB_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.LONG)
        .end();

    // entity.names is filled from github.resources by mapProperties and is hidden here with an
    // empty default.
    HttpOperationConfig.addEntities(configKeys, GITHUB_GROUP);
    // Change defaultValue, recommender and visibility of configuration
    configKeys.get("entity.names").defaultValue("")
        .recommender(Recommenders.visibleIf(SINCE_CONFIG, e -> false))
        .internal(true);

    configKeys.define(GITHUB_ACCESS_TOKEN_CONFIG, ConfigDef.Type.PASSWORD)
        .noDefaultValue()
        .documentation(GITHUB_ACCESS_TOKEN_CONFIG_DOC)
        .displayName(GITHUB_ACCESS_TOKEN_CONFIG_DISPLAY)
        .validator(Validators.notNull())
        .group(AUTHORIZATION_GROUP)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.LONG)
        .end();

    // Authentication is fixed to bearer, and bearer.token is hidden because mapProperties copies
    // it from github.access.token.
    HttpOperationConfig.addAuthorization(configKeys, AUTHORIZATION_GROUP);
    // Change defaultValue, recommender and visibility of configuration
    configKeys.get("auth.type")
        .defaultValue(AuthType.BEARER.name().toLowerCase())
        .recommender(Recommenders.visibleIf(SINCE_CONFIG, e -> false))
        .internal(true);

    configKeys.get("bearer.token")
        .recommender(Recommenders.visibleIf(SINCE_CONFIG, e -> false))
        .internal(true);

    // Connection keys are marked internal here, and OAuth2 keys on the last line.
    HttpOperationConfig.addIpRestrictionConfigs(configKeys, GITHUB_GROUP);
    // Change visibility of configuration
    configKeys.alter(
        key -> key.internal(true),
        key -> key.name().contains("connection.")
    );
    configKeys.alter(key -> key.internal(true), key -> key.name().contains("oauth2."));
  }

  public String topicName(String entityName) {
    // Replaces every ${resourceName} occurrence; github-${resourceName} with entity issues gives
    // github-issues.
    return topicNamePattern.replaceAll("[$][{]resourceName[}]", entityName);
  }

  public Date since() {
    return since;
  }

  public List<String> repositories() {
    return repositories;
  }

  @Override
  public Password bearerAuthToken() {
    // Prefixes the token, so abc becomes "token abc", which validation sends as the Authorization
    // header.
    return new Password(String.format("token %s", super.bearerAuthToken().value()));
  }

  private void validateTableName(List<String> tables) {
    // Reviews require pull requests: [reviews] is rejected while [pull_requests, reviews] passes;
    // entries are compared with lower-case enum names.
    if (tables.contains(GithubEntity.REVIEWS.name().toLowerCase())
        && !tables.contains(GithubEntity.PULL_REQUESTS.name().toLowerCase())) {
      throw new ConfigException(
          "github.resources should contain entity "
              + GithubEntity.PULL_REQUESTS.name().toLowerCase() + " to fetch "
              + GithubEntity.REVIEWS.name()
      );
    }
  }

  public static void validateTokenConfig(String gitHubToken) {
    // Rejects an empty token string.
    if (gitHubToken.isEmpty()) {
      throw new ConfigException("github.access.token should not be empty.");
    }
  }
}
