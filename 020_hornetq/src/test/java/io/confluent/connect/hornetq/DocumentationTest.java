/*
 * Builds the connector's reStructuredText documentation as JUnit tests. Each test method assembles
 * one RstDocument from headings, prose, anchors, links and code blocks, and sometimes from the
 * connector's config definition or the record converter's schemas. It then hands the document to
 * the inherited generate under a name taken from the document constants. The index test lists the
 * other three generated documents plus the changelog in its table of contents, so those constants
 * must stay in step with the names the other tests use. Anchor constants tie sections to the links
 * that point at them, within a document and across documents.
 */
package io.confluent.connect.hornetq;

import io.confluent.connect.jms.core.source.RecordConverter;
import io.confluent.connect.utils.docs.DocumentationTestBase;
import io.confluent.connect.utils.docs.RstDocument;
import io.confluent.connect.utils.docs.SchemaLinks;

import java.io.IOException;

import org.junit.Test;

/**
 * Running these tests is what regenerates the documents. No test asserts anything, so one fails
 * only when building or generating a document throws, such as the IOException each method
 * declares.
 */
public class DocumentationTest extends DocumentationTestBase {

  /**
   * Base names of the documents. Each generator adds .rst to its name, while the index table of
   * contents refers to the same names without the extension, so renaming one means updating both
   * uses.
   */
  private static final String INDEX_DOC = "index";
  private static final String SOURCE_CONNECTOR_CONFIG_DOC = "source_connector_config";
  private static final String SOURCE_CONNECTOR_DOC = "source_connector";
  private static final String CHANGELOG_DOC = "changelog";
  private static final String SOURCE_CONNECTOR_EXAMPLES_DOC = "examples";

  /**
   * Anchors written just before section headings so that other sections and documents can reach
   * them through linkToAnchor.
   */
  private static final String ANCHOR_INTRO = "hornetq-source-connector";
  private static final String ANCHOR_CONNECTION = "hornetq-source-connection";
  private static final String ANCHOR_SCHEMAS = "hornetq-source-connector-schemas";
  private static final String ANCHOR_MESSAGE_TYPES = "hornetq-source-connector-messagetypes";
  private static final String ANCHOR_TOPICS = "hornetq-source-connector-topics";

  private static final String ANCHOR_CONFIGS = "hornetq-source-connector-config";
  private static final String ANCHOR_CLIENT_LIBS = "hornetq-source-connector-client-libs";
  private static final String ANCHOR_LICENCE_KEY = "hornetq-source-connector-license-key";
  private static final String ANCHOR_LICENSE_CONFIGS = "hornetq-source-connector-license-config";
  private static final String ANCHOR_QUICKSTART = "hornetq-source-connector-examples";

  /**
   * These are used here only as link targets; no section in these documents carries them.
   */
  private static final String ANCHOR_JMS_CONNECTOR = "jms-source-connector";
  private static final String ANCHOR_CONNECT_STANDALONE_MODE = "standalone-workers";
  private static final String ANCHOR_CONNECT_DISTRIBUTED_WORKERS = "distributed-workers";
  private static final String ANCHOR_CONNECT_QUICKSTART = "connect_quickstart";

  /**
   * Anchors for the four schema sections, handed to SchemaLinks below rather than written with
   * anchor().
   */
  private static final String ANCHOR_KEY_SCHEMA = "hornetq-source-connector-schema-key";
  private static final String ANCHOR_VALUE_SCHEMA = "hortnetq-source-connector-schema-value";
  private static final String ANCHOR_DESTINATION_SCHEMA = "hortnetq-source-connector-schema-destination";
  private static final String ANCHOR_PROPERTY_SCHEMA = "hortnetq-source-connector-schema-propertyvalue";

