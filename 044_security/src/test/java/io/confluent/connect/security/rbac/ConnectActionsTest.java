/*
 * Tests which authorization actions ConnectActions returns for given Connect REST methods. Each
 * test builds the inputs the code reads: a UriInfo whose path parameters name the connector, the
 * connector's current config from a mocked ConnectClusterState, and the request body, supplied
 * both as a JSON entity stream and through ConnectRestUtils.setEntity. It then calls
 * actions(method, requestContext) and checks the operations and resource names returned. Stopping
 * a connector must map to Pause. Patch tests compare the patch against the existing config to
 * decide between Scale and Configure. Logging endpoints must map to one cluster-wide action.
 */
package io.confluent.connect.security.rbac;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.security.util.ConnectRestApiMethods;
import io.confluent.connect.security.util.ConnectRestUtils;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.roledefinitions.Operation;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriInfo;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.health.ConnectClusterState;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * The strict MockitoJUnitRunner is used here, unlike the Silent runner in the sibling extension
 * test, so stubbing mismatches are reported rather than ignored.
 */
@RunWith(MockitoJUnitRunner.class)
public class ConnectActionsTest {

  /**
   * Serves as both the "connector" path parameter and the single name in the stubbed cluster
   * state, so the resourceName assertions below can compare against it.
   */
  private static final String CONNECTOR = "connector-under-test";
  /**
   * Passed only to ConnectActions.build. No test inspects the scope carried by the returned
   * actions.
   */
  private static final Scope SCOPE = new Scope.Builder().withKafkaCluster("clstrfck")
      .withCluster("connect-cluster", "idfk").build();

  @Mock
  private ConnectClusterState clusterState;
  @Mock
  private ContainerRequestContext requestContext;
  @Mock
  private UriInfo uriInfo;

  private ConnectActions connectActions;

  @Before
  public void setup() {
    // A MultivaluedHashMap holds lists of values per key. putSingle replaces any existing list
    // with a one-element list, so "connector" resolves to exactly CONNECTOR.
    MultivaluedMap<String, String> pathParams = new MultivaluedHashMap<>();
    pathParams.putSingle("connector", CONNECTOR);
    Mockito.when(uriInfo.getPathParameters()).thenReturn(pathParams);
    // The code under test reaches path parameters through requestContext.getUriInfo(), so both
    // stubs are needed for that chain to resolve.
    Mockito.when(requestContext.getUriInfo()).thenReturn(uriInfo);

    // Rebuilt before every test so no state carries over between tests. Cluster state stubs added
    // later in a test still apply, because the mock is consulted when actions() runs.
    connectActions = ConnectActions.build(SCOPE, clusterState);
  }

  // Stopping a connector must be authorized with the Pause operation on that connector.
  @Test
  public void stopConnectorShouldRequireAuthorization() throws Exception {
    List<Action> actions =
        connectActions.actions(ConnectRestApiMethods.STOP_CONNECTOR, requestContext);

    // Stop is checked in three ways: it is not exempt, it requires Pause, and every returned
    // action targets the connector named in the path.
    Assert.assertFalse("Stopping a connector must not be exempt from authorization",
        actions.isEmpty());
    Assert.assertTrue("Stopping a connector should require the Pause operation",
        actions.stream().anyMatch(a -> ConnectorOperations.PAUSE.equals(a.operation())));
    actions.forEach(a -> Assert.assertEquals(CONNECTOR, a.resourceName()));
  }

  // The patch in this test changes a key other than tasks.max, so it requires Configure only.
  @Test
  public void patchConnectorConfigShouldRequireConfigureWhenValueChanges() throws Exception {
    // The existing tasks.max is "1", and the patch leaves it out. Only connector.class differs, so
    // the change counts as a configuration change and not scaling.
    expectExistingConnector(existingConfig(
        "connector.class", "OriginalConnector",
        "tasks.max", "1"));
    Map<String, String> patch = new HashMap<>();
    patch.put("connector.class", "com.example.SomeConnector");
    expectRequestBody(patch);

    List<Action> actions =
        connectActions.actions(ConnectRestApiMethods.PATCH_CONNECTOR_CONFIG, requestContext);

    Assert.assertFalse("Patching a connector config must not be exempt from authorization",
        actions.isEmpty());
    Assert.assertTrue(actions.stream()
        .anyMatch(a -> ConnectorOperations.CONFIGURE.equals(a.operation())));
    Assert.assertFalse(actions.stream()
        .anyMatch(a -> ConnectorOperations.SCALE.equals(a.operation())));
  }

  // A patch that only modifies tasks.max requires Scale, not Configure.
  @Test
  public void patchConnectorConfigShouldRequireScaleWhenTasksMaxChanges() throws Exception {
    // The patch changes tasks.max from "1" to "4" and touches nothing else. Scale must appear and
    // Configure must not.
    expectExistingConnector(existingConfig(
        "connector.class", "OriginalConnector",
        "tasks.max", "1"));
    Map<String, String> patch = new HashMap<>();
    patch.put("tasks.max", "4");
    expectRequestBody(patch);

    List<Action> actions =
        connectActions.actions(ConnectRestApiMethods.PATCH_CONNECTOR_CONFIG, requestContext);

    Assert.assertFalse(actions.isEmpty());
    Assert.assertTrue(actions.stream()
        .anyMatch(a -> ConnectorOperations.SCALE.equals(a.operation())));
    Assert.assertFalse(actions.stream()
        .anyMatch(a -> ConnectorOperations.CONFIGURE.equals(a.operation())));
  }

