/*
 * Tests ConnectLicenseManager in two ways: the fluent Builder is exercised by chaining its use*
 * setters, reading every value back with identity assertions and calling build(), and a manager
 * constructed directly around a supplier of a mocked LicenseManager is checked for how it
 * delegates license validation. A null or empty producer config must make build() throw
 * IllegalStateException, while a null license, topic, consumer or admin config is accepted.
 * startup() runs before each test and creates the mock that the supplier hands out, so
 * expectations must be recorded before replayAll().
 */
package io.confluent.connect.utils.licensing;

import io.confluent.connect.utils.function.Supplier;
import io.confluent.license.LicenseManager;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import static org.easymock.EasyMock.eq;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

/**
 * PowerMockRunner together with PrepareForTest lets PowerMock rewrite ConnectLicenseManager and
 * ManagementFactory, which mocking the static methods of ManagementFactory requires.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ConnectLicenseManager.class, ManagementFactory.class})
public class ConnectLicenseManagerTest {

  private static final String LICENSE = "mock license";
  private static final String TOPIC = "my-topic";
  private static final Object VALUE = "value";
  // Empty map, used to show that build() rejects a producer config with no entries just as it
  // rejects null.
  private static final Map<String, Object> EMPTY_CONFIGS = Collections.emptyMap();
  // Each config map has a different single key, so assertSame can tell producer, consumer and
  // admin settings apart if the builder mixed them up.
  private static final Map<String, Object> CONFIGS_1 = Collections.singletonMap("foo", VALUE);
  private static final Map<String, Object> CONFIGS_2 = Collections.singletonMap("bar", VALUE);
  private static final Map<String, Object> CONFIGS_3 = Collections.singletonMap("baz", VALUE);

  private ConnectLicenseManager connectLicenseManager;
  private ConnectLicenseManager.Builder builder;
  // Created in startup: PowerMock's @Mock injection reflects on the annotation's proxy class, which
  // Java 17 does not allow.
  private LicenseManager licenseManager;

  @Before
  public void startup() {
    builder = null;
    licenseManager = PowerMock.createMock(LicenseManager.class);
    // The supplier always returns the current mock, so whenever the manager under test asks for
    // its LicenseManager it gets the object whose calls are recorded and verified.
    connectLicenseManager = new ConnectLicenseManager(LICENSE, new Supplier<LicenseManager>() {
      @Override
      public LicenseManager get() {
        return licenseManager;
      }
    });
    // Every static method of ManagementFactory is mocked for each test; because nothing is
    // recorded for it, any static call made through it returns a default value.
    PowerMock.mockStatic(ManagementFactory.class);
  }

  @Test
  public void shouldFailToBuildLicenseManagerWithNullProducerProperties() {
    builder = ConnectLicenseManager.create()
                                   .useLicense(LICENSE)
                                   .useTopicName(TOPIC)
                                   .useProducerConfig(null)
                                   .useConsumerConfig(CONFIGS_2)
                                   .useAdminConfig(CONFIGS_3);
    assertNotNull(builder);
    assertSame(LICENSE, builder.license());
    assertSame(TOPIC, builder.topicName());
    // The builder keeps a null producer config as given; the rejection happens only later, in
    // build().
    assertSame(null, builder.producerConfig());
    assertSame(CONFIGS_2, builder.consumerConfig());
    assertSame(CONFIGS_3, builder.adminConfig());
    // build() must throw IllegalStateException; reaching fail() means the null producer config was
    // accepted.
    try {
      builder.build();
      fail("Should not allow empty or null producer properties");
    } catch (IllegalStateException e) {}
  }

  @Test
  public void shouldFailToBuildLicenseManagerWithEmptyProducerProperties() {
    builder = ConnectLicenseManager.create()
                                   .useLicense(LICENSE)
                                   .useTopicName(TOPIC)
                                   .useProducerConfig(EMPTY_CONFIGS)
                                   .useConsumerConfig(CONFIGS_2)
                                   .useAdminConfig(CONFIGS_3);
    assertNotNull(builder);
    assertSame(LICENSE, builder.license());
    assertSame(TOPIC, builder.topicName());
    assertSame(EMPTY_CONFIGS, builder.producerConfig());
    assertSame(CONFIGS_2, builder.consumerConfig());
    assertSame(CONFIGS_3, builder.adminConfig());
    try {
      builder.build();
      fail("Should not allow empty or null producer properties");
    } catch (IllegalStateException e) {}
  }

  @Test
  public void shouldBuildLicenseManagerWithAllOptions() {
    builder = ConnectLicenseManager.create()
                                   .useLicense(LICENSE)
                                   .useTopicName(TOPIC)
                                   .useProducerConfig(CONFIGS_1)
                                   .useConsumerConfig(CONFIGS_2)
                                   .useAdminConfig(CONFIGS_3);
    assertNotNull(builder);
    assertSame(LICENSE, builder.license());
    assertSame(TOPIC, builder.topicName());
    assertSame(CONFIGS_1, builder.producerConfig());
    assertSame(CONFIGS_2, builder.consumerConfig());
    assertSame(CONFIGS_3, builder.adminConfig());
    assertNotNull(builder.build());
  }

  @Test
  public void shouldBuildLicenseManagerWithMostlyNullOptions() {
    builder = ConnectLicenseManager.create()
                                   .useLicense(null)
                                   .useTopicName(null)
                                   .useProducerConfig(CONFIGS_1)
                                   .useConsumerConfig(null)
                                   .useAdminConfig(null);
    assertNotNull(builder);
    assertSame(null, builder.license());
    // A null topic name falls back to the default topic "_confluent-command" rather than staying
    // null.
    assertSame("_confluent-command", builder.topicName());
    assertSame(CONFIGS_1, builder.producerConfig());
    assertSame(null, builder.consumerConfig());
    // With no consumer config set, consumerOrProducerConfig() returns the producer map CONFIGS_1
    // itself, not a copy.
    assertSame(CONFIGS_1, builder.consumerOrProducerConfig());
    assertSame(null, builder.adminConfig());
    // adminOrProducerConfig() falls back to the producer config in the same way.
    assertSame(CONFIGS_1, builder.adminOrProducerConfig());
    // Building succeeds here because only the producer config is required to be non-empty.
    assertNotNull(builder.build());
  }

  @Test
  public void shouldValidateLicense() throws Exception {
    // Records the expectations for exactly one validation before the mock is switched to replay
    // mode.
    expectLicenseValidation(1);
    replayAll();
    // One call must lead to exactly one registerOrValidateLicense(LICENSE) and one stop() on the
    // mock; verifyAll() fails if either count differs.
    connectLicenseManager.registerOrValidateLicense();
    verifyAll();
  }

  protected void expectLicenseValidation(int times) throws Exception {
    // The license string must equal LICENSE, so the manager has to pass on the license it was
    // constructed with.
    expect(licenseManager.registerOrValidateLicense(eq(LICENSE))).andReturn(null).times(times);
    // Calling stop() on the mock while recording registers an expected call, and expectLastCall()
    // then sets how many times it must happen.
    licenseManager.stop();
    expectLastCall().times(times);
  }
}
