/*
 * Full sink connector configuration. It adds the API version, sink operation, event-type override,
 * custom id field, ignored fields and completion timeout on top of the object, proxy and retry
 * settings, plus error-handling, reporter and license settings. The constructor hands config() to
 * the parent for parsing, then copies each value into a field and builds a ReporterConfig from the
 * keys prefixed "reporter.". Operation names are validated against the lowercase SinkOperation
 * forms and resolved without regard to case. main prints the whole definition as RST.
 */
package io.confluent.connect.salesforce;

import io.confluent.connect.reporter.ReporterConfig;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

public class SalesforceBulkApiSinkConnectorConfig extends SalesforceBulkApiConnectorConfig {
  public static final String SALESFORCE_VERSION_CONF = "salesforce.version";
  static final String SALESFORCE_VERSION_DOC = "Salesforce Version";
  /**
   * SalesforceApiVersionUtil also falls back to this same value when the server lists no versions.
   */
  static final Object SALESFORCE_VERSION_DEFAULT = SalesforceApiVersionUtil.DEFAULT_VERSION;
  static final String SALESFORCE_VERSION_DISPLAY_NAME = "Salesforce Version";


  public static final String SALESFORCE_OPERATION_CONF = "salesforce.sink.object.operation";
  static final String SALESFORCE_OPERATION_DOC =
      "The Salesforce sink operation to perform on the SObject."
          + " One of: insert, update, upsert, delete. Default is insert. This feature works if "
          + "``override.event.type`` is true.";
  /**
   * Lowercase, matching the SinkOperation.toString() form that the oneOf validator compares
   * against.
   */
  static final Object SALESFORCE_OPERATION_DEFAULT = "insert";
  static final String SALESFORCE_OPERATION_DISPLAY_NAME = "Salesforce sink operation";

  public static final String OVERRIDE_EVENT_TYPE_CONF = "override.event.type";
  static final String OVERRIDE_EVENT_TYPE_DOC =
      "A flag to indicate that the Kafka SObject source record EventType(create, update, delete) "
          + "is overriden to use the operation specified in the salesforce.sink.object.operation"
          + " configuration setting";
  static final Object OVERRIDE_EVENT_TYPE_DEFAULT = false;
  static final String OVERRIDE_EVENT_TYPE_DISPLAY_NAME = "Override Event Type";

  public static final String SALESFORCE_CUSTOM_ID_FIELD_NAME_CONF =
      "salesforce.custom.id.field.name";
  public static final String SALESFORCE_USE_CUSTOM_ID_FIELD_CONF =
      "salesforce.use.custom.id.field";
  public static final String SALESFORCE_CUSTOM_ID_FIELD_NAME_DOC =
      "Name of a custom external id field in SObject to structure Rest Api calls for insert, upsert"
          + " operations.  When ``" + SALESFORCE_USE_CUSTOM_ID_FIELD_CONF + "=true``";
  public static final String SALESFORCE_USE_CUSTOM_ID_FIELD_DOC =
      "Flag to indicate whether to use the ``" + SALESFORCE_CUSTOM_ID_FIELD_NAME_CONF + "`` for"
          + " insert/upsert sink connector operations.";
  /**
   * A null default makes the setting optional, and getString returns null when it is unset.
   */
  public static final String SALESFORCE_CUSTOM_ID_FIELD_NAME_DEFAULT = null;
  public static final Boolean SALESFORCE_USE_CUSTOM_ID_FIELD_DEFAULT = false;
  public static final String SALESFORCE_CUSTOM_ID_FIELD_NAME_DISPLAY = "Custom ID Field Name";
  public static final String SALESFORCE_USE_CUSTOM_ID_FIELD_DISPLAY = "Use Custom ID Field";

  public static final String SALESFORCE_IGNORE_FIELDS_CONF = "salesforce.ignore.fields";
  public static final String SALESFORCE_IGNORE_FIELDS_DOC =
      "Comma separate list of fields from the source Kafka record to ignore when pushing a record "
          + "into Salesforce.";
  public static final String SALESFORCE_IGNORE_FIELDS_DISPLAY = "Salesforce ignore fields";

  public static final String SALESFORCE_IGNORE_REF_FIELDS_CONF =
      "salesforce.ignore.reference.fields";
  public static final String SALESFORCE_IGNORE_REF_FIELDS_DOC =
      "Flag to prevent reference type fields from being updated or inserted in Salesforce "
          + "SObjects.";
  public static final String SALESFORCE_IGNORE_REF_FIELDS_DISPLAY = "Salesforce ignore reference "
      + "fields";

