/*
 * Generates reStructuredText pages for the ActiveMQ source connector using the RstDocument builder
 * and the generate helper inherited from DocumentationTestBase. Each test method builds one page.
 * The index page holds the intro sections plus a table of contents, source_connector_config is
 * rendered from the connector's ConfigDef plus the licensing settings, and examples holds
 * standalone and distributed configurations. The pages cross-link through the shared anchor
 * constants, so a label and every link to it change together. JUnit skips the class while @Ignore
 * is present, so a normal test run does not rewrite the pages.
 */
package io.confluent.connect.activemq;

import io.confluent.connect.jms.core.source.RecordConverter;
import io.confluent.connect.utils.docs.DocumentationTestBase;
import io.confluent.connect.utils.docs.RstDocument;
import io.confluent.connect.utils.docs.SchemaLinks;

import java.io.IOException;

import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class DocumentationTest extends DocumentationTestBase {

  /**
   * Document names for the index's table of contents. The config and examples names match the
   * files that generate writes below, without the .rst suffix. The changelog is not generated in
   * this class.
   */
  private static final String INDEX_DOC = "index";
  private static final String SOURCE_CONNECTOR_CONFIG_DOC = "source_connector_config";
  private static final String CHANGELOG_DOC = "changelog";
  private static final String SOURCE_CONNECTOR_EXAMPLES_DOC = "examples";

  /**
   * These are section labels that these pages place with rst.anchor. The exception is
   * ANCHOR_LICENSE_CONFIGS, which goes to addConnectorLicensingContent. Renaming one changes the
   * label that every link to that section must use.
   */
  private static final String ANCHOR_INTRO = "activemq-source-connector";
  private static final String ANCHOR_CONNECTION = "activemq-source-connection";
  private static final String ANCHOR_SCHEMAS = "activemq-source-connector-schemas";
  private static final String ANCHOR_PERMISSIVE_SCHEMAS = "activemq-source-connector-permissive-schemas";
  private static final String ANCHOR_MESSAGE_TYPES = "activemq-source-connector-messagetypes";
  private static final String ANCHOR_TOPICS = "activemq-source-connector-topics";
  private static final String ANCHOR_CONFIGS = "activemq-source-connector-config";
  private static final String ANCHOR_CLIENT_LIBS = "activeq-source-connector-client-libs";
  private static final String ANCHOR_LICENCE_KEY = "activeq-source-connector-license-key";
  private static final String ANCHOR_LICENSE_CONFIGS = "activemq-source-connector-license-config";
  private static final String ANCHOR_QUICKSTART = "activemq-source-connector-examples";

  /**
   * The first four are linked to but never placed by any method in this class. The four schema
   * anchors are registered with SchemaLinks against the RecordConverter schemas in
   * updateConnectorDocumentation.
   */
  private static final String ANCHOR_JMS_CONNECTOR = "jms-source-connector";
  private static final String ANCHOR_CONNECT_STANDALONE_MODE = "standalone-workers";
  private static final String ANCHOR_CONNECT_DISTRIBUTED_WORKERS = "distributed-workers";
  private static final String ANCHOR_CONNECT_QUICKSTART = "connect_quickstart";
  private static final String ANCHOR_KEY_SCHEMA = "activemq-source-connector-schema-key";
  private static final String ANCHOR_VALUE_SCHEMA = "activemq-source-connector-schema-value";
  private static final String ANCHOR_DESTINATION_SCHEMA = "activemq-source-connector-schema-destination";
  private static final String ANCHOR_PROPERTY_SCHEMA = "activemq-source-connector-schema-propertyvalue";
  /**
   * External page used twice, as the target of the ActiveMQ documentation link in both notes on
   * the examples page.
   */
  private static final String ACTIVE_MQ_CONNECTION_DOC_URL =
      "http://activemq.apache.org/connection-configuration-uri.html";

  @Test
  public void updateDocumentationIndex() throws IOException {
    RstDocument rst = new RstDocument();
    updateConnectorDocumentation(rst);
    rst.line("Contents:");
    rst.newLine();
    rst.tableOfContents()
       .maxDepth(1)
       .entry(SOURCE_CONNECTOR_CONFIG_DOC)
       .entry(SOURCE_CONNECTOR_EXAMPLES_DOC)
       .entry(CHANGELOG_DOC);
    // generate comes from DocumentationTestBase, which decides where the file is written.
    this.generate("index.rst", rst);
  }

  @Test
  public void updateConnectorConfigurationDocumentation() throws IOException {
    RstDocument rst = new RstDocument();
    rst.anchor(ANCHOR_CONFIGS);
    rst.heading1("ActiveMQ Configurations Options");
    rst.newLine();

    rst.line("The ActiveMQ Source Connector can be configured using a variety of configuration properties.");
    rst.newLine();

    rst.append(ActiveMQSourceConnector.newConfigDef());

    // Licensing options use the same prefix as the bootstrap servers key in the example configs.
    // ANCHOR_LICENSE_CONFIGS is passed in because it is the label the license links on the other
    // pages point to.
    addConnectorLicensingContent(rst, ANCHOR_LICENSE_CONFIGS, "confluent.topic.");

    this.generate("source_connector_config.rst", rst);
  }

  @Test
  public void updateConnectorExampleConfigurationsDocumentation() throws IOException {
    RstDocument rst = new RstDocument();
    rst.anchor(ANCHOR_QUICKSTART);
    rst.heading1("ActiveMQ Example Configurations");
    rst.newLine();
    rst.line("These following sections requires running Zookeeper, Kafka, and Connect.");
    rst.append("For more information, see the ");
    rst.linkToAnchor("Kafka Connect quick start guide", ANCHOR_CONNECT_QUICKSTART);
    rst.line(".");
    rst.newLine();

    // A raw reStructuredText contents directive; :local: limits it to the sections of this page.
    rst.line(".. contents::");
    rst.line("   :local:");
    rst.newLine();

    rst.heading2("Standalone");
    rst.append("The first configuration is used typically along with :");
    rst.linkToAnchor("standalone mode", ANCHOR_CONNECT_STANDALONE_MODE);
    rst.line(".");
    // The example names the connector class through getName, so renaming ActiveMQSourceConnector
    // updates the example automatically. The other values are fixed literals that must stay valid
    // option names.
    rst.codeBlock("bash")
       .line("name=connector1")
       .line("tasks.max=1")
       .line("connector.class=" + ActiveMQSourceConnector.class.getName())
       .line("# The following values must be configured.")
       .line("kafka.topic=MyKafkaTopicName")
       .line("activemq.url=tcp://localhost:61616")
       .line("jms.destination.name=testing")
       .line("# The following define the information used to validate the license stored in Kafka")
       .line("# or leave blank for a 30 day trial")
       .line("confluent.license=")
       .line("confluent.topic.bootstrap.servers=localhost:9092")
       .end();

    // The same three license paragraphs follow both examples. Only the replication-factor line
    // differs, giving the property form here and the JSON form after the distributed example.
    rst.newLine();
    rst.line("Change the ``confluent.topic.*`` properties as required to suit your environment.");
    rst.line("If running on a single-node Kafka cluster you will need to include ``confluent.topic.replication.factor=1``.");
    rst.line("Leave the ``confluent.license`` property blank for a 30 day trial.");
    rst.append("See the ").linkToAnchor("configuration options", ANCHOR_LICENSE_CONFIGS).line(" for more details.");

    // Add a usage note
    rst.newLine();
    rst.newLine();
    // The calls chained after note() build one note block that end() closes, the same way
    // codeBlock works.
    rst.note()
       .line("Be sure to check the ")
       .linkToAnchor("connector configuration properties", ANCHOR_CONFIGS)
       .line("for other options when connecting to ActiveMQ, and the")
       .link("ActiveMQ documentation", ACTIVE_MQ_CONNECTION_DOC_URL)
       .line("for details about the ActiveMQ URL parameters.")
       .end();

    rst.heading2("Distributed");
    rst.append("This configuration is used typically along with ");
    rst.linkToAnchor("distributed mode", ANCHOR_CONNECT_DISTRIBUTED_WORKERS);
    rst.line(".");
    rst.line("Write the following JSON to connector.json, configure all of the required values, and use the command below to post the configuration to one the distributed connect worker(s).");
    // The JSON is written line by line as plain strings, so quoting and commas must be kept valid
    // by hand; only the class name is computed.
    rst.codeBlock("bash")
       .line("{")
       .line("  \"name\": \"connector1\",")
       .line("  \"config\": {")
       .line("    \"connector.class\": \"" + ActiveMQSourceConnector.class.getName() + "\",")
       .line("    \"kafka.topic\":\"MyKafkaTopicName\",")
       .line("    \"activemq.url\":\"tcp://localhost:61616\",")
       .line("    \"jms.destination.name\":\"testing\",")
       .line("    \"confluent.license\":\"\",")
       .line("    \"confluent.topic.bootstrap.servers\":\"localhost:9092\"")
       .line("  }")
       .line("}")
       .end();
    rst.line("Change the ``confluent.topic.*`` properties as required to suit your environment.");
    rst.line("If running on a single-node Kafka cluster you will need to include ``\"confluent.topic.replication.factor\":\"1\"``.");
    rst.line("Leave the ``confluent.license`` property blank for a 30 day trial.");
    rst.append("See the ").linkToAnchor("configuration options", ANCHOR_LICENSE_CONFIGS).line(" for more details.");

    // Add a usage note
    rst.newLine();
    rst.newLine();
    rst.note()
       .line("Be sure to check the ")
       .line("For other options when connecting to ActiveMQ, see the")
       .linkToAnchor("connector configuration properties", ANCHOR_CONFIGS)
       .line(", and for details about the ActiveMQ URL parameters, see the")
       .link("ActiveMQ documentation", ACTIVE_MQ_CONNECTION_DOC_URL)
       .line(".")
       .end();

    rst.newLine();
    rst.line("Use curl to post the configuration to one of the Kafka Connect Workers. ");
    rst.line("Change ``http://localhost:8083/`` the the endpoint of one of your Kafka Connect worker(s).");
    // Posts connector.json to the worker's connectors endpoint; the file name matches the one the
    // text above tells the reader to write.
    rst.codeBlock("bash")
       .line("curl -s -X POST -H 'Content-Type: application/json' --data @connector.json http://localhost:8083/connectors")
       .end();

    this.generate("examples.rst", rst);
  }

  /**
   * Writes the intro sections that only the index page uses, in this order: install steps, client
   * libraries, license key, message types, connection, topics, then the strict and permissive
   * schema sets.
   */
  private void updateConnectorDocumentation(RstDocument rst) throws IOException {
    rst.anchor(ANCHOR_INTRO);
    rst.title("|kconnect-long| ActiveMQ Connector");
    rst.newLine();

    rst.line("The ActiveMQ Source Connector is used to read messages from an ");
    rst.link("ActiveMQ", "http://activemq.apache.org/");
    rst.line("cluster and write them to a Kafka topic.");
    rst.newLine();
    rst.newLine();

    rst.line(".. contents::");
    rst.line("   :local:");
    rst.line("   :depth: 1");
    rst.newLine();

    // The note sends readers who need JNDI to the general JMS source connector's page through its
    // anchor.
    rst.note()
       .line("Confluent Platform also includes a general ")
       .linkToAnchor("JMS source connector", ANCHOR_JMS_CONNECTOR)
       .line("that uses a JNDI-based mechanism to connect to the JMS broker.")
       .line("If you have to use JNDI to connect to your JMS broker, consider using that connector instead.")
       .end();
    rst.newLine();

    rst.heading1("Install the ActiveMQ Connector");
    rst.newLine();

    // Include paths are resolved relative to the generated page, so these three paths and the
    // output location must change together.
    rst.include("../../../../includes/connector-install.rst");
    rst.newLine();
    // A directive line followed by blank lines and a three-space-indented command, so the command
    // becomes the directive's content. The version form below keeps the |release| substitution as
    // literal text.
    rst.line(".. codewithvars:: bash");
    rst.newLine();
    rst.newLine();
    rst.line("   confluent-hub install confluentinc/kafka-connect-activemq:latest");
    rst.newLine();

    rst.include("../../../../includes/connector-install-version.rst");
    rst.newLine();
    rst.line(".. codewithvars:: bash");
    rst.newLine();
    rst.newLine();
    rst.line("   confluent-hub install confluentinc/kafka-connect-activemq:|release|");
    rst.newLine();
    rst.newLine();

    rst.include("../../../../includes/connector-install-download.rst");
    rst.newLine();

    rst.anchor(ANCHOR_CLIENT_LIBS);
    rst.heading1("Client Libraries");
    rst.line("The |kconnect-long| ActiveMQ connector includes all the libraries required to work with ActiveMQ, so there is nothing else to install.");
    rst.newLine();

    rst.anchor(ANCHOR_LICENCE_KEY);
    rst.heading1("License Key");
    rst.line("Without the license key, you can use the ActiveMQ connector for a 30-day trial period. Simply remove the ``confluent.license`` ");
    rst.line("from your connector configuration file or leave that property blank.");
    rst.append("See the ").linkToAnchor("configuration options", ANCHOR_LICENSE_CONFIGS).line(" for more details.");
    rst.newLine();

    rst.line("If you are a Confluent customer, you can contact customer support and ask for an ActiveMQ Connector license key. ");
    rst.line("Then add ``confluent.license`` configuration to the ActiveMQ Connector ");
    rst.line("configuration file (see below) followed by the key you received from Confluent support.");
    rst.newLine();

    // Names the supported and unsupported JMS message body types, linking each interface's API
    // page.
    rst.anchor(ANCHOR_MESSAGE_TYPES);
    rst.heading1("JMS Message types");
    rst.append("The connector currently supports only ");
    rst.link("TextMessage", "http://docs.oracle.com/javaee/6/api/javax/jms/TextMessage.html");
    rst.append("and ");
    rst.link("BytesMessage", "http://docs.oracle.com/javaee/6/api/javax/jms/BytesMessage.html");
    rst.append("but does not currently support ");
    rst.link("ObjectMessage", "http://docs.oracle.com/javaee/6/api/javax/jms/ObjectMessage.html");
    rst.append("or ");
    rst.link("StreamMessage", "http://docs.oracle.com/javaee/6/api/javax/jms/StreamMessage.html");
    rst.line(".");
    rst.newLine();

    rst.anchor(ANCHOR_CONNECTION);
    rst.heading1("Connecting to ActiveMQ");
    rst.append("This connector connects directly to ActiveMQ using a ");
    rst.link("connection URL", "http://activemq.apache.org/connection-configuration-uri.html");
    rst.line("for your messaging system, using the ActiveMQ client libraries included with the connector.");
    rst.newLine();
    rst.line("The following example shows a typical configuration of the connector for use with");
    rst.linkToAnchor("distributed mode", ANCHOR_CONNECT_DISTRIBUTED_WORKERS);
    rst.line(":");
    // Unlike the examples page, this JSON also sets jms.destination.type to queue.
    rst.codeBlock("bash")
       .line("{")
       .line("  \"name\": \"connector1\",")
       .line("  \"config\": {")
       .line("    \"connector.class\": \"" + ActiveMQSourceConnector.class.getName() + "\",")
       .line("    \"kafka.topic\":\"MyKafkaTopicName\",")
       .line("    \"activemq.url\":\"tcp://localhost:61616\",")
       .line("    \"jms.destination.name\":\"testing\",")
       .line("    \"jms.destination.type\":\"queue\",")
       .line("    \"confluent.license\":\"\",")
       .line("    \"confluent.topic.bootstrap.servers\":\"localhost:9092\"")
       .line("  }")
       .line("}")
       .end();
    rst.newLine();
    rst.append("The connector supports other ");
    rst.linkToAnchor("configuration options", ANCHOR_CONFIGS);
    rst.line(" not included in the example above.");
    rst.newLine();

    rst.anchor(ANCHOR_TOPICS);
    rst.heading1("Topics");
    rst.append("This connector consumes messages from ActiveMQ using the configured ");
    // The message selector link targets the config section, ANCHOR_CONFIGS, because this class
    // defines no separate selector anchor.
    rst.linkToAnchor("message selectors", ANCHOR_CONFIGS);
    rst.line(" and writes them to a single Kafka topic.");
    rst.line("If you want to write messages to multiple topics, use a simple message transform that routes the messages based upon your criteria.");
    rst.newLine();

    rst.anchor(ANCHOR_SCHEMAS);
    rst.heading1("Schemas");
    rst.line("The ActiveMQ connector produces messages with keys and values that adhere to the schemas described in the following sections.");
    rst.newLine();
    // All four anchors are registered before the first append. The same links object is reused for
    // the permissive schemas below, which get no anchors of their own.
    final SchemaLinks links = new SchemaLinks();
    links.useShortSchemaNames(true);
    links.registerAnchor(RecordConverter.KEY_SCHEMA, ANCHOR_KEY_SCHEMA);
    links.registerAnchor(RecordConverter.VALUE_SCHEMA, ANCHOR_VALUE_SCHEMA);
    links.registerAnchor(RecordConverter.DESTINATION_SCHEMA, ANCHOR_DESTINATION_SCHEMA);
    links.registerAnchor(RecordConverter.PROPERTY_VALUE_SCHEMA, ANCHOR_PROPERTY_SCHEMA);
    // The strict schemas are appended as key, value, destination, then property value; the
    // permissive section below repeats that order with the _PERMISSIVE variants.
    rst.append(RecordConverter.KEY_SCHEMA, links);
    rst.append(RecordConverter.VALUE_SCHEMA, links);
    rst.append(RecordConverter.DESTINATION_SCHEMA, links);
    rst.append(RecordConverter.PROPERTY_VALUE_SCHEMA, links);

    rst.anchor(ANCHOR_PERMISSIVE_SCHEMAS);
    rst.heading1("Permissive Schemas");
    // This prose names use.permissive.schema and its false default as fixed text, so it has to be
    // kept in step with the option's real default by hand.
    rst.line("When ``use.permissive.schema`` is set to ``true``, data will be produced with a more permissive schema that allows null ``messageID``s.");
    rst.line("Whether to use a more permissive schema with an optional messageID in the key and value. Defaults to ``false`` for compatibility with the old strict schema. If your JMS messages have null message IDs, then you must set this to ``true``.");
    rst.append(RecordConverter.KEY_SCHEMA_PERMISSIVE, links);
    rst.append(RecordConverter.VALUE_SCHEMA_PERMISSIVE, links);
    rst.append(RecordConverter.DESTINATION_SCHEMA_PERMISSIVE, links);
    rst.append(RecordConverter.PROPERTY_VALUE_SCHEMA_PERMISSIVE, links);
  }

}
