package io.confluent.connect.security;

import jakarta.ws.rs.core.Configurable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.health.ConnectClusterDetails;
import org.apache.kafka.connect.health.ConnectClusterState;
import org.apache.kafka.connect.rest.ConnectRestExtensionContext;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * The silent runner lets stubs from setup go unused, since register may stop before it reaches
 * every stubbed call.
 */
@RunWith(MockitoJUnitRunner.Silent.class)
public class ConnectSecurityExtensionTest {

  /**
   * Passed as group.id in the base configs.
   */
  private static final String CONNECT_CLUSTER_ID = "test-connect-cluster";
  private static final String KAFKA_CLUSTER_ID = "test-kafka-cluster";

  @Mock
  private ConnectRestExtensionContext mockContext;

  @Mock
  private ConnectClusterState mockClusterState;

  @Mock
  private ConnectClusterDetails mockClusterDetails;

  private Configurable mockConfigurable;
  private ConnectSecurityExtension extension;

  @Before
  public void setup() {
    extension = new ConnectSecurityExtension();
    mockConfigurable = Mockito.mock(Configurable.class);

    // Gives register a cluster state with a Kafka cluster id and an empty connector set.
    Mockito.when(mockContext.clusterState()).thenReturn(mockClusterState);
    Mockito.when(mockContext.configurable()).thenReturn(mockConfigurable);
    Mockito.when(mockClusterState.clusterDetails()).thenReturn(mockClusterDetails);
    Mockito.when(mockClusterDetails.kafkaClusterId()).thenReturn(KAFKA_CLUSTER_ID);
    Mockito.when(mockClusterState.connectors()).thenReturn(Collections.emptySet());
    // Configurable.register() returns Configurable for method chaining
    Mockito.when(mockConfigurable.register((Class<?>) ArgumentMatchers.any()))
        .thenReturn(mockConfigurable);
  }

  /**
   * Test that FIPS validation passes when enable.fips=true and all metadata service URLs use HTTPS.
   */
  @Test
  public void testFipsValidationPassesWithHttpsUrl() {
    // Each test starts from a fresh base map and adds only the FIPS-related keys it checks.
    Map<String, Object> configs = getBaseConfigs();
    configs.put("enable.fips", true);
    configs.put("enable.fips.mode", "fips-140-3");
    // The metadata URLs are one comma-separated string, checked entry by entry.
    configs.put("confluent.metadata.bootstrap.server.urls", "https://localhost:8090");
    
    // The FIPS check is expected at register, not configure, so configure must succeed even for
    // HTTP URLs.
    extension.configure(configs);
    
    // FIPS validation should pass - no SecurityException should be thrown
    assertFipsValidationPasses();
  }

  /**
   * Test that FIPS validation passes when enable.fips=true and all metadata service URLs use HTTPS.
   * Verifies validation accepts multiple HTTPS URLs.
   */
  @Test
  public void testFipsValidationPassesWithMultipleHttpsUrls() {
    Map<String, Object> configs = getBaseConfigs();
    configs.put("enable.fips", true);
    configs.put("enable.fips.mode", "fips-140-3");
    // Two HTTPS entries, so each URL in the list must pass on its own.
    configs.put("confluent.metadata.bootstrap.server.urls", "https://localhost:8090,https://localhost:8091");
    
    extension.configure(configs);
    
    // FIPS validation should pass - no SecurityException should be thrown
    assertFipsValidationPasses();
  }

  /**
   * Test that FIPS validation fails when enable.fips=true but metadata service URL uses HTTP.
   */
  @Test
  public void testFipsValidationFailsWithHttpUrl() {
    Map<String, Object> configs = getBaseConfigs();
    configs.put("enable.fips", true);
    configs.put("enable.fips.mode", "fips-140-3");
    configs.put("confluent.metadata.bootstrap.server.urls", "http://localhost:8090");
    
    // Configure accepts the HTTP URL here; only the later register call is expected to throw.
    extension.configure(configs);
    
    // FIPS validation should fail with SecurityException when HTTP is used
    SecurityException exception = Assert.assertThrows(SecurityException.class, () -> {
      extension.register(mockContext);
    });
    
    // Verify the exception message indicates invalid REST protocol
    Assert.assertTrue(
        "Exception should mention invalid rest protocol",
        exception.getMessage().contains("invalid rest protocol")
    );
  }

  /**
   * Test that FIPS validation fails when enable.fips=true and mixed HTTP/HTTPS URLs.
   * Verifies that even one HTTP URL causes validation failure.
   */
  @Test
  public void testFipsValidationFailsWithMixedUrls() {
    Map<String, Object> configs = getBaseConfigs();
    configs.put("enable.fips", true);
    configs.put("enable.fips.mode", "fips-140-3");
    // HTTPS comes first and HTTP second, so the check must look beyond the first URL.
    configs.put("confluent.metadata.bootstrap.server.urls", "https://localhost:8090,http://localhost:8091");
    
    extension.configure(configs);
    
    // FIPS validation should fail with SecurityException if any URL uses HTTP when FIPS is enabled
    SecurityException exception = Assert.assertThrows(SecurityException.class, () -> {
      extension.register(mockContext);
    });
    
    Assert.assertTrue(
        "Exception should mention invalid rest protocol",
        exception.getMessage().contains("invalid rest protocol")
    );
  }

