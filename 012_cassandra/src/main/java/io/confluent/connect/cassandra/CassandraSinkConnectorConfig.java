/*
 * Defines and parses the settings of the Cassandra sink connector. The static config() method
 * builds the Kafka ConfigDef, which gives each key its type, default, validator, display group and
 * visibility rule. The constructor passes that definition and the raw property map to
 * AbstractConfig, which parses and validates the values. It then copies the parsed values into
 * public final fields and turns the string choices into the nested enums. The string-to-enum maps
 * supply the allowed-value lists for three validators, and for protocol compression the
 * constructor also uses its map as the lookup table. Two settings, the TTL and the offset-table
 * switch, are read through getters instead of fields.
 */
package io.confluent.connect.cassandra;

import com.datastax.oss.driver.api.core.DefaultConsistencyLevel;
import com.github.jcustenborder.kafka.connect.utils.config.ConfigKeyBuilder;
import com.github.jcustenborder.kafka.connect.utils.config.ConfigUtils;
import com.github.jcustenborder.kafka.connect.utils.config.ValidEnum;
import com.github.jcustenborder.kafka.connect.utils.config.ValidPort;
import com.github.jcustenborder.kafka.connect.utils.config.recommenders.Recommenders;
import com.github.jcustenborder.kafka.connect.utils.config.validators.Validators;
import com.github.jcustenborder.kafka.connect.utils.config.validators.filesystem.ValidFile;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * Holds one parsed configuration whose values are fixed once the constructor finishes. Building it
 * throws Kafka's ConfigException when a required key is missing or a value fails its validator, so
 * the fields are only filled from values that passed validation.
 */
class CassandraSinkConnectorConfig extends AbstractConfig {

  /**
   * Java runs field initialisers right after the super(...) call returns and before the rest of
   * the constructor body. By then AbstractConfig has parsed the map, so getInt can already see the
   * port. ValidPort has checked it, and it falls back to 9042 when unset.
   */
  final public int port = getInt(PORT_CONFIG);
  /**
   * Comma-separated hosts in the order given. The LIST type splits on commas and trims whitespace
   * around them, so "host1, host2" yields two entries.
   */
  final public String[] contactPoints;
  /**
   * Converted from the validated consistency-level string. It defaults to the driver's
   * LOCAL_QUORUM.
   */
  final public DefaultConsistencyLevel consistencyLevel;
  /**
   * An enum, not a boolean: NONE, PASSWORD (the default) or KERBEROS, taken from
   * cassandra.security.
   */
  final public Security securityEnabled;
  /**
   * The three Kerberos values are read whatever the security mode is. Keytab and principal default
   * to empty strings, and the SASL protocol defaults to "cassandra".
   */
  final public String connectCassandraKeytab;
  final public String connectCassandraPrincipal;
  final public String cassandraKerberosSaslProtocol;
  /**
   * The username and password are also read whatever the security mode is, and both default to
   * "cassandra".
   */
  final public String username;
  /**
   * The plain text taken out of Kafka's Password wrapper, so printing this field shows the secret
   * itself and not the hidden form.
   */
  final public String password;
  /**
   * Found in PROTOCOL_COMPRESSION by its validated key, so it is one of NONE, SNAPPY or LZ4 and
   * defaults to NONE.
   */
  final public ProtocolCompression compression;
  final public boolean sslEnabled;
  final public boolean deletesEnabled;
  /**
   * Set to null both when the key is absent and when it is an empty string, so callers only need a
   * null check.
   */
  final public String keyspace;
  final public boolean keyspaceCreateEnabled;
  final public int keyspaceReplicationFactor;
  final public boolean tableManageEnabled;
  final public TableCompression tableCompressionAlgorithm;
  final public TableCaching tableCaching;
  /**
   * Read whatever the caching mode is and defaults to 1000.
   */
  final public int tableCachingNumRows;
  /**
   * Plain text, like password, taken from a PASSWORD-typed setting.
   */
  final public String trustStorePassword;
  final public String trustStorePath;
  final public String offsetStorageTable;
  /**
   * Parsed from a LONG setting that must be at least 0, with a default of 30000.
   */
  final public long statementTimeoutMs;
  final public String localDataCenter;

