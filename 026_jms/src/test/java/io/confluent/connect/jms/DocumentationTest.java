/*
 * Builds the connector's reStructuredText pages from code: each test method fills a fresh
 * RstDocument and passes it to generate with a file name, producing the index, the configuration
 * reference and the example configurations. The index page calls updateConnectorDocumentation for
 * its body before adding a table of contents, whose entries have to match the base names of the
 * generated files. Config tables come from the connector's ConfigDef and schema sections from
 * RecordConverter's schemas, so those parts follow the code while the prose and examples are fixed
 * text. The class is marked @Ignore, so JUnit skips these methods unless that annotation is
 * removed.
 */
package io.confluent.connect.jms;

import io.confluent.connect.jms.core.source.RecordConverter;
import io.confluent.connect.utils.docs.DocumentationTestBase;
import io.confluent.connect.utils.docs.RstDocument;
import io.confluent.connect.utils.docs.SchemaLinks;

import java.io.IOException;

import org.junit.Ignore;
import org.junit.Test;

/**
 * Generates the documentation for this connector.
 */
@Ignore
public class DocumentationTest extends DocumentationTestBase {

  /**
   * Base names of the pages; the table of contents refers to pages by these names without the .rst
   * extension, so each has to stay in step with the file name given to generate, for example
   * "examples" and examples.rst.
   */
  private static final String INDEX_DOC = "index";
  private static final String SOURCE_CONNECTOR_CONFIG_DOC = "source_connector_config";
  private static final String CHANGELOG_DOC = "changelog";
  private static final String SOURCE_CONNECTOR_EXAMPLES_DOC = "examples";

  /**
   * Anchor labels placed before sections with anchor() and targeted by linkToAnchor(); renaming
   * one breaks every link to it, including links across pages such as the license configuration
   * anchor, which is set on the configuration page and linked from both the index and the examples
   * page.
   */
  private static final String ANCHOR_INTRO = "jms-source-connector";
  private static final String ANCHOR_CONNECTION_FACTORY = "jms-source-jndi-connection-factory";
  private static final String ANCHOR_ACK_MODE = "jms-source-acknowledgement-mode";
  private static final String ANCHOR_TIBCO_EMS_EXAMPLE = "jms-source-tibcoems-example";
  private static final String ANCHOR_IBM_MQ_EXAMPLE = "jms-source-ibmmq-example";
  private static final String ANCHOR_MESSAGE_TYPES = "jms-source-connector-messagetypes";
  private static final String ANCHOR_SCHEMAS = "jms-source-connector-schemas";
  private static final String ANCHOR_PERMISSIVE_SCHEMAS = "jms-source-connector-permissive-schemas";
  private static final String ANCHOR_TOPICS = "jms-source-connector-topics";
  private static final String ANCHOR_CONFIGS = "jms-source-connector-config";
  private static final String ANCHOR_CLIENT_LIBS = "jms-source-connector-client-libs";
  private static final String ANCHOR_LICENCE_KEY = "jms-source-connector-license-key";
  private static final String ANCHOR_LICENSE_CONFIGS = "jms-source-connector-license-config";
  private static final String ANCHOR_QUICKSTART = "jms-source-connector-examples";
  /**
   * These two are only link targets here; no page built in this class declares them with anchor().
   */
  private static final String ANCHOR_ACTIVEMQ = "activemq-source-connector";
  private static final String ANCHOR_IBMMQ = "ibmmq-source-connector";

  /**
   * One anchor per RecordConverter schema; they are registered with SchemaLinks so the rendered
   * schemas can link to one another by these labels.
   */
  private static final String ANCHOR_KEY_SCHEMA = "jms-source-connector-schema-key";
  private static final String ANCHOR_VALUE_SCHEMA = "jms-source-connector-schema-value";
  private static final String ANCHOR_DESTINATION_SCHEMA = "jms-source-connector-schema-destination";
  private static final String ANCHOR_PROPERTY_SCHEMA =
      "jms-source-connector-schema-propertyvalue";

