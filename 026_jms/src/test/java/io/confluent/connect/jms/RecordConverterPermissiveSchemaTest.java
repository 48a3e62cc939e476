/*
 * Runs the inherited RecordConverter tests with the converter built in permissive-schema mode,
 * driven by JSON test cases loaded from a separate "permissive" resource package. beforeAll fills
 * the inherited testCasesByName map and unusedTestCases collection, afterAll reports leftover case
 * names, and setup rebuilds the inherited converter before each test. The superclass tests that
 * cover the non-permissive paths are overridden only so they can be ignored here.
 */
package io.confluent.connect.jms;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.ImmutableMap;

import io.confluent.connect.jms.core.source.JsonDestination;
import io.confluent.connect.jms.core.source.JsonMessage;
import io.confluent.connect.jms.core.source.MockConnectionInitialContextFactory;
import io.confluent.connect.jms.core.source.RecordConverter;
import io.confluent.connect.jms.core.source.RecordConverterTest;
import io.confluent.connect.utils.TestDataUtils;
import io.confluent.connect.utils.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(PowerMockRunner.class)
@PrepareForTest(RecordConverter.class)
public class RecordConverterPermissiveSchemaTest extends RecordConverterTest {


  /**
   * The logger is created for RecordConverterTest, so these messages appear under the superclass's
   * logger name.
   */
  private static final Logger LOG = LoggerFactory.getLogger(RecordConverterTest.class);

  @BeforeClass
  public static void beforeAll() throws IOException {
    // The shared mapper is a singleton, so indented output and the two message and destination
    // modules stay in effect for every later user in the same JVM.
    ObjectMapperFactory.INSTANCE.configure(SerializationFeature.INDENT_OUTPUT, true);
    ObjectMapperFactory.INSTANCE.registerModules(new JsonMessage.Module(),
        new JsonDestination.Module());

    // The inherited map is replaced, so lookups see only permissive cases. With
    // RecordConverterTest in io.confluent.connect.jms.core.source, cases load from
    // io.confluent.connect.jms.core.source.permissive.
    testCasesByName = new HashMap<>();
    String packageName = RecordConverterTest.class.getPackage().getName() + ".permissive";
    List<TestCase> testCases =
        TestDataUtils.loadJsonResourceFiles(packageName, TestCase.class);
    for (TestCase testCase : testCases) {
      // A later case with the same testName overwrites the earlier one in the map.
      testCasesByName.put(testCase.testName(), testCase);
      unusedTestCases.add(testCase.testName());
    }
  }

  @AfterClass
  public static void afterAll() {
    // Names still left after all tests ran are only logged as errors and never fail the build.
    for (String unusedTestCase : unusedTestCases) {
      LOG.error("No test found for existing test case: " + unusedTestCase);
    }
  }

  @Before
  public void setup() {
    // The only setting that changes the converter's behaviour from the superclass setup is
    // use.permissive.schema=true. The initial context factory points at the mock class.
    Map<String, String> settings = ImmutableMap.<String, String>builder()
        .put("kafka.topic", "foo")
        .put("jms.destination.name", "foo")
        .put("java.naming.factory.initial", MockConnectionInitialContextFactory.class.getName())
        .put("java.naming.provider.url", "tcp://localhost")
        .put("confluent.topic.bootstrap.servers", "localhost:123")
        .put("use.permissive.schema", "true")
        .build();

    JmsSourceConnectorConfig config = new JmsSourceConnectorConfig(settings);
    // A fresh converter is assigned to the inherited field before each test, so no converter state
    // carries between tests.
    converter = new RecordConverter(config);
  }

  @Test
  public void shouldConvertMissingMessageID() throws IOException, JMSException {
    runTestCase("missingMessageID");
  }

  @Test
  @Override
  @Ignore("These test the non-permissive code paths, still tested by the superclass")
  public void shouldConvertTopicBytesMessage() throws IOException, JMSException {
    super.shouldConvertTopicBytesMessage();
  }

  @Test
  @Override
  @Ignore("These test the non-permissive code paths, still tested by the superclass")
  public void shouldConvertTopicTextMessage() throws IOException, JMSException {
    super.shouldConvertTopicTextMessage();
  }

  @Test
  @Override
  @Ignore("These test the non-permissive code paths, still tested by the superclass")
  public void shouldConvertQueueTextMessage() throws IOException, JMSException {
    super.shouldConvertQueueTextMessage();
  }

  @Test
  @Override
  @Ignore("These test the non-permissive code paths, still tested by the superclass")
  public void shouldConvertQueueBytesMessage() throws IOException, JMSException {
    super.shouldConvertQueueBytesMessage();
  }

  @Test
  @Override
  @Ignore("These test the non-permissive code paths, still tested by the superclass")
  public void shouldDetemineDestinationStructForTopicAndQueue() throws JMSException {
    super.shouldDetemineDestinationStructForTopicAndQueue();
  }
}
