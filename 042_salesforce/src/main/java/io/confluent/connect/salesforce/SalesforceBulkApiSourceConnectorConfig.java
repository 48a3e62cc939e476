/*
 * Defines and reads the settings of the Salesforce Bulk API source connector. config() starts from
 * the shared Salesforce definition and adds five settings: the topic, the poll interval, the
 * PK-chunking switch, the batch size and the since date, each with its range or validator. It then
 * passes the result to the licensing helper. The constructor parses a settings map against that
 * definition, and the typed getters read the parsed values back. The since date is checked by a
 * nested validator that parses it strictly as yyyy-MM-dd.
 */
package io.confluent.connect.salesforce;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.validators.Validators;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

public class SalesforceBulkApiSourceConnectorConfig extends SalesforceBulkApiConnectorConfig {

	/**
	 * This one pattern gives both the default since date and the format the validator checks.
	 */
	private static final String SINCE_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * <code>poll.interval.ms</code>
	 */
	public static final String POLL_INTERVAL_CONF = "poll.interval.ms";
	static final String POLL_INTERVAL_DOC = "How often to query Salesforce for new records";
	static final Long POLL_INTERVAL_DEFAULT = 10000L;
	static final String POLL_INTERVAL_DISPLAY_NAME = "Poll Interval";

	/**
	 * <code>batch.enable</code>
	 */
	public static final String ENABLE_BATCH_CONF = "batch.enable";
	static final String ENABLE_BATCH_DOC = "Enable batching by applying PK-chunking.";
	static final Boolean ENABLE_BATCH_DEFAULT = true;
	static final String ENABLE_BATCH_DISPLAY_NAME = "Enable Batching";

	/**
	 * <code>batch.max.rows</code>
	 */
	public static final String BATCH_CONF = "batch.max.rows";
	static final String BATCH_DOC = "Maximum number of Salesforce table rows/records within each batch returned by Bulk API. The default value is set to 100,000 as per `Salesforce documentation <https://developer.salesforce.com/docs/atlas.en-us.api_asynch.meta/api_asynch/async_api_headers_enable_pk_chunking.htm>`_";
	static final Integer BATCH_DEFAULT = 100000;
	static final String BATCH_SIZE_DISPLAY_NAME = "Batch Size";

	/**
	 * <code>salesforce.since</code>
	 */
	public static final String SINCE_CONF = "salesforce.since";
	static final String SINCE_DOC = "CreatedDate after which the records should be pulled. The format should be yyyy-MM-dd";
	/**
	 * This is computed once, when the class is loaded. The default is therefore the load day's
	 * date in the JVM's default time zone, not the day a connector starts.
	 */
	static final String SINCE_DEFAULT = new SimpleDateFormat(SINCE_DATE_FORMAT).format(new Date());
	static final String SINCE_DISPLAY_NAME = "Salesforce Since";

	/**
	 * <code>kafka.topic</code>
	 */
	public static final String KAFKA_TOPIC_CONFIG = "kafka.topic";
	static final String KAFKA_TOPIC_DOC = "The Apache Kafka topic to publish data to. "
			+ "Only a single topic must be specified. Records from Salesforce will be published to this topic.";
	static final Object KAFKA_TOPIC_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
	static final String KAFKA_TOPIC_DISPLAY = "Kafka Topic Name";

	/**
	 * The settings are validated against config(), so a missing topic or an out-of-range value
	 * fails here with a ConfigException.
	 */
	public SalesforceBulkApiSourceConnectorConfig(Map<?, ?> originals) {
		super(config(), originals);
	}