  /**
   * Table compression has the extra DEFLATE option that ProtocolCompression lacks. The constructor
   * converts it by constant name through ConfigUtils.getEnum.
   */
  public enum TableCompression {
    NONE, SNAPPY, LZ4, DEFLATE
  }
  public enum ProtocolCompression {
    NONE, SNAPPY, LZ4
  }
  /**
   * The caching setting is validated straight against these constant names by ValidEnum, with no
   * lookup map, and it defaults to NONE.
   */
  public enum TableCaching {
    ALL, KEYS_ONLY, ROWS_ONLY, N_ROWS, NONE
  }
  public enum Security {
    NONE, PASSWORD, KERBEROS
  }

  /**
   * ImmutableMap keeps insertion order, so the validator's allowed list reads NONE, SNAPPY, LZ4.
   * ValidString.in compares strings exactly, so only these uppercase spellings pass. For example
   * "lz4" is rejected before the constructor's get() could return null.
   */
  static final Map<String, ProtocolCompression> PROTOCOL_COMPRESSION = ImmutableMap.of(
      "NONE", ProtocolCompression.NONE,
      "SNAPPY", ProtocolCompression.SNAPPY,
      "LZ4", ProtocolCompression.LZ4
  );

  /**
   * Only the key set is used, as the validator's allowed list. The constructor gets the enum
   * through ConfigUtils.getEnum instead of this map.
   */
  static final Map<String, TableCompression> TABLE_COMPRESSION = ImmutableMap.of(
      "NONE", TableCompression.NONE,
      "SNAPPY", TableCompression.SNAPPY,
      "LZ4", TableCompression.LZ4,
      "DEFLATE", TableCompression.DEFLATE
  );

  /**
   * As with table compression, only the keys are used, to limit cassandra.security to these three
   * names.
   */
  static final Map<String, Security> SECURITY = ImmutableMap.of(
      "NONE", Security.NONE,
      "PASSWORD", Security.PASSWORD,
      "KERBEROS", Security.KERBEROS
  );

  public static final String PORT_CONFIG = "cassandra.port";
  public static final int PORT_CONFIG_DEFAULT = 9042;
  static final String PORT_DOC = "The port the Cassandra hosts are listening on.";

  public static final String CONTACT_POINTS_CONFIG = "cassandra.contact.points";
  /**
   * NO_DEFAULT_VALUE makes the key required, so parsing throws ConfigException when no contact
   * points are supplied.
   */
  public static final Object CONTACT_POINTS_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  static final String CONTACT_POINTS_DOC = "The Cassandra hosts to connect to.";

  public static final String CONSISTENCY_LEVEL_CONFIG = "cassandra.consistency.level";
  static final String CONSISTENCY_LEVEL_DOC = "The requested consistency level to use when writing to Cassandra.";

  public static final String SSL_ENABLED_CONFIG = "cassandra.ssl.enabled";
  static final String SSL_ENABLED_DOC = "Flag to determine if SSL is enabled when connecting to Cassandra.";

  public static final String SECURITY_CONFIG = "cassandra.security";
  static final String SECURITY_DOC = "Flag to determine if security is password authentication, Kerberos or not enabled.";

  public static final String DELETES_ENABLE_CONFIG = "cassandra.deletes.enabled";
  static final String DELETES_ENABLE_DOC = "Flag to determine if the connector should process deletes.";

  public static final String USERNAME_CONFIG = "cassandra.username";
  static final String USERNAME_DOC = "The username to connect to Cassandra with.";

  public static final String PASSWORD_CONFIG = "cassandra.password";
  static final String PASSWORD_DOC = "The password to connect to Cassandra with.";