  // A patch changing `name` must require the Configure operation like any other config key.
  @Test
  public void patchConnectorConfigShouldRequireAuthorizationForNameChange() throws Exception {
    // The existing config already has name equal to the path's connector. The patch renames it,
    // which must still be authorized.
    expectExistingConnector(existingConfig(
        "connector.class", "OriginalConnector",
        "name", CONNECTOR));
    Map<String, String> patch = new HashMap<>();
    patch.put("name", "some-other-name");
    expectRequestBody(patch);

    List<Action> actions =
        connectActions.actions(ConnectRestApiMethods.PATCH_CONNECTOR_CONFIG, requestContext);

    Assert.assertFalse("A patch changing \"name\" must not be exempt from authorization: "
        + "unlike PUT, PATCH has no REST-layer check tying the config's name to the URL's "
        + "connector name",
        actions.isEmpty());
    Assert.assertTrue(actions.stream()
        .anyMatch(a -> ConnectorOperations.CONFIGURE.equals(a.operation())));
  }

  // Changing tasks.max and another key requires exactly one Scale and one Configure action.
  @Test
  public void patchConnectorConfigShouldRequireBothScaleAndConfigureWhenBothChange()
      throws Exception {
    // Changing both tasks.max (1 to 4) and connector.class must produce exactly two actions. The
    // two anyMatch checks plus size 2 mean one Scale and one Configure.
    expectExistingConnector(existingConfig(
        "connector.class", "OriginalConnector",
        "tasks.max", "1"));
    Map<String, String> patch = new HashMap<>();
    patch.put("tasks.max", "4");
    patch.put("connector.class", "com.example.SomeConnector");
    expectRequestBody(patch);

    List<Action> actions =
        connectActions.actions(ConnectRestApiMethods.PATCH_CONNECTOR_CONFIG, requestContext);

    Assert.assertTrue("Patch changing both tasks.max and another key should require Scale",
        actions.stream().anyMatch(a -> ConnectorOperations.SCALE.equals(a.operation())));
    Assert.assertTrue("Patch changing both tasks.max and another key should require Configure",
        actions.stream().anyMatch(a -> ConnectorOperations.CONFIGURE.equals(a.operation())));
    Assert.assertEquals(2, actions.size());
  }

  // Re-sending the current tasks.max value does not require Scale; the patch still
  // requires Configure.
  @Test
  public void patchConnectorConfigShouldRequireConfigureNotScaleWhenTasksMaxUnchanged()
      throws Exception {
    // The patched tasks.max "1" equals the stored "1", so the diff finds no scaling change. The
    // single action that remains must be Configure.
    expectExistingConnector(existingConfig(
        "connector.class", "OriginalConnector",
        "tasks.max", "1"));
    Map<String, String> patch = new HashMap<>();
    patch.put("tasks.max", "1");
    expectRequestBody(patch);

    List<Action> actions =
        connectActions.actions(ConnectRestApiMethods.PATCH_CONNECTOR_CONFIG, requestContext);

    Assert.assertFalse("Resending the same value for tasks.max should not require Scale, "
        + "matching PutConnectorConfigActionBuilder's diff-based behavior",
        actions.stream().anyMatch(a -> ConnectorOperations.SCALE.equals(a.operation())));
    Assert.assertEquals(1, actions.size());
    Assert.assertTrue("A no-op patch still triggers a real restart, so it should fall back to "
        + "requiring Configure",
        actions.stream().anyMatch(a -> ConnectorOperations.CONFIGURE.equals(a.operation())));
  }

  // An empty patch still requires Configure.
  @Test
  public void patchConnectorConfigShouldRequireConfigureForEmptyPatch() throws Exception {
    expectExistingConnector(existingConfig(
        "connector.class", "OriginalConnector",
        "tasks.max", "1"));
    // An empty map serializes to the JSON "{}". With no keys to diff, the result must still be
    // exactly one Configure action.
    expectRequestBody(new HashMap<>());

    List<Action> actions =
        connectActions.actions(ConnectRestApiMethods.PATCH_CONNECTOR_CONFIG, requestContext);

    Assert.assertEquals(1, actions.size());
    Assert.assertTrue(actions.stream()
        .anyMatch(a -> ConnectorOperations.CONFIGURE.equals(a.operation())));
  }