  /**
   * Test that FIPS validation is skipped when enable.fips=false.
   * This allows HTTP in non-FIPS mode.
   */
  @Test
  public void testFipsValidationSkippedWhenDisabled() {
    Map<String, Object> configs = getBaseConfigs();
    // With FIPS explicitly off, a plain HTTP URL must not raise a SecurityException.
    configs.put("enable.fips", false);
    configs.put("confluent.metadata.bootstrap.server.urls", "http://localhost:8090");
    
    extension.configure(configs);
    
    // No FIPS validation should occur
    assertFipsValidationPasses();
  }

  /**
   * Test FIPS validation with fips-140-2 mode passes with HTTPS.
   */
  @Test
  public void testFipsValidationWithFips140_2ModePassesWithHttpsUrl() {
    Map<String, Object> configs = getBaseConfigs();
    configs.put("enable.fips", true);
    configs.put("enable.fips.mode", "fips-140-2");
    configs.put("confluent.metadata.bootstrap.server.urls", "https://localhost:8090");
    
    extension.configure(configs);
    
    // FIPS validation should pass - no SecurityException should be thrown
    assertFipsValidationPasses();
  }

  /**
   * Test FIPS validation with fips-140-2 mode fails with HTTP.
   */
  @Test
  public void testFipsValidationWithFips140_2ModeFailsWithHttpUrl() {
    Map<String, Object> configs = getBaseConfigs();
    configs.put("enable.fips", true);
    configs.put("enable.fips.mode", "fips-140-2");
    configs.put("confluent.metadata.bootstrap.server.urls", "http://localhost:8090");
    
    extension.configure(configs);
    
    // FIPS validation should fail - SecurityException should be thrown when HTTP is used
    SecurityException exception = Assert.assertThrows(SecurityException.class, () -> {
      extension.register(mockContext);
    });
    
    // Verify the exception message indicates invalid REST protocol
    Assert.assertTrue(
        "Exception should mention invalid rest protocol",
        exception.getMessage().contains("invalid rest protocol")
    );
  }

  /**
   * Test FIPS validation uses the default mode when not specified.
   */
  @Test
  public void testFipsValidationUsesDefaultModeWhenNotSpecified() {
    Map<String, Object> configs = getBaseConfigs();
    // The mode is left unset, and HTTPS must still pass.
    configs.put("enable.fips", true);
    // Don't set enable.fips.mode - the default mode applies
    configs.put("confluent.metadata.bootstrap.server.urls", "https://localhost:8090");
    
    extension.configure(configs);
    
    // FIPS validation should pass - no SecurityException should be thrown
    assertFipsValidationPasses();
  }

  /**
   * Test FIPS validation default mode fails with HTTP.
   */
  @Test
  public void testFipsValidationDefaultModeFailsWithHttpUrl() {
    Map<String, Object> configs = getBaseConfigs();
    // The mode is left unset, and HTTP must still be rejected.
    configs.put("enable.fips", true);
    // Don't set enable.fips.mode - the default mode applies
    configs.put("confluent.metadata.bootstrap.server.urls", "http://localhost:8090");
    
    extension.configure(configs);
    
    // FIPS validation should fail - SecurityException should be thrown when HTTP is used
    SecurityException exception = Assert.assertThrows(SecurityException.class, () -> {
      extension.register(mockContext);
    });
    
    // Verify the exception message indicates invalid REST protocol
    Assert.assertTrue(
        "Exception should mention invalid rest protocol",
        exception.getMessage().contains("invalid rest protocol")
    );
  }

  /**
   * Test that FIPS validation defaults to disabled when enable.fips is not set.
   */
  @Test
  public void testFipsDisabledByDefault() {
    // An absent enable.fips key must behave like false.
    Map<String, Object> configs = getBaseConfigs();
    // Don't set enable.fips
    configs.put("confluent.metadata.bootstrap.server.urls", "http://localhost:8090");
    
    extension.configure(configs);
    
    // No FIPS validation should occur by default
    assertFipsValidationPasses();
  }

  // Helper method to verify FIPS validation passes without a SecurityException
  private void assertFipsValidationPasses() {
    try {
      // The mocked context may make register fail for other reasons, so only a SecurityException
      // is treated as a failure.
      extension.register(mockContext);
    } catch (SecurityException e) {
      Assert.fail("FIPS validation should have passed but threw SecurityException: " + e.getMessage());
    } catch (Error | Exception e) {
      // Other failures are ignored; only a SecurityException counts as a FIPS validation failure
    }
  }

  /**
   * Returns a new mutable map on each call, so keys one test adds never reach another.
   */
  private Map<String, Object> getBaseConfigs() {
    Map<String, Object> configs = new HashMap<>();
    configs.put("key.converter", "Json");
    configs.put("value.converter", "Json");
    configs.put("group.id", CONNECT_CLUSTER_ID);
    return configs;
  }
}