  public static final String KEYSPACE_CONFIG = "cassandra.keyspace";
  static final String KEYSPACE_DOC = "The keyspace to write to.";

  public static final String KEYSPACE_CREATE_ENABLED_CONFIG = "cassandra.keyspace.create.enabled";
  static final String KEYSPACE_CREATE_ENABLED_DOC = "Flag to determine if the keyspace should be created if it does not exist.";

  public static final String KEYSPACE_REPLICATION_FACTOR_CONFIG = "cassandra.keyspace.replication.factor";
  static final String KEYSPACE_REPLICATION_FACTOR_DOC = "The replication factor to use if a keyspace is created by the connector.";

  public static final String COMPRESSION_CONFIG="cassandra.compression";
  static final String COMPRESSION_DOC="Compression algorithm to use when connecting to Cassandra.";

  public static final String TABLE_MANAGE_ENABLED_CONFIG = "cassandra.table.manage.enabled";
  static final String SCHEMA_MANAGE_CREATE_DOC = "Flag to determine if the connector should manage the table.";

  public static final String TABLE_CREATE_COMPRESSION_ALGORITHM_CONFIG = "cassandra.table.create.compression.algorithm";
  static final String TABLE_CREATE_COMPRESSION_ALGORITHM_DOC = "Compression algorithm to use when the table is created.";

  public static final String TABLE_CREATE_CACHING_CONFIG = "cassandra.table.create.caching";
  static final String TABLE_CREATE_CACHING_DOC = "Caching setting to use.";

  public static final String TABLE_CREATE_CACHING_N_ROWS_CONFIG = "cassandra.table.create.caching.rows.per.partition";
  static final String TABLE_CREATE_CACHING_N_ROWS_DOC = "When `cassandra.table.create.caching` is set to N_ROWS, set the number of rows per partition to cache.";
  public static final int TABLE_CREATE_CACHING_N_ROWS_DEFAULT = 1000;

  public static final String OFFSET_STORAGE_TABLE_CONF = "cassandra.offset.storage.table";
  public static final String OFFSET_STORAGE_TABLE_DOC =
      "The table within the Cassandra keyspace to store the offsets that have been read from Kafka. "
          + "This is used to enable exactly once delivery to Cassandra.";

  public static final String ENABLE_OFFSET_STORAGE_TABLE = "cassandra.offset.storage.table.enable";
  /**
   * A boxed Boolean that the builder stores as the default of a BOOLEAN key.
   */
  public static final Boolean ENABLE_OFFSET_STORAGE_TABLE_DEFAULT = true;
  public static final String ENABLE_OFFSET_STORAGE_TABLE_DOC =
      "If true, Kafka consumer offsets will be stored in Cassandra table. "
          + "If false, connector will skip writing offset information into Cassandra (this might imply duplicate writes into Cassandra when a task restarts).";

  public static final String EXECUTE_STATEMENT_TIMEOUT_MS_CONF = "cassandra.execute.timeout.ms";
  public static final String EXECUTE_STATEMENT_TIMEOUT_MS_DOC = "cassandra.execute.timeout.ms";


  public static final String CONNECTION_GROUP = "Connection";
  public static final String KERBEROS_GROUP = "Kerberos";
  public static final String SSL_GROUP = "SSL";
  public static final String KEYSPACE_GROUP = "Keyspace";
  public static final String TABLE_GROUP = "Table";
  public static final String WRITE_GROUP = "Write";

  public static final String SSL_TRUSTSTORE_PATH_CONFIG = "cassandra.ssl.truststore.path";
  static final String SSL_TRUSTSTORE_PATH_DOC = "Path to the Java Truststore.";
  public static final String SSL_TRUSTSTORE_PASSWORD_CONFIG = "cassandra.ssl.truststore.password";
  static final String SSL_TRUSTSTORE_PASSWORD_DOC = "Password to open the Java Truststore with.";

