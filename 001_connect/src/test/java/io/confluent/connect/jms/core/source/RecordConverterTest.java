/*
 * Checks that RecordConverter turns JMS messages into Kafka Connect source records, and that it
 * maps a JMS destination to a struct holding its type and name. JSON test cases are loaded once
 * per class into a map keyed by name. Each conversion test looks up its case, converts the input
 * message and compares the result to the expected record. It also crosses the name off a shared
 * set, so any case no test used is logged after the class finishes. Each test gets fresh mocks,
 * settings and a converter from setup.
 */
package io.confluent.connect.jms.core.source;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.confluent.connect.utils.AssertConnectRecord;
import io.confluent.connect.utils.TestDataUtils;
import io.confluent.connect.utils.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.easymock.IAnswer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.confluent.connect.utils.Assert.assertNotNull;
import static io.confluent.connect.utils.Assert.assertNull;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.getCurrentArguments;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

@RunWith(PowerMockRunner.class)
@PrepareForTest({RecordConverter.class})
public class RecordConverterTest {
  private static final Logger LOG = LoggerFactory.getLogger(RecordConverterTest.class);

  // Fixed identifiers, so the message and correlation IDs the mock reports are the same on every
  // run.
  private static final String MESSAGEID = "6cb9e883-62f9-47d5-aba1-dddac76636f2";
  private static final String CORRELATIONID = "29f72446-f413-4230-b56f-b068189e4534";

  // Filled once in beforeAll and shared by all tests; its keys are the names runTestCase looks up.
  protected static Map<String, TestCase> testCasesByName;
  // Starts with every loaded test-case name; runTestCase removes each one it runs, and afterAll
  // reports whatever is left.
  protected static Set<String> unusedTestCases = new HashSet<>();

  // Struct schema with two required string fields, messageType and text, rebuilt in each setup.
  private Schema textMinimal;

  protected RecordConverter converter;


  // Created in setup: PowerMock's @Mock injection reflects on the annotation's proxy class, which
  // Java 17 does not allow.
  private Message message;

  private Session session;

  // Mutable so that a test can add keys, such as jms.destination.type, and build a new config from
  // them.
  protected Map<String, String> settings;
  protected ConfigDef configDef;
  // Assigned only by tests that rebuild the converter with changed settings; setup builds from its
  // own local config instead.
  protected BaseJmsSourceConnectorConfig config;

  @BeforeClass
  public static void beforeAll() throws IOException {
    // The shared mapper is configured and given the message and destination modules before any
    // test-case resource is read.
    ObjectMapperFactory.INSTANCE.configure(SerializationFeature.INDENT_OUTPUT, true);
    ObjectMapperFactory.INSTANCE.registerModules(
        new JsonMessage.Module(),
        new JsonDestination.Module()
    );
    testCasesByName = new HashMap<>();
    // Test cases come from the resources in the messages subpackage beneath this class's package.
    String packageName = RecordConverterTest.class.getPackage().getName() + ".messages";
    List<TestCase> testCases =
        TestDataUtils.loadJsonResourceFiles(packageName, TestCase.class);
    for (TestCase testCase : testCases) {
      // If two cases share a name, the later one replaces the earlier in the map, while the set
      // holds the name once.
      testCasesByName.put(testCase.testName(), testCase);
      unusedTestCases.add(testCase.testName());
    }
  }

  @AfterClass
  public static void afterAll() {
    // Leftover cases are only logged, so an orphaned test case does not fail the run.
    for (String unusedTestCase : unusedTestCases) {
      LOG.error("No test found for existing test case: " + unusedTestCase);
    }
  }

  @Before
  public void setup() {
    message = PowerMock.createMock(Message.class);
    session = PowerMock.createMock(Session.class);
    // A fresh map is built for every test, so puts made by one test never reach the next.
    settings = new HashMap<String, String>() {{
      put("kafka.topic", "foo");
      put("jms.destination.name", "foo");
      put("confluent.topic.bootstrap.servers", "localhost:123");
    }};
    // Credentials, topic, session, Kafka and license definitions all go into one ConfigDef, and
    // the settings above are parsed against it.
    configDef = new ConfigDef();
    BaseJmsSourceConnectorConfig.addCredentialsConfigs(configDef, "JMS Connection");
    BaseJmsSourceConnectorConfig.addJmsTopicConfigs(configDef, "JMS Session");
    BaseJmsSourceConnectorConfig.addSessionConfigs(configDef, "JMS Session");
    BaseJmsSourceConnectorConfig.addKafkaConfigs(configDef, "Kafka");
    BaseJmsSourceConnectorConfig.addLicenseConfigs(configDef);
    BaseJmsSourceConnectorConfig config = new BaseJmsSourceConnectorConfig(configDef, settings);
    converter = new RecordConverter(config);

    textMinimal = SchemaBuilder.struct()
                               .name("io.confluent.connect.jms.TextMinimal")
                               .field("messageType", Schema.STRING_SCHEMA)
                               .field("text", Schema.STRING_SCHEMA)
                               .build();
  }