  /**
   * Link targets only; neither is declared by a page built in this class.
   */
  private static final String ANCHOR_CONNECT_DISTRIBUTED_WORKERS = "distributed-workers";
  private static final String ANCHOR_CONNECT_QUICKSTART = "connect_quickstart";

  @Test
  public void updateDocumentationIndex() throws IOException {
    RstDocument rst = new RstDocument();
    // The connector body comes first because it emits the page's only title; the Contents label
    // and the table of contents follow it at the end of the page.
    updateConnectorDocumentation(rst);
    rst.line("Contents:");
    rst.newLine();
    // maxDepth(1) limits the tree to one level, so only each listed page's title appears; entries
    // are listed in the order given: configuration, examples, changelog.
    rst.tableOfContents()
       .maxDepth(1)
       .entry(SOURCE_CONNECTOR_CONFIG_DOC)
       .entry(SOURCE_CONNECTOR_EXAMPLES_DOC)
       .entry(CHANGELOG_DOC);
    // The literal matches INDEX_DOC plus the .rst extension.
    generate("index.rst",rst);
  }

  @Test
  public void updateConnectorConfigurationDocumentation() throws IOException {
    RstDocument rst = new RstDocument();
    // This anchor is also the target of the "message selectors" link in the Topics section of the
    // index page.
    rst.anchor(ANCHOR_CONFIGS);
    rst.heading1("JMS Configuration Options");
    rst.newLine();
    rst.line("The |kconnect-long| JMS Source Connector can be configured using a variety of "
                 + "configuration properties.");
    rst.newLine();
    // The property table is rendered from the ConfigDef that newConfigDef builds, so adding or
    // changing a property in the config class updates this page without edits here.
    rst.append(JmsSourceConnectorConfig.newConfigDef());
    // Appends the license section under ANCHOR_LICENSE_CONFIGS, the anchor the index and examples
    // pages link to as "configuration options"; the "confluent.topic." prefix matches the
    // confluent.topic.* properties those pages tell readers to adjust.
    addConnectorLicensingContent(rst, ANCHOR_LICENSE_CONFIGS, "confluent.topic.");
    generate("source_connector_config.rst", rst);
  }