  public static final String MAX_TIMEOUT_MS_CONF = "max.timeout.ms";
  /**
   * 200 seconds, so the default is 200000 ms.
   */
  public static final Long MAX_TIMEOUT_MS_DEFAULT = TimeUnit.SECONDS.toMillis(200L);
  public static final String MAX_TIMEOUT_MS_DOC =
      "The maximum timeout in milliseconds that the connector will continue waiting for the "
          + "completion of all batch operations.";
  public static final String MAX_TIMEOUT_MS_DISPLAY = "Max timeout milliseconds";

  /**
   * Each constant's toString is its lowercase name, e.g. UPSERT gives "upsert".
   */
  public enum SinkOperation {INSERT, UPDATE, DELETE, UPSERT;

    /**
     * Linear scan over the constants. It returns null for unknown input, and also for null input
     * because equalsIgnoreCase(null) is false. Example: "Update" matches UPDATE.
     */
    public static SinkOperation valueOfIgnoreCase(String value) {

      for (SinkOperation literal : SinkOperation.values()) {
        if (literal.toString().equalsIgnoreCase(value)) {
          return literal;
        }
      }
      return null;
    }

    @Override
    public String toString() {
      // The lowercase form does not depend on the JVM default locale. asStringList, the oneOf
      // validator and valueOfIgnoreCase all compare against this form.
      return super.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Gives [insert, update, delete, upsert] in declaration order. These are the values the
     * operation setting accepts.
     */
    public static List<String> asStringList() {
      List<String> list = new ArrayList<>();
      for (SinkOperation literal : SinkOperation.values()) {
        list.add(literal.toString());
      }
      return list;
    }
  }

  /**
   * Both values are read at construction regardless of each other. The name stays null when unset.
   */
  public final String salesforceCustomIdFieldName;
  public final Boolean salesforceUseCustomIdField;

  private final ReporterConfig reporterConfig;

  public final SinkOperation salesforceSinkOperation;

  /**
   * A fixed key, not read from any setting.
   */
  public final String eventTypeKey;

  public final Boolean overrideEventType;

  /**
   * Filled once in the constructor. Repeated entries in the configured list collapse into one.
   */
  public Set<String> ignoreList = new HashSet<>();
  public boolean ignoreReferenceFields;

  public SalesforceBulkApiSinkConnectorConfig(Map<?, ?> originals) {
    super(config(), originals);

    // The reporter gets the original keys under "reporter." with that prefix stripped. The
    // connector name comes from the raw originals map and must be a String, or the cast fails.
    reporterConfig = new ReporterConfig(
        (String) originals.get("name"),
        null,
        null,
        originalsWithPrefix("reporter.")
    );

    this.eventTypeKey = "_EventType";
    this.overrideEventType = getBoolean(OVERRIDE_EVENT_TYPE_CONF);
    // Resolves without regard to case. A string that matches no constant would leave this field
    // null.
    this.salesforceSinkOperation = SinkOperation.valueOfIgnoreCase(
        getString(SALESFORCE_OPERATION_CONF));
    this.salesforceCustomIdFieldName = getString(SALESFORCE_CUSTOM_ID_FIELD_NAME_CONF);
    this.salesforceUseCustomIdField = getBoolean(SALESFORCE_USE_CUSTOM_ID_FIELD_CONF);
    // The default "" parses to an empty list, so the set stays empty unless fields are listed.
    this.ignoreList.addAll(getList(SALESFORCE_IGNORE_FIELDS_CONF));
    this.ignoreReferenceFields = getBoolean(SALESFORCE_IGNORE_REF_FIELDS_CONF);
  }

  /**
   * Definitions are added in this order: parent keys, this class's keys, error handling, reporter
   * keys under "reporter.", then license keys. The ConfigDef returned by addToConfigDef replaces
   * result.
   */
  public static ConfigDef config() {
    ConfigDef result = SalesforceBulkApiConnectorConfig.config();
    addSalesforceConfigs(result);
    defineErrorHandlingConfigs(result);
    ReporterConfig.config()
        .prefixKeyNames("reporter.")
        .addKeysTo(result, null);
    result = LicenseConfigUtil.addToConfigDef(result);
    return result;
  }

  public boolean operationInsert() {
    return this.salesforceSinkOperation == SinkOperation.INSERT;
  }

  public boolean operationUpdate() {
    return this.salesforceSinkOperation == SinkOperation.UPDATE;
  }

  public boolean operationDelete() {
    return this.salesforceSinkOperation == SinkOperation.DELETE;
  }

  /**
   * Unlike the identity checks above, this calls equals on the field, so it requires
   * salesforceSinkOperation to be non-null.
   */
  public boolean operationUpsert() {
    return this.salesforceSinkOperation.equals(SinkOperation.UPSERT);
  }