  // Records EasyMock expectations for a consumed message: fixed IDs, the current time as the
  // timestamp, persistent delivery mode and eight typed properties.
  private void expectMessageConsumed() throws JMSException {
    expect(message.getJMSMessageID()).andReturn(MESSAGEID);
    expect(message.getJMSCorrelationID()).andReturn(CORRELATIONID);
    expect(message.getJMSCorrelationIDAsBytes()).andReturn(
        MESSAGEID.getBytes(StandardCharsets.UTF_8));

    // Use a Map to keep track of the properties set and their types ...
    final Map<String,Object> properties = new LinkedHashMap<>();
    // Each numeric property holds the maximum value of its type, alongside a boolean and a string.
    properties.put("boolean", Boolean.TRUE);
    properties.put("byte", Byte.MAX_VALUE);
    properties.put("short", Short.MAX_VALUE);
    properties.put("integer", Integer.MAX_VALUE);
    properties.put("long", Long.MAX_VALUE);
    properties.put("float", Float.MAX_VALUE);
    properties.put("double", Double.MAX_VALUE);
    properties.put("string", "this is a test");

    // The answer reads the key the call was made with and returns that property, or null for a
    // name not in the map.
    expect(message.getObjectProperty(anyString())).andAnswer(new IAnswer<Object>() {
      @Override
      public Object answer() throws Throwable {
        String key = (String)getCurrentArguments()[0];
        LOG.trace("message.getObjectProperty('{}')", key);
        return properties.get(key);
      }
    });
    // LinkedHashMap keeps insertion order, so the property names are enumerated from boolean first
    // to string last.
    expect(message.getPropertyNames()).andAnswer(new IAnswer<Enumeration>() {
      @Override
      public Enumeration answer() throws Throwable {
        LOG.trace("message.getPropertyNames()");
        return Collections.enumeration(properties.keySet());
      }
    });

    expect(message.getJMSTimestamp()).andReturn(System.currentTimeMillis());
    expect(message.getJMSDeliveryMode()).andReturn(DeliveryMode.PERSISTENT);

  }

  @Test
  public void shouldConvertTopicBytesMessage() throws IOException, JMSException {
    runTestCase("topicBytes");
  }

  @Test
  public void shouldConvertTopicTextMessage() throws IOException, JMSException {
    runTestCase("topicText");
  }

  @Test
  public void shouldConvertQueueTextMessage() throws IOException, JMSException {
    runTestCase("queueText");
  }

  @Test
  public void shouldConvertQueueBytesMessage() throws IOException, JMSException {
    runTestCase("queueBytes");
  }

  @Test
  public void shouldDetemineDestinationStructForQueue() throws JMSException {
    // A mock implementing only Queue must yield destinationType "queue" and its queue name.
    Queue dest = mock(Queue.class);
    when(dest.getQueueName()).thenReturn("my-queue");
    Struct result = converter.destination(dest);
    assertEquals("queue", result.get("destinationType"));
    assertEquals("my-queue", result.get("name"));
  }

  @Test
  public void shouldDetemineDestinationStructForTopic() throws JMSException {
    Topic dest = mock(Topic.class);
    when(dest.getTopicName()).thenReturn("my-topic");
    Struct result = converter.destination(dest);
    assertEquals("topic", result.get("destinationType"));
    assertEquals("my-topic", result.get("name"));
  }

  @Test
  public void shouldDetemineDestinationStructForTopicAndQueue() throws JMSException {
    // We're only given the destination object, which doesn't tell us whether it is a topic or queue
    Destination dest = mock(Topic.class, withSettings().extraInterfaces(Queue.class));
    when(((Topic) dest).getTopicName()).thenReturn("my-topic");
    when(((Queue) dest).getQueueName()).thenReturn("my-queue");

    // Settings are read when the config is built, so each change needs a new config and a new
    // converter.
    settings.put("jms.destination.type", "topic");
    config = new BaseJmsSourceConnectorConfig(configDef, settings);
    converter = new RecordConverter(config);
    Struct result = converter.destination(dest);
    assertEquals("topic", result.get("destinationType"));
    assertEquals("my-topic", result.get("name"));

    settings.put("jms.destination.type", "queue");
    config = new BaseJmsSourceConnectorConfig(configDef, settings);
    converter = new RecordConverter(config);
    result = converter.destination(dest);
    assertEquals("queue", result.get("destinationType"));
    assertEquals("my-queue", result.get("name"));
  }

  @Test
  public void shouldDetemineDestinationStructForNull() throws JMSException {
    // A null destination yields a null struct rather than an exception.
    assertNull(converter.destination(null));
  }

  protected void runTestCase(String testName) throws IOException, JMSException {
    // Find the test case ...
    TestCase testCase = testCasesByName.get(testName);
    // A misspelled case name fails here, with the name in the message, instead of causing a
    // NullPointerException later.
    assertNotNull(testCase, "Unable to find test case '" + testName + "'");
    // Marked as used before converting, so a case whose conversion fails is not also reported as
    // unused.
    unusedTestCases.remove(testName);

    // Execute the test ...
    JmsSourceRecord record = converter.record(testCase.input);
    assertNotNull(record, "actual should not be null.");

    // Compares the converted record field by field with the case's expected SourceRecord.
    AssertConnectRecord.assertRecord(testCase.record, record);
  }

  // One JSON resource: input is the JMS message to convert, and record is the SourceRecord it must
  // produce.
  public static class TestCase implements TestDataUtils.NamedTest {
    /**
     * Kept out of the JSON mapping, so it is set only through testName(String).
     */
    @JsonIgnore String name;
    public Message input;
    public SourceRecord record;

    @Override
    public String testName() {
      return name;
    }

    @Override
    public void testName(String name) {
      this.name = name;
    }
  }

}