  @Test
  public void updateConnectorExampleConfigurationsDocumentation() throws IOException {
    // Builds the examples page: a standalone properties example and a distributed JSON example,
    // each followed by an LDAP-based variant, and finally the curl command that posts
    // connector.json to a worker.
    RstDocument rst = new RstDocument();
    rst.anchor(ANCHOR_QUICKSTART);
    rst.heading1("JMS Connector Example Configurations");
    rst.newLine();
    rst.line("These following sections requires running Zookeeper, Kafka, and Connect.");
    // append, linkToAnchor and line together form one sentence that line closes with the period;
    // newLine then leaves a blank line so the next text starts a new paragraph.
    rst.append("For more information, see the ");
    rst.linkToAnchor("Kafka Connect quick start guide", ANCHOR_CONNECT_QUICKSTART);
    rst.line(".");
    rst.newLine();
    
    rst.heading2("Standalone");
    rst.line("The first configuration is used typically along with standalone mode:");
    // Properties-file form for standalone mode; the connector class comes from
    // JmsSourceConnector.class.getName(), so the example follows a rename or move of that class.
    // The JNDI values are left blank for the reader to fill in.
    rst.codeBlock("bash")
       .line("name=connector1")
       .line("tasks.max=1")
       .line("connector.class=" + JmsSourceConnector.class.getName())
       .line("# The following values must be configured.")
       .line("kafka.topic=MyKafkaTopicName")
       .line("jms.destination.name=MyQueueName")
       .line("java.naming.factory.initial=")
       .line("java.naming.provider.url=")
       .line("# The following define the information used to validate the license stored in Kafka.")
       .line("confluent.license=")
       .line("confluent.topic.bootstrap.servers=localhost:9092")
       .end();
    rst.newLine();
    rst.line("Change the ``confluent.topic.*`` properties as required to suit your environment.");
    rst.line("Leave the ``confluent.license`` property blank for a 30 day trial.");
    rst.append("See the ");
    rst.linkToAnchor("configuration options", ANCHOR_LICENSE_CONFIGS);
    rst.line(" for more details.");
    rst.newLine();

    // Blank lines only separate blocks in reStructuredText, so two newLine calls in a row act like
    // one in the rendered page.
    rst.newLine();
    rst.line("For example, the following specifies looking up the IBM MQ connection information in LDAP ");
    rst.line("(check the documentation for your JMS broker for more details).");
    rst.newLine();
    // The LDAP variant adds the JNDI security principal and credentials next to an LDAP initial
    // context factory; line("") puts an empty line inside the code block between the JNDI settings
    // and the license settings.
    rst.codeBlock("bash")
       .line("name=connector1")
       .line("tasks.max=1")
       .line("connector.class=" + JmsSourceConnector.class.getName())
       .line("# The following values must be configured.")
       .line("kafka.topic=MyKafkaTopicName")
       .line("jms.destination.name=MyQueueName")
       .line("java.naming.factory.initial=com.sun.jndi.ldap.LdapCtxFactory")
       .line("java.naming.provider.url\":\"ldap://<ldap_url>\"")
       .line("java.naming.security.principal=MyUserName")
       .line("java.naming.security.credentials=MyPassword")
       .line("")
       .line("# The following define the information used to validate the license stored in Kafka.")
       .line("confluent.license=")
       .line("confluent.topic.bootstrap.servers=localhost:9092")
       .end();

    rst.newLine();
    rst.newLine();
    rst.heading2("Distributed");
    rst.line("This configuration is used typically along with ");
    rst.linkToAnchor("distributed mode", ANCHOR_CONNECT_DISTRIBUTED_WORKERS);
    rst.line("Write the following JSON to connector.json, configure all of the required values, and use the command below to post the configuration to one the distributed connect worker(s).");
    // JSON form for the REST API: connector keys sit under "config" and "name" sits at the top
    // level, and the connector class is again taken from the class object.
    rst.codeBlock("bash")
       .line("{")
       .line("  \"name\": \"connector1\",")
       .line("  \"config\": {")
       .line("    \"connector.class\": \"" + JmsSourceConnector.class.getName() + "\",")
       .line("    \"kafka.topic\":\"MyKafkaTopicName\",")
       .line("    \"jms.destination.name\":\"MyQueueName\",")
       .line("    \"java.naming.factory.initial\":\"\",")
       .line("    \"java.naming.provider.url\":\"\",")
       .line("    \"confluent.license\":\"\",")
       .line("    \"confluent.topic.bootstrap.servers\":\"localhost:9092\"")
       .line("  }")
       .line("}")
       .end();
    rst.line("Change the ``confluent.topic.*`` properties as required to suit your environment.");
    rst.line("If running on a single-node Kafka cluster you will need to include ``confluent.topic.replication.factor=1``.");
    rst.line("Leave the ``confluent.license`` property blank for a 30 day trial.");
    rst.append("See the ");
    rst.linkToAnchor("configuration options", ANCHOR_LICENSE_CONFIGS);
    rst.line(" for more details.");
    rst.newLine();
    
    rst.newLine();
    rst.line("For example, the following specifies looking up the IBM MQ connection information in LDAP ");
    rst.line("(check the documentation for your JMS broker for more details).");
    rst.newLine();
    // This LDAP variant for distributed mode also sets jms.destination.type to queue, a key the
    // first JSON example does not include.
    rst.codeBlock("bash")
       .line("{")
       .line("  \"name\": \"connector1\",")
       .line("  \"config\": {")
       .line("    \"connector.class\": \"" + JmsSourceConnector.class.getName() + "\",")
       .line("    \"kafka.topic\":\"MyKafkaTopicName\",")
       .line("    \"jms.destination.name\":\"MyQueueName\",")
       .line("    \"jms.destination.type\":\"queue\",")
       .line("    \"java.naming.factory.initial\":\"com.sun.jndi.ldap.LdapCtxFactory\",")
       .line("    \"java.naming.provider.url\":\"ldap://<ldap_url>\"")
       .line("    \"java.naming.security.principal\":\"MyUserName\",")
       .line("    \"java.naming.security.credentials\":\"MyPassword\",")
       .line("    \"confluent.license\":\"\",")
       .line("    \"confluent.topic.bootstrap.servers\":\"localhost:9092\"")
       .line("  }")
       .line("}")
       .end();
    rst.line("Change the ``confluent.topic.*`` properties as required to suit your environment.");
    rst.line("If running on a single-node Kafka cluster you will need to include ``\"confluent.topic.replication.factor\":\"1\"``.");
    rst.line("Leave the ``confluent.license`` property blank for a 30 day trial.");
    rst.append("See the ");
    rst.linkToAnchor("configuration options", ANCHOR_LICENSE_CONFIGS);
    rst.line(" for more details.");
    rst.newLine();
    
    rst.newLine();
    // The curl command posts connector.json to the /connectors endpoint of a worker's REST API on
    // port 8083; readers change the host to reach their own worker.
    rst.line("Use curl to post the configuration to one of the Kafka Connect Workers. ");
    rst.line("Change ``http://localhost:8083/`` the the endpoint of one of your Kafka Connect worker(s).");
    rst.codeBlock("bash")
       .line("curl -s -X POST -H 'Content-Type: application/json' --data @connector.json http://localhost:8083/connectors")
       .end();

    // Written after every section has been appended; the file name matches
    // SOURCE_CONNECTOR_EXAMPLES_DOC plus .rst.
    generate("examples.rst", rst);
  }
  