  /**
   * Returns the configured string as is, with no lookup against the server. It is "52.0" when
   * unset.
   */
  public String apiVersion() {
    return getString(SALESFORCE_VERSION_CONF);
  }

  /**
   * orderInGroup keeps counting across groups. The version gets 1 in the instance group, and the
   * object-group keys get 2 through 7, following salesforce.object, which the parent defines at 1.
   */
  private static void addSalesforceConfigs(ConfigDef result) {
    final String groupSalesforceInstance = "Salesforce Instance";
    int orderInGroup = 0;

    result
        .define(
            SALESFORCE_VERSION_CONF, Type.STRING, SALESFORCE_VERSION_DEFAULT, Importance.HIGH,
            SALESFORCE_VERSION_DOC, groupSalesforceInstance, ++orderInGroup, Width.MEDIUM,
            SALESFORCE_VERSION_DISPLAY_NAME
        )
        .define(
            SALESFORCE_OPERATION_CONF, Type.STRING, SALESFORCE_OPERATION_DEFAULT,
            Validators.oneOf(SinkOperation.asStringList()),
            Importance.LOW,
            SALESFORCE_OPERATION_DOC, GROUP_SALESFORCE_OBJECT,
            ++orderInGroup, Width.LONG,
            SALESFORCE_OPERATION_DISPLAY_NAME, Recommenders.enumValues(SinkOperation.class)
        )
        .define(
            OVERRIDE_EVENT_TYPE_CONF, Type.BOOLEAN, OVERRIDE_EVENT_TYPE_DEFAULT,
            Importance.LOW,
            OVERRIDE_EVENT_TYPE_DOC, GROUP_SALESFORCE_OBJECT,
            ++orderInGroup, Width.LONG,
            OVERRIDE_EVENT_TYPE_DISPLAY_NAME
        )
        .define(
            SALESFORCE_CUSTOM_ID_FIELD_NAME_CONF, Type.STRING, SALESFORCE_CUSTOM_ID_FIELD_NAME_DEFAULT,
            Importance.LOW,
            SALESFORCE_CUSTOM_ID_FIELD_NAME_DOC, GROUP_SALESFORCE_OBJECT,
            ++orderInGroup, Width.LONG,
            SALESFORCE_CUSTOM_ID_FIELD_NAME_DISPLAY
        )
        .define(
            SALESFORCE_USE_CUSTOM_ID_FIELD_CONF, Type.BOOLEAN, SALESFORCE_USE_CUSTOM_ID_FIELD_DEFAULT,
            Importance.LOW,
            SALESFORCE_USE_CUSTOM_ID_FIELD_DOC, GROUP_SALESFORCE_OBJECT,
            ++orderInGroup, Width.LONG,
            SALESFORCE_USE_CUSTOM_ID_FIELD_DISPLAY
        )
        .define(
            SALESFORCE_IGNORE_FIELDS_CONF, Type.LIST, "",
            Importance.LOW,
            SALESFORCE_IGNORE_FIELDS_DOC, GROUP_SALESFORCE_OBJECT,
            ++orderInGroup, Width.LONG,
            SALESFORCE_IGNORE_FIELDS_DISPLAY
        ).define(
            SALESFORCE_IGNORE_REF_FIELDS_CONF, Type.BOOLEAN, false,
            Importance.LOW,
            SALESFORCE_IGNORE_REF_FIELDS_DOC, GROUP_SALESFORCE_OBJECT,
            ++orderInGroup, Width.LONG,
            SALESFORCE_IGNORE_REF_FIELDS_DISPLAY
        );
    final String groupTimeout = "Timeout";
    // Reset so that the timeout key is placed first in its own group.
    orderInGroup = 0;
    // atLeast(0) accepts zero, and negative values are rejected when the config is parsed.
    result.define(
        MAX_TIMEOUT_MS_CONF,
        Type.LONG,
        MAX_TIMEOUT_MS_DEFAULT,
        Validators.atLeast(0),
        Importance.LOW,
        MAX_TIMEOUT_MS_DOC,
        groupTimeout,
        ++orderInGroup,
        Width.MEDIUM,
        MAX_TIMEOUT_MS_DISPLAY
    );
  }

  public ReporterConfig reporterConfig() {
    return reporterConfig;
  }

  /**
   * Read from the parsed values on each call. It defaults to 200000.
   */
  public Long maxCompletionTimeoutMs() {
    return getLong(MAX_TIMEOUT_MS_CONF);
  }

  /**
   * Prints the config documentation as RST.
   *
   * @param args args
   */
  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }

}