  @Test
  public void updateDocumentationIndex() throws IOException {
    RstDocument rst = new RstDocument();
    rst.heading1("Confluent HornetQ Connector");
    rst.newLine();
    rst.line("Contents:");
    rst.newLine();
    // maxDepth(3) limits how far the table of contents descends into each entry's headings.
    // Entries follow the order they are added, from the source connector document to the
    // changelog.
    rst.tableOfContents()
       .maxDepth(3)
       .entry(SOURCE_CONNECTOR_DOC)
       .entry(SOURCE_CONNECTOR_CONFIG_DOC)
       .entry(SOURCE_CONNECTOR_EXAMPLES_DOC)
       .entry(CHANGELOG_DOC);
    generate(INDEX_DOC + ".rst", rst);
  }

  @Test
  public void updateConnectorConfigurationDocumentation() throws IOException {
    RstDocument rst = new RstDocument();
    // The anchor precedes the heading so links to ANCHOR_CONFIGS, used twice in the connector
    // document, land on this section's title.
    rst.anchor(ANCHOR_CONFIGS);
    rst.heading1("HornetQ Configuration Options");
    rst.newLine();
    rst.line("The HornetQ Source Connector can be configured using a variety of configuration properties.");
    rst.newLine();
    // The option list is taken from the connector's own config definition, so these docs follow
    // changes to the options without edits here.
    rst.append(HornetQSourceConnector.newConfigDef());
    // Licensing options sit under ANCHOR_LICENSE_CONFIGS, the target of every "configuration
    // options" link in the examples and license key text. The confluent.topic. prefix matches the
    // property names shown in those examples.
    addConnectorLicensingContent(rst,ANCHOR_LICENSE_CONFIGS, "confluent.topic.");
    generate(SOURCE_CONNECTOR_CONFIG_DOC + ".rst", rst);
  }

  @Test
  public void updateConnectorExampleConfigurationsDocumentation() throws IOException {
    RstDocument rst = new RstDocument();
    rst.anchor(ANCHOR_QUICKSTART);
    rst.heading1("HornetQ Example Configurations");
    rst.newLine();
    rst.line("These following sections requires running Zookeeper, Kafka, and Connect.");
    // append keeps the text on the current line, so the link and the period written by line()
    // finish the same sentence.
    rst.append("For more information, see the ");
      rst.linkToAnchor("Kafka Connect quick start guide", ANCHOR_CONNECT_QUICKSTART);
    rst.line(".");
    rst.newLine();
    rst.heading2("Standalone");
    rst.append("The first configuration is used typically along with :");
    rst.linkToAnchor("standalone mode",ANCHOR_CONNECT_STANDALONE_MODE);
    rst.line(".");
    // Empty values are placeholders the reader must fill in. connector.class is taken from the
    // class object, so moving or renaming the connector class keeps the example correct.
    rst.codeBlock("bash")
    .line("name=connector1")
    .line("tasks.max=1")
    .line("connector.class=" + HornetQSourceConnector.class.getName())
    .line("# The following values must be configured.")
    .line("jms.destination.name=")
    .line("hornetq.host=")
    .line("hornetq.username=")
    .line("hornetq.password=")
    .line("kafka.topic=")
    .line("# The following define the information used to validate the license stored in Kafka")
    .line("# or leave blank for a 30 day trial")
    .line("confluent.license=")
    .line("confluent.topic.bootstrap.servers=localhost:9092")
    .end();
    rst.newLine();
    rst.line("Change the ``confluent.topic.*`` properties as required to suit your environment.");
    rst.line("If running on a single-node Kafka cluster you will need to include ``confluent.topic.replication.factor=1``.");
    rst.line("Leave the ``confluent.license`` property blank for a 30 day trial.");
    // Each call returns the document, so the whole sentence is built in one chained statement.
    rst.append("See the ").linkToAnchor("configuration options",ANCHOR_LICENSE_CONFIGS).line(" for more details.");
    rst.newLine();
    rst.newLine();
    rst.heading2("Distributed");
    rst.append("This configuration is used typically along with ");
    rst.linkToAnchor("distributed mode",ANCHOR_CONNECT_DISTRIBUTED_WORKERS);
    rst.line(".");
    rst.line("Write the following json to connector.json, configure all of the required values, and use the command below to post the configuration to one the distributed connect worker(s).");
    // The JSON is written line by line with commas typed by hand. The bootstrap servers entry is
    // last and has no trailing comma, so a property added after it needs a comma on the line
    // before.
    rst.codeBlock("bash")
        .line("{")
        .line("  \"name\": \"connector1\",")
        .line("  \"config\": {")
        .line("    \"connector.class\": \"" + HornetQSourceConnector.class.getName() + "\",")
        .line("    \"jms.destination.name\":\"\",")
        .line("    \"kafka.topic\":\"\",")
        .line("    \"hornetq.host\":\"\",")
        .line("    \"hornetq.username\":\"\",")
        .line("    \"hornetq.password\":\"\",")
        .line("    \"confluent.license\":\"\",")
        .line("    \"confluent.topic.bootstrap.servers\":\"localhost:9092\"")
        .line("  }")
        .line("}")
      .end();
    rst.line("Change the ``confluent.topic.*`` properties as required to suit your environment.");
    rst.line("If running on a single-node Kafka cluster you will need to include ``\"confluent.topic.replication.factor\":\"1\"``.");
    rst.line("Leave the ``confluent.license`` property blank for a 30 day trial.");
    rst.append("See the ").linkToAnchor("configuration options",ANCHOR_LICENSE_CONFIGS).line(" for more details.");
    rst.newLine();
    rst.newLine();
    rst.line("Use curl to post the configuration to one of the Kafka Connect Workers. ");
    rst.line("Change ``http://localhost:8083/`` the the endpoint of one of your Kafka Connect worker(s).");
    // Posts the connector.json file described above to the worker's connectors endpoint.
    rst.codeBlock("bash")
      .line("curl -s -X POST -H 'Content-Type: application/json' --data @connector.json http://localhost:8083/connectors")
      .end();
    generate(SOURCE_CONNECTOR_EXAMPLES_DOC + ".rst", rst);
  }