	/**
	 * orderInGroup is shared across both groups. The topic gets position 1 in Kafka, and the four
	 * connection settings get 2 to 5 after whatever the parent definition placed there.
	 */
	public static ConfigDef config() {
		String groupConnection = "Connection";
		String groupKafka = "Kafka";
		int orderInGroup = 0;

		ConfigDef configDef = SalesforceBulkApiConnectorConfig.config();

		configDef = configDef.define(KAFKA_TOPIC_CONFIG, ConfigDef.Type.STRING, KAFKA_TOPIC_DEFAULT,
				Validators.topicValidator(), ConfigDef.Importance.HIGH, KAFKA_TOPIC_DOC, groupKafka, ++orderInGroup,
				ConfigDef.Width.LONG, KAFKA_TOPIC_DISPLAY);

		// The value is stored as a long but is bounded from 8700 up to Integer.MAX_VALUE
		// milliseconds.
		configDef = configDef.define(POLL_INTERVAL_CONF, ConfigDef.Type.LONG, POLL_INTERVAL_DEFAULT,
				ConfigDef.Range.between(8700, Integer.MAX_VALUE), ConfigDef.Importance.HIGH, POLL_INTERVAL_DOC,
				groupConnection, ++orderInGroup, ConfigDef.Width.LONG, POLL_INTERVAL_DISPLAY_NAME);

		configDef = configDef.define(ENABLE_BATCH_CONF, ConfigDef.Type.BOOLEAN, ENABLE_BATCH_DEFAULT,
				ConfigDef.Importance.MEDIUM, ENABLE_BATCH_DOC, groupConnection, ++orderInGroup, ConfigDef.Width.MEDIUM,
				ENABLE_BATCH_DISPLAY_NAME);

		// Accepted sizes run from 1 to 250000 rows per chunk. The same value also caps how many
		// records the task gathers from sub-batches in one poll.
		configDef = configDef.define(BATCH_CONF, ConfigDef.Type.INT, BATCH_DEFAULT, ConfigDef.Range.between(1, 250000),
				ConfigDef.Importance.MEDIUM, BATCH_DOC, groupConnection, ++orderInGroup, ConfigDef.Width.LONG,
				BATCH_SIZE_DISPLAY_NAME);
		// Because SINCE_DEFAULT is itself formatted with SINCE_DATE_FORMAT, the default always
		// passes this validator.
		configDef = configDef.define(SINCE_CONF, ConfigDef.Type.STRING, SINCE_DEFAULT, new DateValidator(SINCE_DATE_FORMAT),
				ConfigDef.Importance.HIGH, SINCE_DOC, groupConnection, ++orderInGroup, ConfigDef.Width.LONG,
				SINCE_DISPLAY_NAME);
		return LicenseConfigUtil.addToConfigDef(configDef);
	}

	/**
	 * A validator that rejects any string SimpleDateFormat cannot parse with the given pattern.
	 */
	private static class DateValidator implements ConfigDef.Validator {

		private String dateFormat;

		public DateValidator(String dateFormat) {
			this.dateFormat = dateFormat;
		}

		@Override
		public void ensureValid(String name, Object value) {
			String date = (String) value;

			DateFormat sdf = new SimpleDateFormat(dateFormat);
			// Strict parsing rejects out-of-range parts such as month 13 or day 30 of February,
			// which lenient parsing would roll into a later date.
			sdf.setLenient(false);
			try {
				sdf.parse(date);
			} catch (ParseException e) {
				// The message names yyyy-MM-dd literally, whatever pattern the validator was built
				// with.
				throw new ConfigException("Salesforce Since should be in yyyy-MM-dd format");
			}
		}

		@Override
		public String toString() {
			return "Valid ``Salesforce Since`` should be in ``yyyy-MM-dd`` format";
		}

	}

	/**
	 * Returns the Kafka topic to publish Salesforce records to.
	 */
	public String kafkaTopic() {
		return getString(KAFKA_TOPIC_CONFIG);
	}

	/**
	 * Returns the boolean flag to enable batching.
	 */
	public Boolean enableBatching() {
		return getBoolean(ENABLE_BATCH_CONF);
	}

	/**
	 * Returns the batch size.
	 */
	public Integer batchSize() {
		return getInt(BATCH_CONF);
	}

	/**
	 * Returns the poll interval.
	 */
	public Long pollInterval() {
		return getLong(POLL_INTERVAL_CONF);
	}

	/**
	 * Returns the CreatedDate after which records are pulled.
	 */
	public String sinceDate() {
		return getString(SINCE_CONF);
	}

	/**
	 * Prints the full definition, including the added and licensing settings, as reStructuredText.
	 */
	public static void main(String[] args) {
		System.out.println(config().toEnrichedRst());
	}

}