  public static final String TTL_CONFIG = "cassandra.ttl";
  /**
   * A null default makes TTL optional. When it is unset, getString returns null and so does
   * getTtl.
   */
  public static final String TTL_DEFAULT = null;
  static final String TTL_DOC = "The retention period for the data in Cassandra. After this interval elapses, Cassandra will remove these records.";

  public static final String LOCAL_DATACENTER_CONFIG = "cassandra.local.datacenter";
  /**
   * Required with no default. The notNull and nonEmptyString validators attached in config() also
   * reject an explicit empty value.
   */
  public static final Object LOCAL_DATACENTER_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  static final String LOCAL_DATACENTER_DOC = "The local datacenter of the cassandra nodes defined in "
      + "cassandra.contact.points. To get the local datacenter  of a node using the cqlsh tool, "
      + "connect to your node and run the following cqlsh command: "
      + "`select data_center from system.local;` This configuration is required for the connector to start.";
  public static final String CONNECT_CASSANDRA_KEYTAB = "connect.cassandra.keytab";
  public static final String CONNECT_CASSANDRA_KEYTAB_DEFAULT = "";
  static final String CONNECT_CASSANDRA_KEYTAB_DOC = "The path to the keytab file for the Cassandra " +
      "connector principal. This keytab file should only be readable by the connector.";
  public static final String CONNECT_CASSANDRA_PRINCIPAL = "connect.cassandra.principal";
  public static final String CONNECT_CASSANDRA_PRINCIPAL_DEFAULT = "";
  static final String CONNECT_CASSANDRA_PRINCIPAL_DOC = "The principal to use when connecting to Cassandra with " +
      "Kerberos";
  public static final String CASSANDRA_KERBEROS_SASL_PROTOCOL = "cassandra.kerberos.sasl.protocol";
  public static final String CASSANDRA_KERBEROS_SASL_PROTOCOL_DEFAULT = "cassandra";
  static final String CASSANDRA_KERBEROS_SASL_PROTOCOL_DOC = "The protocol that will be used to create the SASL client "
      + "for kerberos. Ex: if sink is OSS Cassandra, use `cassandra`, if dse use `dse`";