  @Test
  public void updateConnectorDocumentation() throws IOException {
    RstDocument rst = new RstDocument();
    // The intro anchor precedes the title, the top-level heading of the main connector document.
    rst.anchor(ANCHOR_INTRO);
    rst.title("HornetQ Source Connector");
    rst.newLine();
    rst.line("The HornetQ Source Connector is used to read messages from a HornetQ cluster and write them to a Kafka topic.");
    rst.line("This connector is used to move data between Kafka and HornetQ.");
    rst.newLine();
    // end() closes the note block, so the lines after it are written outside the note.
    rst.note()
      .line("Confluent Platform also includes a general ")
      .linkToAnchor("JMS source connector",ANCHOR_JMS_CONNECTOR)
      .line("that uses a JNDI-based mechanism to connect to the JMS broker.")
      .line("If you have to use JNDI to connect to your JMS broker, consider using that connector.")
    .end();
    rst.newLine();
    rst.anchor(ANCHOR_CLIENT_LIBS);
    rst.heading1("Client Libraries");
    rst.line("The Confluent HornetQ connector includes all the libraries required to work with HornetQ, so there is nothing else to install.");
    rst.newLine();
    rst.anchor(ANCHOR_LICENCE_KEY);
    rst.heading1("License Key");
    rst.line("Without the license key, you can use the HornetQ connector for a 30-day trial period. Simply remove the ``confluent.license`` ");
    rst.line("from your connector configuration file or leave that property blank.");
    rst.append("See the ").linkToAnchor("configuration options",ANCHOR_LICENSE_CONFIGS).line(" for more details.");
    rst.newLine();
    rst.line("If you are a Confluent customer, you can contact customer support and ask for a HornetQ Connector license key. Then add ``confluent.license`` configuration to the HornetQ Connector configuration file (see below) followed by the key you received from Confluent support.");
    rst.newLine();
    rst.anchor(ANCHOR_MESSAGE_TYPES);
    rst.heading1("JMS Message types");
    rst.line("The connector currently supports only ");
    // link() points at an external page, unlike linkToAnchor, which targets an anchor inside the
    // docs.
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
    rst.heading1("Connecting to HornetQ");
    rst.line("This connector connects directly to HornetQ using a number of configuration properties that should match your environment. ");
    rst.newLine();
    rst.line("The following example shows a typical configuration of the connector for use with");
    rst.linkToAnchor("distributed mode",ANCHOR_CONNECT_DISTRIBUTED_WORKERS);
    rst.line(":");
    // Same JSON shape as the distributed example, with sample values and an explicit queue
    // destination type.
    rst.codeBlock("bash")
        .line("{")
        .line("  \"name\": \"connector1\",")
        .line("  \"config\": {")
        .line("    \"connector.class\": \"" + HornetQSourceConnector.class.getName() + "\",")
        .line("    \"kafka.topic\":\"MyKafkaTopicName\",")
        .line("    \"hornetq.host\":\"localhost:5445\",")
        .line("    \"hornetq.username\":\"MyUserName\",")
        .line("    \"hornetq.password\":\"secret\",")
        .line("    \"jms.destination.name\":\"testing\",")
        .line("    \"jms.destination.type\":\"queue\",")
        .line("    \"confluent.license\":\"\",")
        .line("    \"confluent.topic.bootstrap.servers\":\"localhost:9092\"")
        .line("  }")
        .line("}")
      .end();
    rst.newLine();
    rst.append("The connector supports other ");
    rst.linkToAnchor("configuration options",ANCHOR_CONFIGS);
    rst.line(" not included in the example above.");
    rst.newLine();
    rst.anchor(ANCHOR_TOPICS);
    rst.heading1("Topics");
    rst.line("This connector consumes messages from HornetQ using the configured ");
    // Points the reader at the configuration section, ANCHOR_CONFIGS, rather than a section of its
    // own.
    rst.linkToAnchor("message selectors",ANCHOR_CONFIGS);
    rst.line(" and writes them to a single Kafka topic.");
    rst.line("If you want to write messages to multiple topics, use a simple message transform that routes the messages based upon your criteria.");
    rst.newLine();
    rst.anchor(ANCHOR_SCHEMAS);
    rst.heading1("Schemas");
    rst.line("The HornetQ connector produces messages with keys and values that adhere to the schemas described in the following sections.");
    rst.newLine();
    // Maps each record converter schema to its anchor and uses short schema names. All four are
    // registered before any schema section is appended, so each appended section can refer to the
    // others by anchor.
    SchemaLinks links = new SchemaLinks();
    links.useShortSchemaNames(true);
    links.registerAnchor(RecordConverter.KEY_SCHEMA, ANCHOR_KEY_SCHEMA);
    links.registerAnchor(RecordConverter.VALUE_SCHEMA, ANCHOR_VALUE_SCHEMA);
    links.registerAnchor(RecordConverter.DESTINATION_SCHEMA, ANCHOR_DESTINATION_SCHEMA);
    links.registerAnchor(RecordConverter.PROPERTY_VALUE_SCHEMA, ANCHOR_PROPERTY_SCHEMA);
    // The order of these appends sets the section order: key, value, destination, then property
    // value.
    rst.append(RecordConverter.KEY_SCHEMA,links);
    rst.append(RecordConverter.VALUE_SCHEMA,links);
    rst.append(RecordConverter.DESTINATION_SCHEMA,links);
    rst.append(RecordConverter.PROPERTY_VALUE_SCHEMA,links);
    generate(SOURCE_CONNECTOR_DOC + ".rst", rst);
  }
}
