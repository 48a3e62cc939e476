/*
 * Checks how the JMS source connector handles licensing. One test swaps in a mocked license
 * manager through a partial mock, then runs config() and start() to check that registration or
 * validation is requested. The other uses a real connector with a bogus license string and expects
 * config() to fail with a ConfigException. Both supply the same minimal connector settings, with
 * JNDI routed to the mock context factory.
 */
package io.confluent.connect.jms;

import io.confluent.connect.jms.core.source.MockConnectionInitialContextFactory;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;

import org.apache.kafka.common.config.ConfigException;
import org.easymock.EasyMock;
import org.easymock.EasyMockSupport;
import org.easymock.Mock;
import org.junit.Assert;
import org.junit.Test;

public class JmsSourceConnectorTest extends EasyMockSupport {

  @Mock
  private ConnectLicenseManager licenseManager;

  @Test
  public void test() {

    licenseManager = createMock(ConnectLicenseManager.class);

    // Partial mock: only createLicenseManager is replaced, so config() and start() run their real
    // code against the mocked manager.
    JmsSourceConnector connector = partialMockBuilder(JmsSourceConnector.class)
        .addMockedMethod("createLicenseManager")
        .createMock();

    // A stub return allows createLicenseManager to be called any number of times without failing
    // verification.
    EasyMock.expect(connector.createLicenseManager()).andStubReturn(licenseManager);

    // Records one expected call to registerOrValidateLicense; verifyAll fails if start() never
    // makes it.
    licenseManager.registerOrValidateLicense();
    EasyMock.expectLastCall();

    replayAll();

    Map<String, String> configs = new HashMap<>();
    configs.put("kafka.topic", "my-topic");
    configs.put("java.naming.provider.url", "some-url");
    configs.put("jms.destination.name", "foo");
    configs.put(
        Context.INITIAL_CONTEXT_FACTORY,
        MockConnectionInitialContextFactory.class.getName()
    );
    configs.put(
        "confluent.topic.bootstrap.servers",
        "localhost:123"
    );

    // config() is called before start(), the same order the test with the invalid license relies
    // on to reach validation.
    connector.config(configs);

    connector.start(configs);

    // Verifies the recorded expectation, proving start() went through the license manager.
    verifyAll();
  }

  @Test
  public void shouldFailToValidateInvalidLicense() {
    // Real connector, so the real license path runs and "my-license" is checked as an actual
    // license.
    JmsSourceConnector connector = new JmsSourceConnector();

    Map<String, String> configs = new HashMap<>();
    configs.put("confluent.license", "my-license");
    configs.put("kafka.topic", "my-topic");
    configs.put("java.naming.provider.url", "some-url");
    configs.put("jms.destination.name", "foo");
    configs.put(
        Context.INITIAL_CONTEXT_FACTORY,
        MockConnectionInitialContextFactory.class.getName()
    );
    configs.put(
        "confluent.topic.bootstrap.servers",
        "localhost:123"
    );

    try {
      // Validation happens inside config(); if it returns normally, the next line fails the test.
      connector.config(configs);
      Assert.fail("Failed to catch invalid license");
    } catch (ConfigException e) {
      // The message must name the rejected license and the validator failure type.
      Assert.assertTrue(e.getMessage().contains("Could not verify 'my-license'"));
      Assert.assertTrue(e.getMessage().contains("LicenseValidator$Failure"));
    }
  }
}