  /**
   * Builds a new ConfigDef on each call, so callers can change the result without affecting other
   * instances. ConfigDef.define throws if a name is defined twice, so each key appears once. The
   * group and orderInGroup values only shape how tools display and sort the settings. They do not
   * affect parsing.
   */
  public static ConfigDef config() {
    // Each visibleIf recommender only marks a key as shown or hidden depending on another key's
    // value, for example the username only when security is PASSWORD. It does not make the key
    // required or skip its validation. Keys with no defaultValue call are left to
    // ConfigKeyBuilder's own default handling. The timeout default 30000 is an Integer, and
    // ConfigDef accepts it for a LONG key by widening it.
    ConfigDef result = new ConfigDef()
      .define(
          ConfigKeyBuilder.of(CONTACT_POINTS_CONFIG, ConfigDef.Type.LIST)
              .documentation(CONTACT_POINTS_DOC)
              .defaultValue(CONTACT_POINTS_DEFAULT)
              .importance(ConfigDef.Importance.HIGH)
              .displayName("Contact Point(s)")
              .group(CONNECTION_GROUP)
              .orderInGroup(0)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(PORT_CONFIG, ConfigDef.Type.INT)
              .documentation(PORT_DOC)
              .defaultValue(PORT_CONFIG_DEFAULT)
              .importance(ConfigDef.Importance.MEDIUM)
              .displayName("Port")
              .validator(ValidPort.of())
              .group(CONNECTION_GROUP)
              .orderInGroup(1)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(LOCAL_DATACENTER_CONFIG, ConfigDef.Type.STRING)
              .documentation(LOCAL_DATACENTER_DOC)
              .defaultValue(LOCAL_DATACENTER_DEFAULT)
              .importance(ConfigDef.Importance.HIGH)
              .displayName("Local Datacenter of Cassandra contact points")
              .validator(io.confluent.connect.utils.validators.Validators.allOf(
                  io.confluent.connect.utils.validators.Validators.notNull(),
                  io.confluent.connect.utils.validators.Validators.nonEmptyString()))
              .group(CONNECTION_GROUP)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(SECURITY_CONFIG, ConfigDef.Type.STRING)
              .documentation(SECURITY_DOC)
              .defaultValue("PASSWORD")
              .importance(ConfigDef.Importance.HIGH)
              .displayName("Security Enabled?")
              .group(CONNECTION_GROUP)
              .validator(ConfigDef.ValidString.in(SECURITY.keySet().toArray(new String[0])))
              .orderInGroup(2)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(USERNAME_CONFIG, ConfigDef.Type.STRING)
              .documentation(USERNAME_DOC)
              .defaultValue("cassandra")
              .importance(ConfigDef.Importance.HIGH)
              .displayName("Username")
              .group(CONNECTION_GROUP)
              .recommender(Recommenders.visibleIf(SECURITY_CONFIG, Security.PASSWORD.toString().toUpperCase()))
              .orderInGroup(3)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(PASSWORD_CONFIG, ConfigDef.Type.PASSWORD)
              .documentation(PASSWORD_DOC)
              .defaultValue("cassandra")
              .importance(ConfigDef.Importance.HIGH)
              .displayName("Password")
              .group(CONNECTION_GROUP)
              .recommender(Recommenders.visibleIf(SECURITY_CONFIG, Security.PASSWORD.toString().toUpperCase()))
              .orderInGroup(4)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(CONNECT_CASSANDRA_PRINCIPAL, ConfigDef.Type.STRING)
              .documentation(CONNECT_CASSANDRA_PRINCIPAL_DOC)
              .defaultValue(CONNECT_CASSANDRA_PRINCIPAL_DEFAULT)
              .importance(ConfigDef.Importance.HIGH)
              .displayName("Kerberos Principal")
              .group(KERBEROS_GROUP)
              .recommender(Recommenders.visibleIf(SECURITY_CONFIG, Security.KERBEROS.toString().toUpperCase()))
              .orderInGroup(0)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(CONNECT_CASSANDRA_KEYTAB, ConfigDef.Type.STRING)
              .documentation(CONNECT_CASSANDRA_KEYTAB_DOC)
              .defaultValue(CONNECT_CASSANDRA_KEYTAB_DEFAULT)
              .importance(ConfigDef.Importance.HIGH)
              .displayName("Kerberos keytab")
              .group(KERBEROS_GROUP)
              .recommender(Recommenders.visibleIf(SECURITY_CONFIG, Security.KERBEROS.toString().toUpperCase()))
              .orderInGroup(4)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(CASSANDRA_KERBEROS_SASL_PROTOCOL, ConfigDef.Type.STRING)
              .documentation(CASSANDRA_KERBEROS_SASL_PROTOCOL_DOC)
              .defaultValue(CASSANDRA_KERBEROS_SASL_PROTOCOL_DEFAULT)
              .importance(ConfigDef.Importance.LOW)
              .displayName("SSL Protocol to be used with Kerberos")
              .group(KERBEROS_GROUP)
              .orderInGroup(2)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(COMPRESSION_CONFIG, ConfigDef.Type.STRING)
              .documentation(COMPRESSION_DOC)
              .defaultValue("NONE")
              .importance(ConfigDef.Importance.LOW)
              .displayName("Compression")
              .validator(ConfigDef.ValidString.in(PROTOCOL_COMPRESSION.keySet().toArray(new String[0])))
              .group(CONNECTION_GROUP)
              .orderInGroup(5)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(SSL_ENABLED_CONFIG, ConfigDef.Type.BOOLEAN)
              .documentation(SSL_ENABLED_DOC)
              .defaultValue(false)
              .importance(ConfigDef.Importance.HIGH)
              .displayName("SSL Enabled")
              .group(CONNECTION_GROUP)
              .orderInGroup(6)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(SSL_TRUSTSTORE_PATH_CONFIG, ConfigDef.Type.STRING)
              .documentation(SSL_TRUSTSTORE_PATH_DOC)
              .defaultValue("")
              .importance(ConfigDef.Importance.MEDIUM)
              .displayName("SSL Truststore Path")
              .group(SSL_GROUP)
              .validator(Validators.blankOr(ValidFile.of()))
              .recommender(Recommenders.visibleIf(SSL_ENABLED_CONFIG, true))
              .orderInGroup(0)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(SSL_TRUSTSTORE_PASSWORD_CONFIG, ConfigDef.Type.PASSWORD)
              .documentation(SSL_TRUSTSTORE_PASSWORD_DOC)
              .defaultValue("password123")
              .importance(ConfigDef.Importance.MEDIUM)
              .displayName("SSL Truststore Password")
              .group(SSL_GROUP)
              .recommender(Recommenders.visibleIf(SSL_ENABLED_CONFIG, true))
              .orderInGroup(1)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(CONSISTENCY_LEVEL_CONFIG, ConfigDef.Type.STRING)
              .documentation(CONSISTENCY_LEVEL_DOC)
              .defaultValue(DefaultConsistencyLevel.LOCAL_QUORUM.toString())
              .importance(ConfigDef.Importance.HIGH)
              .displayName("Consistency Level")
              .group(WRITE_GROUP)
              .validator(ValidEnum.of(DefaultConsistencyLevel.class))
              .build()
      )
      .define(
          ConfigKeyBuilder.of(DELETES_ENABLE_CONFIG, ConfigDef.Type.BOOLEAN)
              .documentation(DELETES_ENABLE_DOC)
              .defaultValue(true)
              .importance(ConfigDef.Importance.HIGH)
              .displayName("Perform Deletes")
              .group(WRITE_GROUP)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(KEYSPACE_CONFIG, ConfigDef.Type.STRING)
              .documentation(KEYSPACE_DOC)
              .importance(ConfigDef.Importance.HIGH)
              .displayName("Cassandra Keyspace")
              .group(KEYSPACE_GROUP)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(KEYSPACE_CREATE_ENABLED_CONFIG, ConfigDef.Type.BOOLEAN)
              .documentation(KEYSPACE_CREATE_ENABLED_DOC)
              .importance(ConfigDef.Importance.HIGH)
              .defaultValue(true)
              .displayName("Create Keyspace")
              .group(KEYSPACE_GROUP)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(KEYSPACE_REPLICATION_FACTOR_CONFIG, ConfigDef.Type.INT)
              .documentation(KEYSPACE_REPLICATION_FACTOR_DOC)
              .importance(ConfigDef.Importance.HIGH)
              .defaultValue(3)
              .displayName("Keyspace replication factor")
              .validator(ConfigDef.Range.atLeast(1))
              .recommender(Recommenders.visibleIf(KEYSPACE_CREATE_ENABLED_CONFIG, true))
              .group(KEYSPACE_GROUP)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(TABLE_MANAGE_ENABLED_CONFIG, ConfigDef.Type.BOOLEAN)
              .documentation(SCHEMA_MANAGE_CREATE_DOC)
              .importance(ConfigDef.Importance.HIGH)
              .defaultValue(true)
              .displayName("Manage Table Schema(s)?")
              .group(TABLE_GROUP)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(TABLE_CREATE_COMPRESSION_ALGORITHM_CONFIG, ConfigDef.Type.STRING)
              .documentation(TABLE_CREATE_COMPRESSION_ALGORITHM_DOC)
              .importance(ConfigDef.Importance.MEDIUM)
              .defaultValue("NONE")
              .displayName("Table Compression")
              .validator(ConfigDef.ValidString.in(TABLE_COMPRESSION.keySet().toArray(new String[0])))
              .group(TABLE_GROUP)
              .recommender(Recommenders.visibleIf(TABLE_MANAGE_ENABLED_CONFIG, true))
              .build()
      )
      .define(
          ConfigKeyBuilder.of(TABLE_CREATE_CACHING_CONFIG, ConfigDef.Type.STRING)
              .documentation(TABLE_CREATE_CACHING_DOC)
              .importance(ConfigDef.Importance.MEDIUM)
              .defaultValue(TableCaching.NONE.toString())
              .displayName("Table Caching")
              .validator(ValidEnum.of(TableCaching.class))
              .group(TABLE_GROUP)
              .recommender(Recommenders.visibleIf(TABLE_MANAGE_ENABLED_CONFIG, true))
              .build()
      )
      .define(
          ConfigKeyBuilder.of(TABLE_CREATE_CACHING_N_ROWS_CONFIG, ConfigDef.Type.INT)
              .documentation(TABLE_CREATE_CACHING_N_ROWS_DOC)
              .importance(ConfigDef.Importance.LOW)
              .displayName("Rows per Partition to Cache")
              .defaultValue(TABLE_CREATE_CACHING_N_ROWS_DEFAULT)
              .group(TABLE_GROUP)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(OFFSET_STORAGE_TABLE_CONF, ConfigDef.Type.STRING)
              .documentation(OFFSET_STORAGE_TABLE_DOC)
              .importance(ConfigDef.Importance.LOW)
              .defaultValue("kafka_connect_offsets")
              .displayName("Offset storage table.")
              .group(TABLE_GROUP)
              .build()
      )
      .define(
          ConfigKeyBuilder.of(EXECUTE_STATEMENT_TIMEOUT_MS_CONF, ConfigDef.Type.LONG)
              .documentation(EXECUTE_STATEMENT_TIMEOUT_MS_DOC)
              .importance(ConfigDef.Importance.LOW)
              .defaultValue(30000)
              .validator(ConfigDef.Range.atLeast(0))
              .displayName("Execute statement timeout.")
              .group(WRITE_GROUP)
              .build()
      ).define(
          ConfigKeyBuilder.of(TTL_CONFIG, ConfigDef.Type.STRING)
              .documentation(TTL_DOC)
              .importance(ConfigDef.Importance.MEDIUM)
              .defaultValue(TTL_DEFAULT)
              .displayName("Time to live")
              .group(WRITE_GROUP)
              .build()
      ).define(
          ConfigKeyBuilder.of(ENABLE_OFFSET_STORAGE_TABLE, ConfigDef.Type.BOOLEAN)
              .documentation(ENABLE_OFFSET_STORAGE_TABLE_DOC)
              .importance(ConfigDef.Importance.MEDIUM)
              .defaultValue(ENABLE_OFFSET_STORAGE_TABLE_DEFAULT)
              .displayName("Enable offset stored in cassandra")
              .group(WRITE_GROUP)
              .build()
      );

    // The complete definition goes through LicenseConfigUtil.addToConfigDef, and whatever that
    // returns is what the constructor parses against.
    return LicenseConfigUtil.addToConfigDef(result);
  }