  // A request body that deserializes to null is handled like an empty patch.
  @Test
  public void patchConnectorConfigShouldRequireConfigureForNullPatch() throws Exception {
    expectExistingConnector(existingConfig(
        "connector.class", "OriginalConnector",
        "tasks.max", "1"));
    // ObjectMapper serializes a null map as the JSON literal null, so the body deserializes to
    // null. That case must give the same single Configure as an empty patch.
    expectRequestBody(null);

    List<Action> actions =
        connectActions.actions(ConnectRestApiMethods.PATCH_CONNECTOR_CONFIG, requestContext);

    Assert.assertEquals("Request body deserializes to null must be handled the same as an "
        + "empty patch rather than NPE", 1, actions.size());
    Assert.assertTrue(actions.stream()
        .anyMatch(a -> ConnectorOperations.CONFIGURE.equals(a.operation())));
  }

  // A connector that doesn't exist yet has no existing config to diff against.
  @Test
  public void patchConnectorConfigShouldRequireConfigureWhenConnectorDoesNotExist()
      throws Exception {
    // Clearing the connector list leaves no existing config to compare against. A patch to a
    // connector that is not listed must still require exactly one Configure.
    Mockito.when(clusterState.connectors()).thenReturn(Collections.emptySet());
    Map<String, String> patch = new HashMap<>();
    patch.put("connector.class", "com.example.SomeConnector");
    expectRequestBody(patch);

    List<Action> actions =
        connectActions.actions(ConnectRestApiMethods.PATCH_CONNECTOR_CONFIG, requestContext);

    Assert.assertEquals(1, actions.size());
    Assert.assertTrue(actions.stream()
        .anyMatch(a -> ConnectorOperations.CONFIGURE.equals(a.operation())));
  }

  // Logging endpoints map to a single cluster-wide ("*") action keyed on the relevant
  // ConnectorOperations logging operation.
  @Test
  public void listLoggersShouldRequireReadLogLevel() throws Exception {
    // List, get, and timeout variants require READ_LOG_LEVEL. Set variants require
    // ALTER_LOG_LEVEL.
    assertSingleLogAction(ConnectRestApiMethods.LIST_LOGGERS,
        ConnectorOperations.READ_LOG_LEVEL);
  }

  @Test
  public void getLoggerShouldRequireReadLogLevel() throws Exception {
    assertSingleLogAction(ConnectRestApiMethods.GET_LOGGER, ConnectorOperations.READ_LOG_LEVEL);
  }

  @Test
  public void listLoggersWithTimeoutsShouldRequireReadLogLevel() throws Exception {
    assertSingleLogAction(ConnectRestApiMethods.LIST_LOGGERS_WITH_TIMEOUTS,
        ConnectorOperations.READ_LOG_LEVEL);
  }

  @Test
  public void setLoggerLevelShouldRequireAlterLogLevel() throws Exception {
    assertSingleLogAction(ConnectRestApiMethods.SET_LOGGER_LEVEL,
        ConnectorOperations.ALTER_LOG_LEVEL);
  }

  @Test
  public void setLoggerLevelWithTimeoutShouldRequireAlterLogLevel() throws Exception {
    assertSingleLogAction(ConnectRestApiMethods.SET_LOGGER_LEVEL_WITH_TIMEOUT,
        ConnectorOperations.ALTER_LOG_LEVEL);
  }

  /**
   * Shared check for logging endpoints: exactly one action, with the expected operation and the
   * resource name "*". These tests stub no body or cluster state, so the result can depend only on
   * the method.
   */
  private void assertSingleLogAction(Method method, Operation expectedOperation)
      throws Exception {
    List<Action> actions = connectActions.actions(method, requestContext);

    Assert.assertEquals("Logging endpoint should map to exactly one authorization action",
        1, actions.size());
    Action action = actions.get(0);
    Assert.assertEquals("Logging endpoint must be authorized with the expected admin operation",
        expectedOperation, action.operation());
    Assert.assertEquals("Logging endpoint must be authorized cluster-wide (all connectors)",
        "*", action.resourceName());
  }

  /**
   * Reads arguments as alternating key and value, so ("tasks.max", "1") gives {tasks.max=1}. An
   * odd count throws ArrayIndexOutOfBoundsException at i + 1, and a repeated key keeps its last
   * value.
   */
  private Map<String, String> existingConfig(String... keyValuePairs) {
    Map<String, String> config = new HashMap<>();
    for (int i = 0; i < keyValuePairs.length; i += 2) {
      config.put(keyValuePairs[i], keyValuePairs[i + 1]);
    }
    return config;
  }

  private void expectExistingConnector(Map<String, String> existingConfig) {
    // Lists only CONNECTOR, so a lookup of the path's connector finds it and connectorConfig
    // returns the given map.
    Mockito.when(clusterState.connectors()).thenReturn(Collections.singleton(CONNECTOR));
    Mockito.when(clusterState.connectorConfig(CONNECTOR)).thenReturn(existingConfig);
  }

  private void expectRequestBody(Map<String, String> body) throws Exception {
    // Serializes the patch exactly as a client would send it, including the null case.
    byte[] bytes = new ObjectMapper().writeValueAsBytes(body);
    // thenReturn hands back this same stream object on every call, so once the code under test
    // reads it to the end, later reads see no bytes.
    Mockito.when(requestContext.getEntityStream()).thenReturn(new ByteArrayInputStream(bytes));
    // Also store the body as the request entity so the code under test can read it back.
    ConnectRestUtils.setEntity(requestContext, body);
  }
}