  /**
   * Fills the index page body and is not itself a test; updateDocumentationIndex calls it on a new
   * document and then finishes that document. Sections follow in a fixed order: intro, install,
   * client libraries, license key, message types, acknowledgement mode, JNDI connection factory
   * with two broker examples, topics, schemas and permissive schemas.
   */
  public void updateConnectorDocumentation(RstDocument rst) throws IOException {
    rst.anchor(ANCHOR_INTRO);
    // title is called only here, while every other page and section in this class starts with
    // heading1 or heading2.
    rst.title("|kconnect-long| JMS Connector");
    rst.newLine();
    rst.line("The |kconnect-long| JMS Source Connector is used to move messages from any JMS-compliant broker into Kafka.");
    rst.line("It supports any traditional JMS Broker, such as ");
    rst.link("IBM MQ", "https://www-03.ibm.com/software/products/en/ibm-mq");
    rst.append(", ");
    rst.link("ActiveMQ", "http://activemq.apache.org/");
    rst.append(", ");
    rst.link("TIBCO EMS", "https://www.tibco.com/products/tibco-enterprise-message-service");
    rst.append(", and ");
    rst.link("Solace Appliance",
             "https://docs.solace.com/Solace-Messaging-APIs/Solace-APIs-Overview.htm");
    rst.line(".");
    rst.line("This connector uses JNDI to connect to the JMS broker, consume messages from the specified topic or queue, and write them into the specified Kafka topic.");

    // The note is built fluently: its line and linkToAnchor calls add content until end closes it,
    // and the two links target the broker-specific connector anchors declared among the fields.
    rst.note()
       .line("See also the ")
       .linkToAnchor("IBM MQ connector", ANCHOR_IBMMQ)
       .line("and")
       .linkToAnchor("ActiveMQ connector", ANCHOR_ACTIVEMQ)
       .line(" that are also included in the Confluent Platform. These are specializations of this "
                     + "connector that avoid JNDI and instead use system-specific APIs to establish connections. "
                     + "These are often easier to configure and use in most situations.")
       .end();
    rst.newLine();

    rst.heading1("Install the JMS Connector");
    rst.newLine();

    // The install text comes from shared include files named by relative path, so this page has to
    // sit at the directory depth those four parent steps assume.
    rst.include("../../../../includes/connector-install.rst");
    rst.newLine();
    // The codewithvars directive is written as raw lines: the directive, a blank line, then the
    // command indented three spaces as its body; the second block uses the |release| substitution,
    // which Sphinx fills in at build time.
    rst.line(".. codewithvars:: bash");
    rst.newLine();
    rst.newLine();
    rst.line("   confluent-hub install confluentinc/kafka-connect-jms:latest");
    rst.newLine();

    rst.include("../../../../includes/connector-install-version.rst");
    rst.newLine();
    rst.line(".. codewithvars:: bash");
    rst.newLine();
    rst.newLine();
    rst.line("   confluent-hub install confluentinc/kafka-connect-jms:|release|");
    rst.newLine();
    rst.newLine();

    rst.include("../../../../includes/connector-install-download.rst");

    rst.anchor(ANCHOR_CLIENT_LIBS);
    rst.heading1("Client Libraries");
    rst.line("The |kconnect-long| JMS connector works with any JMS compliant system, but it does not come with client libraries.");
    rst.line("Instead, you **must** download the JMS client library JARs for your system and add them into the ``share/java/kafka-connect-jms`` directory in *each* of the Confluent Platform installations.");
    rst.line("If you need plan to use multiple JMS source connectors to *different* types of JMS systems, all of the client libraries for those systems should be installed into the same location.");
    rst.line("Just be careful the libraries don't clash with each other.");

    rst.newLine();
    rst.anchor(ANCHOR_LICENCE_KEY);
    rst.heading1("License Key");
    rst.line("Without the license key, you can use the JMS Connector for a 30-day trial period. Simply remove the ``confluent.license`` ");
    rst.line("from your connector configuration file or leave that property blank.");

    rst.append("See the ");
    rst.linkToAnchor("configuration options", ANCHOR_LICENSE_CONFIGS);
    rst.line(" for more details.");
    rst.newLine();
    rst.line("If you are a Confluent customer, you can contact customer support and ask for a JMS Connector license key. Then add ``confluent.license`` configuration to the JMS Connector configuration file (see below) followed by the key you received from Confluent support.");
    rst.newLine();

    rst.anchor(ANCHOR_MESSAGE_TYPES);
    rst.heading1("JMS Message types");
    rst.line("The connector currently supports only ");
    rst.link("TextMessage", "http://docs.oracle.com/javaee/6/api/javax/jms/TextMessage.html");
    rst.append("and ");
    rst.link("BytesMessage", "http://docs.oracle.com/javaee/6/api/javax/jms/BytesMessage.html");
    rst.append("but does not currently support ");
    rst.link("ObjectMessage", "http://docs.oracle.com/javaee/6/api/javax/jms/ObjectMessage.html");
    rst.append("or ");
    rst.link("StreamMessage", "http://docs.oracle.com/javaee/6/api/javax/jms/StreamMessage.html");
    rst.line(".");
    rst.newLine();
    
    // This section is prose only: it describes how the task acknowledges messages, and nothing
    // here checks it, so a change to that behavior has to be reflected in this text by hand.
    rst.anchor(ANCHOR_ACK_MODE);
    rst.heading1("Acknowledgement Mode");
    rst.append("The connector internally uses ``CLIENT_ACKNOWLEDGE`` mode to receive and "
                   + "acknowledge messages from the JMS broker. In this mode, acknowledging any "
                   + "message will acknowledge every message received (see section 6.2.10 in the ");
    rst.link("JMS Spec", "https://download.oracle.com/otndocs/jcp/jms-2_0-fr-eval-spec/");
    rst.append("). To prevent messages from being prematurely acknowledged, the connector processes only one message "
                         + "at time. In other words, the connector will *not* attempt to receive new messages"
                         + " until the last message is committed to a Kafka topic. "
                         + "This might compromise the throughput of the Connector, but messages will be transferred to Kafka successfully.");
    rst.newLine();
    
    rst.anchor(ANCHOR_CONNECTION_FACTORY);
    rst.heading1("JNDI Connection Factory");
    rst.append("This connector uses ");
    rst.link("JNDI", "https://docs.oracle.com/javase/tutorial/jndi/overview/index.html");
    rst.append("to create an instance of the JMS ");
    rst.link("ConnectionFactory", "https://docs.oracle.com/javaee/7/api/javax/jms/ConnectionFactory.html");
    rst.line("for your messaging system.");
    rst.line("Because of this you must ensure that the relevant client jars for your messaging system are in the classpath along side this connector.");
    rst.newLine();

    rst.anchor(ANCHOR_TIBCO_EMS_EXAMPLE);
    rst.heading2("Using with TIBCO EMS");
    rst.line("This connector can be used with TIBCO EMS and its support for JMS.");
    rst.line("First, install the latest TIBCO EMS JMS client libraries into the same directory where this connector is installed.");
    rst.line("Check the TIBCO EMS installation or documentation for more details.");
    rst.newLine();
    rst.line("Then, create a connector configuration for your environment, using the appropriate configuration properties.");
    rst.line("The following example shows a typical configuration of the connector for use with ");
    rst.linkToAnchor("distributed mode", ANCHOR_CONNECT_DISTRIBUTED_WORKERS);
    rst.line(".");

    // The broker example sets the JNDI initial context factory class and the provider URL of that
    // broker's naming service; values in angle brackets are placeholders for the reader.
    rst.codeBlock("bash")
       .line("{")
       .line("  \"name\": \"connector1\",")
       .line("  \"config\": {")
       .line("    \"connector.class\": \"" + JmsSourceConnector.class.getName() + "\",")
       .line("    \"kafka.topic\":\"MyKafkaTopicName\",")
       .line("    \"jms.destination.name\":\"MyQueueName\",")
       .line("    \"jms.destination.type\":\"queue\",")
       .line("    \"java.naming.factory.initial\":\"com.tibco.tibjms.naming.TibjmsInitialContextFactory\",")
       .line("    \"java.naming.provider.url\":\"tibjmsnaming://<host>:<port>\"")
       .line("    \"confluent.license\":\"\"")
       .line("    \"confluent.topic.bootstrap.servers\":\"localhost:9092\"")
       .line("  }")
       .line("}")
       .end();

    // The note says extra connector properties are handed to the JNDI InitialContext; like the
    // rest of the prose it is not checked against the connector.
    rst.note()
       .line("Any extra properties defined on the connector will be passed into the JNDI InitialContext. This makes it easy to use any TIBCO EMS specific settings.")
       .end();

    rst.line("Finally, deploy your connector by posting it to a Kafka Connect distributed worker.");
    rst.newLine();

    rst.anchor(ANCHOR_IBM_MQ_EXAMPLE);
    rst.heading2("Using with IBM MQ via LDAP");
    rst.line("The Confluent Platform includes a custom connector for ");
    rst.linkToAnchor("IBM MQ", ANCHOR_IBMMQ);
    rst.line(" that is very easy to configure, and where possible you should use that connector instead of this general JMS connector. However, you may want to use this more general connector "
        + "if you are required to connect to IBM MQ via LDAP or other JNDI mechanism.");
    rst.newLine();
    rst.line("First, install the latest IBM MQ JMS client libraries into the same directory where this connector is installed.");
    rst.line("Check your IBM installation or documentation for more details.");
    rst.newLine();
    rst.line("Then, create a connector configuration for your environment, using the appropriate configuration properties.");
    rst.line("The following example shows a typical but incomplete configuration of the connector for use with ");
    rst.linkToAnchor("distributed mode", ANCHOR_CONNECT_DISTRIBUTED_WORKERS);
    rst.line(".");

    // Same layout as the example above, with an LDAP initial context factory and JNDI security
    // principal and credentials instead of a broker naming URL.
    rst.codeBlock("bash")
       .line("{")
       .line("  \"name\": \"connector1\",")
       .line("  \"config\": {")
       .line("    \"connector.class\": \"" + JmsSourceConnector.class.getName() + "\",")
       .line("    \"kafka.topic\":\"MyKafkaTopicName\",")
       .line("    \"jms.destination.name\":\"MyQueueName\",")
       .line("    \"jms.destination.type\":\"queue\",")
       .line("    \"java.naming.factory.initial\":\"com.sun.jndi.ldap.LdapCtxFactory\",")
       .line("    \"java.naming.provider.url\":\"ldap://<ldap_url>\"")
       .line("    \"java.naming.security.principal\":\"MyUserName\",")
       .line("    \"java.naming.security.credentials\":\"MyPassword\",")
       .line("    \"confluent.license\":\"\"")
       .line("    \"confluent.topic.bootstrap.servers\":\"localhost:9092\"")
       .line("  }")
       .line("}")
       .end();

    rst.note()
       .line("Any extra properties defined on the connector will be passed into the JNDI InitialContext. This makes it easy to pass any IBM MQ specific settings used for connecting to the IBM MQ broker.")
       .end();

    rst.line("Finally, deploy your connector by posting it to a Kafka Connect distributed worker.");
    rst.newLine();

    rst.anchor(ANCHOR_TOPICS);
    rst.heading1("Topics");
    rst.line("This connector consumes messages from the JMS broker using the configured ");
    // The link points at the configuration page's anchor, so it lands on the generated property
    // table rather than on a section of this page.
    rst.linkToAnchor("message selectors", ANCHOR_CONFIGS);
    rst.line(" and writes them to a single Kafka topic.");
    rst.line("If you want to write messages to multiple topics, use a simple message transform that routes the messages based upon your criteria.");
    rst.newLine();

    rst.anchor(ANCHOR_SCHEMAS);
    rst.heading1("Schemas");
    rst.line("The JMS connector produces messages with keys and values that adhere to the schemas described in the following sections.");
    rst.newLine();
    // SchemaLinks maps each schema to an anchor; all four are registered before the first append
    // so each rendered schema can link to any of the others, and useShortSchemaNames(true) selects
    // the short form of schema names in the output.
    final SchemaLinks links = new SchemaLinks();
    links.useShortSchemaNames(true);
    links.registerAnchor(RecordConverter.KEY_SCHEMA, ANCHOR_KEY_SCHEMA);
    links.registerAnchor(RecordConverter.VALUE_SCHEMA, ANCHOR_VALUE_SCHEMA);
    links.registerAnchor(RecordConverter.DESTINATION_SCHEMA, ANCHOR_DESTINATION_SCHEMA);
    links.registerAnchor(RecordConverter.PROPERTY_VALUE_SCHEMA, ANCHOR_PROPERTY_SCHEMA);
    // The order of these appends sets the order of the schema sections on the page: key, value,
    // destination, then property value.
    rst.append(RecordConverter.KEY_SCHEMA,links);
    rst.append(RecordConverter.VALUE_SCHEMA,links);
    rst.append(RecordConverter.DESTINATION_SCHEMA,links);
    rst.append(RecordConverter.PROPERTY_VALUE_SCHEMA,links);
    
    // No anchors are registered for the permissive schemas; they are rendered with the same links
    // object that was set up for the strict schemas above.
    rst.anchor(ANCHOR_PERMISSIVE_SCHEMAS);
    rst.heading1("Permissive Schemas");
    // These two lines explain use.permissive.schema, which makes messageID optional in the key and
    // value; its default of false keeps the strict schemas shown in the previous section.
    rst.line("When ``use.permissive.schema`` is set to ``true``, data will be produced with a more permissive schema that allows null ``messageID``s.");
    rst.line("Whether to use a more permissive schema with an optional messageID in the key and value. Defaults to ``false`` for compatibility with the old strict schema. If your JMS messages have null message IDs, then you must set this to ``true``.");
    rst.append(RecordConverter.KEY_SCHEMA_PERMISSIVE,links);
    rst.append(RecordConverter.VALUE_SCHEMA_PERMISSIVE,links);
    rst.append(RecordConverter.DESTINATION_SCHEMA_PERMISSIVE,links);
    rst.append(RecordConverter.PROPERTY_VALUE_SCHEMA_PERMISSIVE,links);
  }
}