  /**
   * Returns the raw TTL string, or null when unset. No number parsing happens here, so any text is
   * passed through as given.
   */
  public String getTtl() {
    return this.getString(TTL_CONFIG);
  }

  /**
   * Defaults to true. Reading through AbstractConfig each time gives the same value, because
   * parsed values do not change after construction.
   */
  public boolean isOffsetEnabledInCassandra() {
    return this.getBoolean(ENABLE_OFFSET_STORAGE_TABLE);
  }

  /**
   * The superclass constructor must run first: it builds the definition, parses and validates
   * originals, and throws ConfigException on bad input. Every getX call below depends on that
   * parsed state. The field assignments have no order between them, because each reads only the
   * parsed values.
   */
  public CassandraSinkConnectorConfig(Map<?, ?> originals) {
    super(config(), originals);
    // getList returns the trimmed, comma-split entries. Copying them into an array gives the field
    // a fixed length.
    List<String> contactPoints = this.getList(CONTACT_POINTS_CONFIG);
    this.contactPoints = contactPoints.toArray(new String[contactPoints.size()]);
    // Consistency level, security and the table options go through ConfigUtils.getEnum, which
    // matches the stored string to a constant name. Their validators have already limited the
    // string to those names.
    this.consistencyLevel = ConfigUtils.getEnum(
        DefaultConsistencyLevel.class,
        this,
        CONSISTENCY_LEVEL_CONFIG
    );
    this.username = this.getString(USERNAME_CONFIG);
    // getPassword returns Kafka's Password wrapper, whose toString hides the text. value() gives
    // the actual string.
    this.password = this.getPassword(PASSWORD_CONFIG).value();
    this.securityEnabled = ConfigUtils.getEnum(Security.class, this, SECURITY_CONFIG);
    this.sslEnabled = this.getBoolean(SSL_ENABLED_CONFIG);
    this.deletesEnabled = this.getBoolean(DELETES_ENABLE_CONFIG);
    this.localDataCenter = this.getString(LOCAL_DATACENTER_CONFIG);
    String keyspace = this.getString(KEYSPACE_CONFIG);

    // Guava's isNullOrEmpty covers both the missing and the empty case, for example "" becomes
    // null and "ks" stays "ks".
    if (Strings.isNullOrEmpty(keyspace)) {
      this.keyspace = null;
    } else {
      this.keyspace = keyspace;
    }
    // Defaults to an empty string. Blank values pass Validators.blankOr, while non-blank ones must
    // name a file that ValidFile accepts.
    this.trustStorePath = this.getString(SSL_TRUSTSTORE_PATH_CONFIG);
    this.trustStorePassword = this.getPassword(SSL_TRUSTSTORE_PASSWORD_CONFIG).value();
    String compression = this.getString(COMPRESSION_CONFIG);

    // Only the three map keys pass validation, so this lookup always finds an entry for a parsed
    // value.
    this.compression = PROTOCOL_COMPRESSION.get(compression);

    this.keyspaceCreateEnabled = this.getBoolean(KEYSPACE_CREATE_ENABLED_CONFIG);
    // The validator requires at least 1 and the default is 3. The value is read even when keyspace
    // creation is off.
    this.keyspaceReplicationFactor = this.getInt(KEYSPACE_REPLICATION_FACTOR_CONFIG);
    this.tableManageEnabled = this.getBoolean(TABLE_MANAGE_ENABLED_CONFIG);
    this.tableCompressionAlgorithm = ConfigUtils.getEnum(
        TableCompression.class,
        this,
        TABLE_CREATE_COMPRESSION_ALGORITHM_CONFIG
    );
    this.tableCaching = ConfigUtils.getEnum(TableCaching.class, this, TABLE_CREATE_CACHING_CONFIG);
    // Taken without reference to tableCaching, so callers decide whether the N_ROWS count applies.
    this.tableCachingNumRows = this.getInt(TABLE_CREATE_CACHING_N_ROWS_CONFIG);
    this.offsetStorageTable = this.getString(OFFSET_STORAGE_TABLE_CONF);
    // getLong is needed because the key is typed LONG, and the Integer default has already been
    // widened during parsing.
    this.statementTimeoutMs = this.getLong(EXECUTE_STATEMENT_TIMEOUT_MS_CONF);
    this.connectCassandraKeytab = this.getString(CONNECT_CASSANDRA_KEYTAB);
    this.connectCassandraPrincipal = this.getString(CONNECT_CASSANDRA_PRINCIPAL);
    // Defaults to "cassandra" when unset and is read whether or not Kerberos is selected.
    this.cassandraKerberosSaslProtocol = this.getString(CASSANDRA_KERBEROS_SASL_PROTOCOL);
  }
}
