/*
 * Unit tests that drive both the request filter and the response filter of ConnectSecurityFilter
 * against mocked JAX-RS contexts. setup grants PRINCIPAL a few connector operations in a
 * MockAuthorizer, stubs the security context to return that principal, and builds a filter from
 * WORKER_CONFIG. Some tests rebuild the filter from an altered worker config. Each test first uses
 * the expect helpers to stub the resource method (which REST endpoint is being handled), the
 * response status, and the response entity or request body. It then calls filterRequest or
 * filterResponse and inspects what the filter produced: a rewritten request stream, a replaced
 * response entity, a config edited in place, or an abort response. The verify and strip helpers at
 * the end define what a correct translation of RBAC credentials into client and converter settings
 * looks like.
 */
package io.confluent.connect.security;

import static org.hamcrest.core.IsInstanceOf.instanceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.connect.avro.AvroConverter;
import io.confluent.connect.json.JsonSchemaConverter;
import io.confluent.connect.protobuf.ProtobufConverter;
import io.confluent.connect.security.config.manipulation.RbacBasicCredentialsManipulator;
import io.confluent.connect.security.rbac.ConnectActions;
import io.confluent.connect.security.rbac.ConnectorOperations;
import io.confluent.connect.security.util.ConnectRestApiMethods;
import io.confluent.connect.security.util.ConnectRestUtils;
import io.confluent.rest.entities.ErrorMessage;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Scope;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.connect.runtime.rest.entities.ConfigInfos;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorInfo;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorStateInfo;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorType;
import org.apache.kafka.connect.runtime.rest.entities.CreateConnectorRequest;
import org.apache.kafka.connect.storage.Converter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ConnectSecurityFilterTest {

  /**
   * Every request in these tests is made as this principal, because setup stubs the security
   * context to return it; only shouldDisallowUnauthenticatedActions overrides that.
   */
  protected static final KafkaPrincipal PRINCIPAL = new KafkaPrincipal("User", "prince");
  /**
   * Passed to each filter as its scope and placed in the Action objects that the connectActions
   * mock returns, so authorization checks are made against this one scope.
   */
  protected static final Scope SCOPE = new Scope.Builder()
      .withKafkaCluster("clstrfck")
      .withCluster("connect-cluster", "idfk")
      .build();
  /**
   * Response body for the list-connectors tests, with four connectors carrying different mixes of
   * info and status entries. Only connectorOne and connectorTwo are granted anything in setup, so
   * the other two must be dropped from a filtered list.
   */
  protected static final Map<String, Object> CONNECTORS = ImmutableMap.of(
      "connectorOne", ImmutableMap.of("info", 1, "status", 2),
      "connectorTwo", ImmutableMap.of("info", "blah", "status", 2),
      "connectorRed", ImmutableMap.of("info", 1),
      "connectorBlue", ImmutableMap.of("status", 5)
  );
  protected static final Collection<String> CONNECTOR_NAMES =
      CONNECTORS.keySet();
  /**
   * Only the keys of this map matter. They are the connectors that setup makes visible, and the
   * expected result of filtering CONNECTORS or CONNECTOR_NAMES; the inner values are never
   * compared.
   */
  protected static final Map<String, Object> VISIBLE_CONNECTORS = ImmutableMap.of(
      "connectorOne", ImmutableMap.of("info", 1),
      "connectorTwo", ImmutableMap.of("status", 1)
  );
  protected static final Collection<String> VISIBLE_CONNECTOR_NAMES =
      VISIBLE_CONNECTORS.keySet();
  /**
   * Base connector config that most tests copy through connectorConfig() and then extend with RBAC
   * credential or converter keys.
   */
  protected static final Map<String, String> CONNECTOR_CONFIG = ImmutableMap.of(
      "connector.class", "io.confluent.connect.elasticsearch.ElasticsearchSinkConnector",
      "topics", "us-west-1-payments",
      "tasks.max", "69",
      "connection.url", "https://eshost3:9200"
  );
  /**
   * The metadata server URL placed in the worker config; verifyRbacSaslJaasConfigTranslation
   * expects it as the metadataServerUrls value of the translated JAAS config.
   */
  protected static final String MDS_URL = "https://localhost:6969";
  /**
   * A reflective handle on dummyMethod, used as a resource method that matches no known REST
   * endpoint; tests use it to reach the filter's generic authorization path.
   */
  protected static Method DUMMY_METHOD;

  static {
    try {
      // getMethod finds only public methods, so dummyMethod must stay public or class
      // initialisation fails with the RuntimeException below.
      DUMMY_METHOD = ConnectSecurityFilterTest.class.getMethod("dummyMethod");
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Failed to locate method used during testing");
    }
  }

  /**
   * Default worker settings. The bootstrap URL feeds the expected JAAS string, and the plain
   * "Json" converters are not among SCHEMA_REGISTRY_CONVERTERS, so no converter credential
   * translation happens unless a test overrides them.
   */
  protected static final Map<String, String> WORKER_CONFIG = ImmutableMap.of(
      "confluent.metadata.bootstrap.server.urls", MDS_URL,
      "key.converter", "Json",
      "value.converter", "Json"
  );

  /**
   * Maps a resource method and request to the list of Actions that must be authorized; tests stub
   * it per method.
   */
  @Mock
  protected ConnectActions connectActions;
  /**
   * Supplies the resource method through expectRequestMethod, which is how the filter is told
   * which endpoint the request hit.
   */
  @Mock
  protected ResourceInfo resourceInfo;
  @Mock
  protected ContainerRequestContext requestContext;
  @Mock
  protected ContainerResponseContext responseContext;

  /**
   * A real MockAuthorizer rather than a Mockito mock, so grants made with allowConnectorOperations
   * decide what the filter sees; should500OnMismatchedReturn replaces it with a Mockito mock.
   */
  protected MockAuthorizer authorizer;
  /**
   * Rebuilt by tests that need a different worker config, after setup has built it from
   * WORKER_CONFIG.
   */
  protected ConnectSecurityFilter connectSecurityFilter;

  /**
   * Captures a replaced list-connectors entity when the response body is a plain collection of
   * names.
   */
  @Captor
  private ArgumentCaptor<Collection<String>> connectorsCaptor;
  /**
   * Captures a replaced list-connectors entity when the response body maps connector names to
   * info/status entries.
   */
  @Captor
  private ArgumentCaptor<Map<String, Map<String, Object>>> connectorsMapCaptor;
  @Captor
  private ArgumentCaptor<ConfigInfos> configInfosCaptor;

  /**
   * Captures the rewritten request body so tests can parse the JSON the filter produced.
   */
  @Captor
  private ArgumentCaptor<InputStream> requestBodyCaptor;

  @Captor
  private ArgumentCaptor<Response> responseCaptor;

  @Before
  public void setup() {
    // The grants below give connectorOne READ_STATUS only and connectorTwo READ_STATUS plus
    // READ_CONFIG. The list-connectors tests rely on this split to see info dropped for
    // connectorOne but kept for connectorTwo.
    authorizer = new MockAuthorizer();
    VISIBLE_CONNECTOR_NAMES
        .forEach(connector -> authorizer.allowConnectorOperations(
            PRINCIPAL, connector, ConnectorOperations.READ_STATUS)
        );
    authorizer.allowConnectorOperations(
        PRINCIPAL, "connectorTwo", ConnectorOperations.READ_CONFIG
    );
    // Stubbing the request's security context is what lets the filter resolve PRINCIPAL for every
    // authorization check.
    final SecurityContext securityContext = mock(SecurityContext.class);
    when(requestContext.getSecurityContext()).thenReturn(securityContext);
    when(securityContext.getUserPrincipal()).thenReturn(PRINCIPAL);

    connectSecurityFilter = newFilter(WORKER_CONFIG);
  }

  /**
   * Builds a filter sharing this test's mocks and authorizer, so changes to the worker config can
   * be tried without touching the other collaborators.
   */
  protected ConnectSecurityFilter newFilter(Map<String, ?> configs) {
    return new ConnectSecurityFilter(
        new ConnectSecurityExtensionConfig(configs),
        SCOPE,
        connectActions,
        authorizer,
        resourceInfo
    );
  }

  /**
   * Returns a mutable copy because CONNECTOR_CONFIG is an ImmutableMap and tests add credential
   * and converter keys to the result.
   */
  protected Map<String, String> connectorConfig() {
    return new HashMap<>(CONNECTOR_CONFIG);
  }

  /**
   * Mutable copy of WORKER_CONFIG for tests that switch off injection or add worker-level
   * converter settings.
   */
  protected Map<String, String> workerConfig() {
    return new HashMap<>(WORKER_CONFIG);
  }

  @Test
  public void shouldInjectRbacConfigs() throws Exception {
    final String connectorClass = "com.github.c0urante.kafka.connect.reddit.RedditSourceConnector";
    final int errorCount = 69;
    expectValidateConfigResponse(
        new ConfigInfos(
            connectorClass,
            errorCount,
            Collections.emptyList(),
            Collections.emptyList()
        )
    );

    // The response is stubbed as a 200 from CONNECTOR_CONFIG_VALIDATE by
    // expectValidateConfigResponse, which is what routes it to the injection logic.
    filterResponse();

    verify(responseContext).setEntity(configInfosCaptor.capture());
    assertEquals(
        "Connector name should be unchanged after RBAC config injection",
        "com.github.c0urante.kafka.connect.reddit.RedditSourceConnector",
        configInfosCaptor.getValue().name()
    );
    assertEquals(
        "Error count should be unchanged after RBAC config injection",
        69,
        configInfosCaptor.getValue().errorCount()
    );
    assertTrue(
        "RBAC group should be injected into config validate response",
        configInfosCaptor.getValue().groups().contains("RBAC")
    );
    assertTrue(
        "RBAC username should be injected into config validate response",
        configInfosCaptor.getValue().values()
            .contains(RbacBasicCredentialsManipulator.RBAC_USERNAME_CONFIG_INFO)
    );
    assertTrue(
        "RBAC password should be injected into config validate response",
        configInfosCaptor.getValue().values()
            .contains(RbacBasicCredentialsManipulator.RBAC_PASSWORD_CONFIG_INFO)
    );

    // Looks up the injected username entry by its key and reads its value; findFirst yields empty
    // if the entry is missing, which also fails the assertion below.
    final Optional<String> usernameValue = configInfosCaptor.getValue().values().stream()
        .filter(configInfo -> configInfo.configKey().name().equals("principal.service.name"))
        .map(configInfo -> configInfo.configValue().value())
        .findFirst();
    assertEquals(
        "RBAC username config value should always be hidden",
        Optional.of("[hidden]"),
        usernameValue
    );

    final Optional<String> passwordValue = configInfosCaptor.getValue().values().stream()
        .filter(configInfo -> configInfo.configKey().name().equals("principal.service.password"))
        .map(configInfo -> configInfo.configValue().value())
        .findFirst();
    assertEquals(
        "RBAC password config value should always be hidden",
        Optional.of("[hidden]"),
        passwordValue
    );
  }

  @Test
  public void shouldNotInjectRbacConfigsWhenDisabled() throws Exception {
    final Map<String, String> configs = workerConfig();
    configs.put("enable.rbac.credential.injection", "false");
    connectSecurityFilter = newFilter(configs);

    final String connectorClass = "com.github.c0urante.kafka.connect.reddit.RedditSourceConnector";
    final int errorCount = 69;
    expectValidateConfigResponse(
        new ConfigInfos(
            connectorClass,
            errorCount,
            Collections.emptyList(),
            Collections.emptyList()
        )
    );

    filterResponse();

    verifyResponseBodyWasNotAltered();
  }

  @Test
  public void shouldTranslateRbacConfigsForConnectorCreateNoSrConverter() throws Exception {
    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);

    expectCreateConnectorRequest(
        CONNECTOR_NAME,
        connectorConfigs,
        CreateConnectorRequest.InitialState.STOPPED
    );

    filterRequest();

    // atLeastOnce allows the filter to set the stream more than once; getValue then returns the
    // last stream set, which is the one parsed below.
    verify(requestContext, atLeastOnce()).setEntityStream(requestBodyCaptor.capture());

    final ObjectMapper objectMapper = new ObjectMapper();
    final CreateConnectorRequest createConnectorRequest = objectMapper.readValue(
        requestBodyCaptor.getValue(),
        CreateConnectorRequest.class
    );
    assertEquals(
        "Connector name should not be modified during RBAC config translation",
        CONNECTOR_NAME,
        createConnectorRequest.name()
    );
    assertEquals(
        "Connector's initial state should be preserved during RBAC config translation",
        CreateConnectorRequest.InitialState.STOPPED,
        createConnectorRequest.initialState()
    );

    verifyRbacSaslJaasConfigTranslation(createConnectorRequest.config());

    // Both sides drop the injected and JAAS keys before comparing. Converter keys are kept (false)
    // because no Schema Registry converter is configured, so they must pass through unchanged.
    assertEquals(
        "No non-RBAC configurations should be changed by RBAC config translation",
        stripAllRbacConfigs(false, connectorConfigs),
        stripAllRbacConfigs(false, createConnectorRequest.config())
    );
  }

  @Test
  public void shouldTranslateRbacConfigsForConnectorCreateWithConnectorSpecificSrConverter()
      throws Exception {
    // Runs the same scenario once for each Schema Registry converter class, sharing one set of
    // mocks across the three iterations.
    for (Class<? extends Converter> converterClass : SCHEMA_REGISTRY_CONVERTERS) {
      testRbacConfigTranslationForConnectorCreateWithConnectorSpecificSrConverter(converterClass);
    }
  }

  /**
   * The converter is set on the connector by fully qualified class name. Translation must then add
   * basic-auth USER_INFO credentials built from the RBAC username and password, and keep the URL
   * and subject-name-strategy settings.
   */
  private void testRbacConfigTranslationForConnectorCreateWithConnectorSpecificSrConverter(
      Class<? extends Converter> converterClass
  ) throws Exception {
    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);

    final Map<String, String> converterConfigs = new HashMap<>();
    converterConfigs.put("key.converter", converterClass.getName());
    converterConfigs.put("key.converter.schema.registry.url", "https://localhost:4761");
    converterConfigs.put(
        "key.converter.key.subject.name.strategy",
        "io.confluent.kafka.serializers.subject.RecordNameStrategy"
    );
    connectorConfigs.putAll(converterConfigs);

    expectCreateConnectorRequest(
        CONNECTOR_NAME,
        connectorConfigs
    );

    filterRequest();

    verify(requestContext, atLeastOnce()).setEntityStream(requestBodyCaptor.capture());

    final ObjectMapper objectMapper = new ObjectMapper();
    final CreateConnectorRequest createConnectorRequest = objectMapper.readValue(
        requestBodyCaptor.getValue(),
        CreateConnectorRequest.class
    );
    assertEquals(
        "Connector name should not be modified during RBAC config translation",
        CONNECTOR_NAME,
        createConnectorRequest.name()
    );

    verifyRbacSaslJaasConfigTranslation(createConnectorRequest.config());

    verifyRbacSrConverterConfigTranslation("key.converter",
        converterConfigs,
        createConnectorRequest.config()
    );

    // Passing true also strips converter keys, since verifyRbacSrConverterConfigTranslation has
    // already checked them and their credential entries are expected to differ from the input.
    assertEquals(
        "No non-RBAC configurations should be changed by RBAC config translation",
        stripAllRbacConfigs(true, connectorConfigs),
        stripAllRbacConfigs(true, createConnectorRequest.config())
    );
  }

  @Test
  public void shouldTranslateRbacConfigsForConnectorCreateWithWorkerLevelSrConverter()
      throws Exception {
    for (Class<? extends Converter> converterClass : SCHEMA_REGISTRY_CONVERTERS) {
      testRbacConfigTranslationForConnectorCreateWithWorkerLevelSrConverter(converterClass);
    }
  }

  /**
   * The converter is set only in the worker config, and by simple class name. The translated
   * connector config must still contain the converter settings with credentials, so the filter has
   * to find the worker-level converter and carry its settings over.
   */
  private void testRbacConfigTranslationForConnectorCreateWithWorkerLevelSrConverter(
      Class<? extends Converter> converterClass
  ) throws Exception {
    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);

    final Map<String, String> converterConfigs = new HashMap<>();
    converterConfigs.put("key.converter", converterClass.getSimpleName());
    converterConfigs.put("key.converter.schema.registry.url", "https://localhost:4761");
    converterConfigs.put(
        "key.converter.key.subject.name.strategy",
        "io.confluent.kafka.serializers.subject.RecordNameStrategy"
    );
    final Map<String, String> workerConfig = workerConfig();
    workerConfig.putAll(converterConfigs);
    // The filter must be rebuilt after the worker config gains the converter keys, because
    // settings are read when the filter is constructed.
    connectSecurityFilter = newFilter(workerConfig);

    expectCreateConnectorRequest(
        CONNECTOR_NAME,
        connectorConfigs
    );

    filterRequest();

    verify(requestContext, atLeastOnce()).setEntityStream(requestBodyCaptor.capture());

    final ObjectMapper objectMapper = new ObjectMapper();
    final CreateConnectorRequest createConnectorRequest = objectMapper.readValue(
        requestBodyCaptor.getValue(),
        CreateConnectorRequest.class
    );
    assertEquals(
        "Connector name should not be modified during RBAC config translation",
        CONNECTOR_NAME,
        createConnectorRequest.name()
    );

    verifyRbacSaslJaasConfigTranslation(createConnectorRequest.config());

    verifyRbacSrConverterConfigTranslation("key.converter",
        converterConfigs,
        createConnectorRequest.config()
    );

    assertEquals(
        "No non-RBAC configurations should be changed by RBAC config translation",
        stripAllRbacConfigs(true, connectorConfigs),
        stripAllRbacConfigs(true, createConnectorRequest.config())
    );
  }

  @Test
  public void shouldTranslateRbacConfigsForSrConverterEvenWhenCredentialsAlreadySuppliedForConnector()
      throws Exception {
    for (Class<? extends Converter> converterClass : SCHEMA_REGISTRY_CONVERTERS) {
      testRbacConfigTranslationForSrConverterEvenWhenCredentialsAlreadySuppliedForConnector(
          converterClass
      );
    }
  }

  /**
   * The connector already carries its own USER_INFO credentials ("different:credentials"). The
   * RBAC translation must replace them with USERNAME:PASSWORD, so that principal.service.* takes
   * precedence.
   */
  private void testRbacConfigTranslationForSrConverterEvenWhenCredentialsAlreadySuppliedForConnector(
      Class<? extends Converter> converterClass
  ) throws Exception {
    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);

    connectorConfigs.put("key.converter.basic.auth.credentials.source", "USER_INFO");
    connectorConfigs.put("key.converter.basic.auth.user.info", "different:credentials");

    // Holds only the class and URL: the pre-supplied credential keys are excluded from the
    // comparison inside verifyRbacSrConverterConfigTranslation, and they must not reappear as
    // pass-through settings.
    final Map<String, String> expectedConverterConfigs = new HashMap<>();
    expectedConverterConfigs.put("key.converter", converterClass.getName());
    expectedConverterConfigs.put("key.converter.schema.registry.url", "https://localhost:4761");

    connectorConfigs.putAll(expectedConverterConfigs);

    expectCreateConnectorRequest(
        CONNECTOR_NAME,
        connectorConfigs
    );

    filterRequest();

    verify(requestContext, atLeastOnce()).setEntityStream(requestBodyCaptor.capture());

    final ObjectMapper objectMapper = new ObjectMapper();
    final CreateConnectorRequest createConnectorRequest = objectMapper.readValue(
        requestBodyCaptor.getValue(),
        CreateConnectorRequest.class
    );
    assertEquals(
        "Connector name should not be modified during RBAC config translation",
        CONNECTOR_NAME,
        createConnectorRequest.name()
    );

    verifyRbacSaslJaasConfigTranslation(createConnectorRequest.config());

    verifyRbacSrConverterConfigTranslation("key.converter",
        expectedConverterConfigs,
        createConnectorRequest.config()
    );

    assertEquals(
        "No non-RBAC configurations should be changed by RBAC config translation",
        stripAllRbacConfigs(true, connectorConfigs),
        stripAllRbacConfigs(true, createConnectorRequest.config())
    );
  }

  @Test
  public void
  shouldTranslateRbacConfigsForSrConverterEvenWhenCredentialsAlreadySuppliedForWorker()
      throws Exception {
    for (Class<? extends Converter> converterClass : SCHEMA_REGISTRY_CONVERTERS) {
      testRbacConfigTranslationForSrConverterEvenWhenCredentialsAlreadySuppliedForWorker(
          converterClass
      );
    }
  }

  /**
   * The worker configures bearer-token auth for the converter. The connector's translated config
   * must still switch to basic USER_INFO credentials, while the worker's other converter settings,
   * the token included, pass through.
   */
  private void testRbacConfigTranslationForSrConverterEvenWhenCredentialsAlreadySuppliedForWorker(
      Class<? extends Converter> converterClass
  ) throws Exception {
    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);

    final Map<String, String> workerConfig = workerConfig();
    // Kept out of expectedConverterConfigs because bearer.auth.credentials.source is one of the
    // keys that verifyRbacSrConverterConfigTranslation excludes before comparing pass-through
    // settings.
    workerConfig.put("key.converter.bearer.auth.credentials.source", "STATIC_TOKEN");

    final Map<String, String> expectedConverterConfigs = new HashMap<>();
    // The token is not an excluded key, so the translated connector config must contain it
    // unchanged.
    expectedConverterConfigs.put("key.converter.bearer.auth.token", "this is a valid jwt token, right?");
    expectedConverterConfigs.put("key.converter", converterClass.getSimpleName());
    expectedConverterConfigs.put("key.converter.schema.registry.url", "https://localhost:4761");
    expectedConverterConfigs.put(
        "key.converter.key.subject.name.strategy",
        "io.confluent.kafka.serializers.subject.RecordNameStrategy"
    );

    workerConfig.putAll(expectedConverterConfigs);

    connectSecurityFilter = newFilter(workerConfig);

    expectCreateConnectorRequest(
        CONNECTOR_NAME,
        connectorConfigs
    );

    filterRequest();

    verify(requestContext, atLeastOnce()).setEntityStream(requestBodyCaptor.capture());

    final ObjectMapper objectMapper = new ObjectMapper();
    final CreateConnectorRequest createConnectorRequest = objectMapper.readValue(
        requestBodyCaptor.getValue(),
        CreateConnectorRequest.class
    );
    assertEquals(
        "Connector name should not be modified during RBAC config translation",
        CONNECTOR_NAME,
        createConnectorRequest.name()
    );

    verifyRbacSaslJaasConfigTranslation(createConnectorRequest.config());

    verifyRbacSrConverterConfigTranslation("key.converter",
        expectedConverterConfigs,
        createConnectorRequest.config()
    );

    assertEquals(
        "No non-RBAC configurations should be changed by RBAC config translation",
        stripAllRbacConfigs(true, connectorConfigs),
        stripAllRbacConfigs(true, createConnectorRequest.config())
    );
  }

  @Test
  public void shouldNotTranslateRbacConfigsForConnectorCreateWhenDisabled() throws Exception {
    final Map<String, String> configs = workerConfig();
    configs.put("enable.rbac.credential.injection", "false");
    connectSecurityFilter = newFilter(configs);

    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);

    expectCreateConnectorRequest(
        CONNECTOR_NAME,
        connectorConfigs
    );

    filterRequest();

    // Checks that the response entity was never replaced; this request-path test makes no
    // assertion on the request stream.
    verifyResponseBodyWasNotAltered();
  }

  @Test
  public void shouldTranslateRbacConfigsForPutConnectorConfigWithNoSrConverter() throws Exception {
    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);

    expectPutConnectorConfigRequest(connectorConfigs);

    filterRequest();

    verify(requestContext, atLeastOnce()).setEntityStream(requestBodyCaptor.capture());

    final ObjectMapper objectMapper = new ObjectMapper();
    final Map<String, String> translatedConfigs = objectMapper.readValue(
        requestBodyCaptor.getValue(),
        ConnectRestUtils.CONNECTOR_CONFIG_TYPE
    );

    verifyRbacSaslJaasConfigTranslation(translatedConfigs);

    assertEquals(
        "No non-RBAC configurations should be changed by RBAC config translation",
        stripAllRbacConfigs(false, connectorConfigs),
        stripAllRbacConfigs(false, translatedConfigs)
    );
  }

  @Test
  public void shouldNotTranslateRbacConfigsForPutConnectorConfigWhenDisabled() throws Exception {
    final Map<String, String> configs = workerConfig();
    configs.put("enable.rbac.credential.injection", "false");
    connectSecurityFilter = newFilter(configs);

    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);

    expectPutConnectorConfigRequest(connectorConfigs);

    filterRequest();

    verifyResponseBodyWasNotAltered();
  }

  @Test
  public void shouldStripSecurityConfigsForListConnectorsResponse() throws Exception {
    authorizer.allowAllOperations();

    final Map<String, String> connector1Configs = connectorConfig();
    connector1Configs.put("principal.service.name", "Mark Summer");
    connector1Configs.put("principal.service.password", "turtleisland4Lyfe!");
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS.forEach(prefix ->
        connector1Configs.put(prefix + "sasl.jaas.config", "some sasl.jaas.config who really cares")
    );

    final String connector1Name = "idklol";
    final ConnectorInfo connector1Info = new ConnectorInfo(
        connector1Name,
        connector1Configs,
        Collections.emptyList(),
        ConnectorType.SINK
    );
    // Expected config for the first connector: the input with every
    // CONNECTOR_CLIENT_SASL_JAAS_CONFIGS entry removed as a key, while the principal.service.*
    // keys remain.
    final Map<String, String> expectedConnector1Configs = new HashMap<>(connector1Configs);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS
        .forEach(expectedConnector1Configs::remove);

    final ConnectorStateInfo connector1State = new ConnectorStateInfo(
        connector1Name,
        new ConnectorStateInfo.ConnectorState("RUNNING", "http://localhost:6969", "", ""),
        Collections.emptyList(),
        ConnectorType.SINK
    );

    final Map<String, String> connector2Configs = connectorConfig();
    connector2Configs.put("principal.service.name", "Giovanni Sollima");
    connector2Configs.put("principal.service.password", "goin4aWalk#nochair");
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS.forEach(prefix ->
        connector2Configs.put(
            prefix + "sasl.jaas.config",
            "some sasl.jaas.config--seriously, who cares"
        )
    );
    // The second connector also uses a Schema Registry converter with basic-auth credentials.
    // Because RBAC credentials are present, those two converter keys are expected to be stripped
    // as well.
    connector2Configs.put("key.converter", AvroConverter.class.getName());
    connector2Configs.put("key.converter.basic.auth.credentials.source", "USER_INFO");
    connector2Configs.put("key.converter.basic.auth.user.info", "foo:bar");

    final String connector2Name = "ydkhaha";
    final ConnectorInfo connector2Info = new ConnectorInfo(
        connector2Name,
        connector2Configs,
        Collections.emptyList(),
        ConnectorType.SINK
    );
    final Map<String, String> expectedConnector2Configs = new HashMap<>(connector2Configs);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS
        .forEach(expectedConnector2Configs::remove);
    expectedConnector2Configs.remove("key.converter.basic.auth.credentials.source");
    expectedConnector2Configs.remove("key.converter.basic.auth.user.info");

    // The third connector has JAAS settings but no principal.service.* keys, so its config is
    // expected back exactly as given.
    final Map<String, String> connector3Configs = connectorConfig();
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS.forEach(prefix ->
        connector3Configs.put(prefix + "sasl.jaas.config",
            "no rbac username/password; this should stick around in the response"
        )
    );

    final String connector3Name = "power-user";
    final ConnectorInfo connector3Info = new ConnectorInfo(
        connector3Name,
        connector3Configs,
        Collections.emptyList(),
        ConnectorType.SINK
    );
    final Map<String, String> expectedConnector3Configs = new HashMap<>(connector3Configs);

    // Builds the map shape of the list-connectors response: connector1 has info and status, and
    // the other two have info only.
    final Map<String, Map<String, Object>> responseBody = new HashMap<>();
    responseBody.computeIfAbsent(connector1Name, k -> new HashMap<>())
        .put("info", connector1Info);
    responseBody.get(connector1Name).put("status", connector1State);
    responseBody.computeIfAbsent(connector2Name, k -> new HashMap<>())
        .put("info", connector2Info);
    responseBody.computeIfAbsent(connector3Name, k -> new HashMap<>())
        .put("info", connector3Info);

    expectRequestMethod(ConnectRestApiMethods.LIST_CONNECTORS);
    expectResponseStatus(Response.Status.OK);

    when(responseContext.getEntity()).thenReturn(responseBody);

    filterResponse();

    // The filter must replace the entity, and then the same names and info/status keys must
    // survive while only the config maps inside ConnectorInfo change.
    verify(responseContext, atLeastOnce()).setEntity(connectorsMapCaptor.capture());

    final Map<String, Map<String, Object>> alteredResponseBody = connectorsMapCaptor.getValue();
    assertEquals(
        "No connectors should be dropped from response body",
        responseBody.keySet(),
        alteredResponseBody.keySet()
    );
    responseBody.forEach((connector, connectorStatusAndInfo) ->
        assertEquals(
            "No connector status or info should be dropped from or added to response body",
            connectorStatusAndInfo.keySet(),
            alteredResponseBody.get(connector).keySet()
        )
    );

    assertEquals(
        "Client configs should be stripped from connector config "
            + "when RBAC credential configs are present",
        expectedConnector1Configs,
        ((ConnectorInfo) alteredResponseBody.get(connector1Name).get("info")).config()
    );
    assertEquals(
        "Connector state should be unaffected",
        connector1State,
        alteredResponseBody.get(connector1Name).get("status")
    );
    assertEquals(
        "Client and Schema Registry-based converter security configs should be stripped from"
            + "connector config when RBAC credential configs are present",
        expectedConnector2Configs,
        ((ConnectorInfo) alteredResponseBody.get(connector2Name).get("info")).config()
    );
    assertEquals(
        "Connector config should be unaffected when no RBAC credential configs are present",
        expectedConnector3Configs,
        ((ConnectorInfo) alteredResponseBody.get(connector3Name).get("info")).config()
    );
  }

  @Test
  public void shouldStripSecurityConfigsForCreateConnectorResponse() throws Exception {
    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS.forEach(prefix ->
        connectorConfigs.put(prefix + "sasl.jaas.config", "some sasl.jaas.config who really cares")
    );

    final ConnectorInfo responseBody = new ConnectorInfo(
        CONNECTOR_NAME,
        connectorConfigs,
        Collections.emptyList(),
        ConnectorType.SINK
    );
    final Map<String, String> expectedConnectorConfigs = new HashMap<>(connectorConfigs);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS
        .forEach(expectedConnectorConfigs::remove);

    expectRequestMethod(ConnectRestApiMethods.CREATE_CONNECTOR);
    expectResponseStatus(Response.Status.OK);

    when(responseContext.getEntity()).thenReturn(responseBody);

    filterResponse();

    // The entity is not replaced, yet responseBody.config() must change, so the filter edits the
    // config map that the ConnectorInfo holds.
    verify(responseContext, never()).setEntity(any());
    assertEquals(
        expectedConnectorConfigs,
        responseBody.config()
    );
  }

  @Test
  public void shouldStripSecurityConfigsForPutConnectorResponse() throws Exception {
    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS.forEach(prefix ->
        connectorConfigs.put(prefix + "sasl.jaas.config", "some sasl.jaas.config who really cares")
    );

    final ConnectorInfo responseBody = new ConnectorInfo(
        CONNECTOR_NAME,
        connectorConfigs,
        Collections.emptyList(),
        ConnectorType.SINK
    );
    final Map<String, String> expectedConnectorConfigs = new HashMap<>(connectorConfigs);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS
        .forEach(expectedConnectorConfigs::remove);

    expectRequestMethod(ConnectRestApiMethods.PUT_CONNECTOR_CONFIG);
    expectResponseStatus(Response.Status.OK);

    when(responseContext.getEntity()).thenReturn(responseBody);

    filterResponse();

    assertEquals(
        expectedConnectorConfigs,
        responseBody.config()
    );
  }

  @Test
  public void shouldStripSecurityConfigsForGetConnectorResponse() throws Exception {
    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS.forEach(prefix ->
        connectorConfigs.put(prefix + "sasl.jaas.config", "some sasl.jaas.config who really cares")
    );

    final ConnectorInfo responseBody = new ConnectorInfo(
        CONNECTOR_NAME,
        connectorConfigs,
        Collections.emptyList(),
        ConnectorType.SINK
    );
    final Map<String, String> expectedConnectorConfigs = new HashMap<>(connectorConfigs);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS
        .forEach(expectedConnectorConfigs::remove);

    expectRequestMethod(ConnectRestApiMethods.GET_CONNECTOR);
    expectResponseStatus(Response.Status.OK);

    when(responseContext.getEntity()).thenReturn(responseBody);

    filterResponse();

    assertEquals(
        expectedConnectorConfigs,
        responseBody.config()
    );
  }

  @Test
  public void shouldStripSecurityConfigsForGetConnectorConfigResponse() throws Exception {
    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS.forEach(prefix ->
        connectorConfigs.put(prefix + "sasl.jaas.config", "some sasl.jaas.config who really cares")
    );

    final Map<String, String> expectedConnectorConfigs = new HashMap<>(connectorConfigs);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS
        .forEach(expectedConnectorConfigs::remove);

    expectRequestMethod(ConnectRestApiMethods.GET_CONNECTOR_CONFIG);
    expectResponseStatus(Response.Status.OK);

    when(responseContext.getEntity()).thenReturn(connectorConfigs);

    filterResponse();

    assertEquals(
        expectedConnectorConfigs,
        connectorConfigs
    );
  }

  @Test
  public void shouldNotTryToStripSecurityConfigsForNonSrConverter() throws Exception {
    final Map<String, String> connectorConfigs = connectorConfig();
    connectorConfigs.put("principal.service.name", USERNAME);
    connectorConfigs.put("principal.service.password", PASSWORD);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS.forEach(prefix ->
        connectorConfigs.put(prefix + "sasl.jaas.config", "some sasl.jaas.config who really cares")
    );

    connectorConfigs.put("key.converter", "Rot16Converter");
    connectorConfigs.put("key.converter.basic.auth.credentials.source", "USER_INFO");
    connectorConfigs.put("key.converter.basic.auth.user.info", "foo:bar");
    final ConnectorInfo responseBody = new ConnectorInfo(
        CONNECTOR_NAME,
        connectorConfigs,
        Collections.emptyList(),
        ConnectorType.SINK
    );

    final Map<String, String> expectedConnectorConfigs = new HashMap<>(connectorConfigs);
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS
        .forEach(expectedConnectorConfigs::remove);

    expectRequestMethod(ConnectRestApiMethods.GET_CONNECTOR);
    expectResponseStatus(Response.Status.OK);

    when(responseContext.getEntity()).thenReturn(responseBody);

    filterResponse();

    assertEquals(
        expectedConnectorConfigs,
        responseBody.config()
    );
  }

  @Test
  public void shouldNotTryToFilterEmptyConnectorsListResponse() throws Exception {
    expectConnectorsRequest(true);

    when(responseContext.getEntity())
        .thenReturn(Collections.emptyList());

    filterResponse();
  }

  @Test
  public void shouldNotTryToFilterEmptyConnectorsMapResponse() throws Exception {
    expectConnectorsRequest(true);

    when(responseContext.getEntity())
        .thenReturn(Collections.emptyMap());

    filterResponse();
  }

  @Test
  public void shouldNotTryToFilterNonConnectorsListRequest() {
    expectResponseStatus(Response.Status.OK);

    // a method that isn't listing connectors
    expectRequestMethod(DUMMY_METHOD);

    filterResponse();

    verify(responseContext, atLeastOnce()).getStatus();
    verifyNoMoreInteractions(responseContext);
    verifyNoMoreInteractions(requestContext);
  }

  @Test
  public void shouldNotTryToFilterConnectorsListOnFailedRequest() {
    expectConnectorsRequest(false);
    filterResponse();
    verify(responseContext, atLeastOnce()).getStatus();
    verifyNoMoreInteractions(responseContext);
    verifyNoMoreInteractions(requestContext);
  }

  @Test
  public void shouldFilterConnectorsListOnSuccessfulRequest() {
    expectConnectorsRequest(true);
    when(responseContext.getEntity()).thenReturn(CONNECTOR_NAMES);

    filterResponse();

    verify(responseContext).setEntity(connectorsCaptor.capture());
    assertConnectorListMatches(VISIBLE_CONNECTOR_NAMES, connectorsCaptor.getValue());
  }

  @Test
  public void shouldFilterConnectorsMapOnSuccessfulRequest() {
    expectConnectorsRequest(true);
    when(responseContext.getEntity()).thenReturn(CONNECTORS);

    filterResponse();

    verify(responseContext).setEntity(connectorsMapCaptor.capture());
    assertConnectorListMatches(VISIBLE_CONNECTOR_NAMES, connectorsMapCaptor.getValue().keySet());
  }

  @Test
  public void shouldFilterConnectorInfoMapOnSuccessfulRequest() {
    expectConnectorsRequest(true);
    when(responseContext.getEntity()).thenReturn(CONNECTORS);

    filterResponse();

    verify(responseContext).setEntity(connectorsMapCaptor.capture());
    assertConnectorListMatches(VISIBLE_CONNECTOR_NAMES, connectorsMapCaptor.getValue().keySet());
    assertFalse(connectorsMapCaptor.getValue().get("connectorOne").containsKey("info"));
    assertTrue(connectorsMapCaptor.getValue().get("connectorOne").containsKey("status"));

    assertTrue(connectorsMapCaptor.getValue().get("connectorTwo").containsKey("info"));
    assertTrue(connectorsMapCaptor.getValue().get("connectorTwo").containsKey("status"));

  }

  @Test
  public void should500OnMismatchedReturn() {
    expectConnectorsRequest(true);
    when(responseContext.getEntity()).thenReturn(CONNECTOR_NAMES);
    // A Mockito mock returning an empty result list for any authorize call, so the result cannot
    // line up with the connectors being checked and the filter must abort.
    authorizer =
        mock(MockAuthorizer.class);
    when(authorizer.authorize(any(), any(), any())).thenReturn(Collections.emptyList());
    connectSecurityFilter = new ConnectSecurityFilter(
        new ConnectSecurityExtensionConfig(workerConfig()),
        SCOPE,
        connectActions,
        authorizer,
        resourceInfo
    );

    filterResponse();

    verify(requestContext).abortWith(responseCaptor.capture());
    // Only the 500 status and error entity are checked; a null message skips the message
    // comparison.
    assertErrorResponseMatches(
        responseCaptor.getValue(),
        Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
        null
    );
  }

  @Test
  public void shouldListConnectorWithAnyPermittedConnectorOperation() {
    final String connector = "replicatorIsTotallyAConnectorCommaNathan";
    final Collection<String> connectors = Collections.singleton(connector);

    ConnectorOperations.ALL.forEach(operation -> {
      // Clears stubs and recorded calls on these two mocks so the single-call setEntity
      // verification below sees only this iteration. requestContext is not reset, which keeps its
      // security-context stub.
      reset(resourceInfo, responseContext);
      authorizer.clear();

      expectResponseStatus(Response.Status.OK);
      expectRequestMethod(ConnectRestApiMethods.LIST_CONNECTORS);

      when(responseContext.getEntity()).thenReturn(connectors);

      // This single grant is the only one added after the authorizer is cleared for this
      // iteration.
      authorizer.allowConnectorOperations(PRINCIPAL, connector, operation);

      filterResponse();

      verify(responseContext).setEntity(connectorsCaptor.capture());
      assertConnectorListMatches(connectors, connectorsCaptor.getValue());
    });
  }

  @Test
  public void shouldAllowActionsThatDoNotRequireAuthorization() throws Exception {
    authorizer.expectAuthorization(false);
    expectRequestMethod(DUMMY_METHOD);
    when(connectActions.actions(DUMMY_METHOD, requestContext)).thenReturn(Collections.emptyList());

    filterRequest();

    verifyNoMoreInteractions(requestContext);
  }

  @Test
  public void shouldAllowAuthorizedActions() throws Exception {
    final String connector = "rotcennoc";
    authorizer.clear();
    authorizer.allowConnectorOperations(
        PRINCIPAL,
        connector,
        ConnectorOperations.PAUSE,
        ConnectorOperations.RESUME
    );

    expectRequestMethod(DUMMY_METHOD);

    when(connectActions.actions(DUMMY_METHOD, requestContext))
        .thenReturn(Stream.of(ConnectorOperations.PAUSE, ConnectorOperations.RESUME)
            .map(op -> new Action(SCOPE, ConnectActions.CONNECTOR_RESOURCE, connector, op))
            .collect(Collectors.toList())
        );

    filterRequest();
  }

  @Test
  public void shouldDisallowUnauthenticatedActions() throws Exception {
    final String connector = "rotcennoc";
    authorizer.clear();
    expectRequestMethod(DUMMY_METHOD);

    when(connectActions.actions(DUMMY_METHOD, requestContext))
        .thenReturn(Stream.of(ConnectorOperations.PAUSE, ConnectorOperations.RESUME)
            .map(op -> new Action(SCOPE, ConnectActions.CONNECTOR_RESOURCE, connector, op))
            .collect(Collectors.toList())
        );

    final SecurityContext securityContext = mock(SecurityContext.class);
    when(securityContext.getUserPrincipal()).thenReturn(null);
    when(requestContext.getSecurityContext()).thenReturn(securityContext);
    final ArgumentCaptor<Response> responseCaptor = ArgumentCaptor.forClass(Response.class);

    filterRequest();

    verify(requestContext).abortWith(responseCaptor.capture());
    assertErrorResponseMatches(
        responseCaptor.getValue(),
        Response.Status.UNAUTHORIZED.getStatusCode(),
        "User not authenticated"
    );
  }

  @Test
  public void shouldDisallowUnauthorizedActions() throws Exception {
    final String connector = "rotcennoc";
    authorizer.clear();
    expectRequestMethod(DUMMY_METHOD);

    when(connectActions.actions(DUMMY_METHOD, requestContext))
        .thenReturn(Stream.of(ConnectorOperations.PAUSE, ConnectorOperations.RESUME)
            .map(op -> new Action(SCOPE, ConnectActions.CONNECTOR_RESOURCE, connector, op))
            .collect(Collectors.toList())
        );

    final ArgumentCaptor<Response> responseCaptor = ArgumentCaptor.forClass(Response.class);

    filterRequest();

    verify(requestContext).abortWith(responseCaptor.capture());
    assertErrorResponseMatches(
        responseCaptor.getValue(),
        Response.Status.FORBIDDEN.getStatusCode(),
        "Unauthorized operation"
    );
  }

  @Test
  public void shouldForbidSetLoggerLevelForPrincipalWithoutAlterLogLevel() throws Exception {
    authorizer.clear();

    expectRequestMethod(ConnectRestApiMethods.SET_LOGGER_LEVEL);

    when(connectActions.actions(ConnectRestApiMethods.SET_LOGGER_LEVEL, requestContext))
        .thenReturn(Collections.singletonList(
            new Action(SCOPE, ConnectActions.CONNECTOR_RESOURCE, "*",
                ConnectorOperations.ALTER_LOG_LEVEL)
        ));

    final ArgumentCaptor<Response> responseCaptor = ArgumentCaptor.forClass(Response.class);

    filterRequest();

    verify(requestContext).abortWith(responseCaptor.capture());
    assertErrorResponseMatches(
        responseCaptor.getValue(),
        Response.Status.FORBIDDEN.getStatusCode(),
        "Unauthorized operation"
    );
  }

  @Test
  public void shouldAllowSetLoggerLevelForPrincipalWithAlterLogLevel() throws Exception {
    authorizer.clear();
    authorizer.allowConnectorOperations(PRINCIPAL, "*", ConnectorOperations.ALTER_LOG_LEVEL);

    expectRequestMethod(ConnectRestApiMethods.SET_LOGGER_LEVEL);

    when(connectActions.actions(ConnectRestApiMethods.SET_LOGGER_LEVEL, requestContext))
        .thenReturn(Collections.singletonList(
            new Action(SCOPE, ConnectActions.CONNECTOR_RESOURCE, "*",
                ConnectorOperations.ALTER_LOG_LEVEL)
        ));

    filterRequest();

    verify(requestContext, never()).abortWith(any());
  }

  /**
   * Runs the request-side filter, which authorizes the resolved actions and may rewrite or abort
   * the request.
   */
  protected void filterRequest() throws Exception {
    connectSecurityFilter.filter(requestContext);
  }

  /**
   * Runs the response-side filter, which may filter, replace or edit the entity, or abort through
   * the request context.
   */
  protected void filterResponse() {
    connectSecurityFilter.filter(requestContext, responseContext);
  }

  /**
   * With ok false the status is 401, which the filter treats as a failed request and leaves
   * unfiltered.
   */
  protected void expectConnectorsRequest(boolean ok) {
    expectResponseStatus(ok ? Response.Status.OK : Response.Status.UNAUTHORIZED);
    expectRequestMethod(ConnectRestApiMethods.LIST_CONNECTORS);
  }

  protected void expectValidateConfigResponse(ConfigInfos configInfos) throws IOException {
    expectResponseStatus(Response.Status.OK);
    expectRequestMethod(ConnectRestApiMethods.CONNECTOR_CONFIG_VALIDATE);

    when(responseContext.getEntity()).thenReturn(configInfos);
  }

  /**
   * The create stub sets the resource method and serialises a CreateConnectorRequest as the body;
   * this overload passes an explicit initial state so tests can check it survives translation.
   */
  protected void expectCreateConnectorRequest(
      String connectorName,
      Map<String, String> connectorConfigs,
      CreateConnectorRequest.InitialState initialState
  ) throws IOException {
    expectRequestMethod(ConnectRestApiMethods.CREATE_CONNECTOR);
    expectRequestBody(new CreateConnectorRequest(connectorName, connectorConfigs, initialState));
  }

  /**
   * Same as above with a null initial state.
   */
  protected void expectCreateConnectorRequest(
      String connectorName,
      Map<String, String> connectorConfigs
  ) throws IOException {
    expectRequestMethod(ConnectRestApiMethods.CREATE_CONNECTOR);
    expectRequestBody(new CreateConnectorRequest(connectorName, connectorConfigs, null));
  }

  protected void expectPutConnectorConfigRequest(
      Map<String, String> connectorConfigs
  ) throws IOException {
    expectRequestMethod(ConnectRestApiMethods.PUT_CONNECTOR_CONFIG);
    expectRequestBody(connectorConfigs);
  }

  protected void expectRequestMethod(Method method) {
    when(resourceInfo.getResourceMethod()).thenReturn(method);
  }

  /**
   * Stubs the entity stream with the JSON bytes of the body that ObjectMapper writes, and also
   * passes the object to ConnectRestUtils.setEntity for the same mocked context.
   */
  protected void expectRequestBody(Object body) throws IOException {
    when(requestContext.getEntityStream()).thenReturn(
        new ByteArrayInputStream(new ObjectMapper().writeValueAsBytes(body))
    );
    ConnectRestUtils.setEntity(requestContext, body);
  }

  protected void expectResponseStatus(Response.Status status) {
    when(responseContext.getStatus()).thenReturn(status.getStatusCode());
  }

  /**
   * The size check catches duplicates, which the set comparison alone would hide; for example, a
   * result of [a, a, b] against [a, b] passes the first assertion and fails the second.
   */
  protected void assertConnectorListMatches(Collection<String> expected, Collection<String> actual) {
    assertEquals(new HashSet<>(expected), new HashSet<>(actual));
    assertEquals(expected.size(), actual.size());
  }

  protected void verifyResponseBodyWasNotAltered() {
    verify(responseContext, never()).setEntity(any());
  }

  protected void verifyRbacSaslJaasConfigTranslation(
      Map<String, String> translatedConfigs
  ) {
    // The expected value for every client JAAS key: an OAuthBearerLoginModule line carrying the
    // RBAC username, password and MDS_URL, each quoted.
    final String expectedSaslJaasConfig = String.format(
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
            + "username=\"%s\" password=\"%s\" metadataServerUrls=\"%s\";",
        USERNAME,
        PASSWORD,
        MDS_URL
    );
    RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS.forEach(config ->
        assertEquals(
            String.format(
                "RBAC username and password properties should be translated into %s property",
                config
            ),
            expectedSaslJaasConfig,
            translatedConfigs.get(config)
        )
    );
  }

  /**
   * Checks that the converter keeps its class, switches to USER_INFO, and receives
   * "USERNAME:PASSWORD" as user info. It then checks that every other key under the prefix, apart
   * from the three credential keys, matches converterConfigs exactly.
   */
  protected void verifyRbacSrConverterConfigTranslation(
      String converterPrefix,
      Map<String, String> converterConfigs,
      Map<String, String> translatedConfigs
  ) {
    assertEquals(
        "Converter class should be configured",
        converterConfigs.get(converterPrefix),
        translatedConfigs.get(converterPrefix)
    );

    assertEquals(
        "Converter should be configured to use user-provided basic auth credentials",
        "USER_INFO",
        translatedConfigs.get(converterPrefix + ".basic.auth.credentials.source")
    );

    assertEquals(
        "Converter should be configured with basic auth credentials",
        USERNAME + ":" + PASSWORD,
        translatedConfigs.get(converterPrefix + ".basic.auth.user.info")
    );

    assertEquals(
        "Non-security converter configs should be allowed to pass through config translation",
        converterConfigs,
        translatedConfigs.entrySet()
            .stream()
            .filter(e -> {
              // The bare prefix key holds the converter class and is part of the expected
              // pass-through settings.
              if (e.getKey().equals(converterPrefix)) {
                return true;
              }
              // Requiring the dot keeps keys such as "key.converterX" or "value.converter.*" out
              // of the comparison.
              if (!e.getKey().startsWith(converterPrefix + ".")) {
                return false;
              }

              // Strips "key.converter." so the remaining suffix can be compared with the
              // credential key names, e.g. "key.converter.basic.auth.user.info" becomes
              // "basic.auth.user.info".
              final String strippedConfig = e.getKey().substring(converterPrefix.length() + 1);
              return !strippedConfig.equals("basic.auth.credentials.source")
                  && !strippedConfig.equals("bearer.auth.credentials.source")
                  && !strippedConfig.equals("basic.auth.user.info");
            })
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
    );
  }

  /**
   * Removes the injected principal keys and the JAAS keys, and when stripConverterConfigs is true
   * also every key.converter/value.converter key. This leaves only the settings that translation
   * must not touch, so input and output can be compared directly.
   */
  protected Map<String, String> stripAllRbacConfigs(
      boolean stripConverterConfigs,
      Map<String, String> connectorConfig
  ) {
    return connectorConfig.entrySet()
        .stream()
        .filter(e -> !isInjectedRbacConfig(e.getKey())
            && !RbacBasicCredentialsManipulator.CONNECTOR_CLIENT_SASL_JAAS_CONFIGS.contains(e.getKey())
            && (!stripConverterConfigs || !isConverterConfig(e.getKey()))
        )
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  protected static boolean isInjectedRbacConfig(String configName) {
    return configName != null && (
        configName.equals("principal.service.name")
            || configName.equals("principal.service.password")
    );
  }

  /**
   * Matches the bare converter keys and any key under them followed by a dot; null yields false.
   */
  protected static boolean isConverterConfig(String configName) {
    return configName != null && (
        configName.equals("key.converter")
            || configName.equals("value.converter")
            || configName.startsWith("key.converter.")
            || configName.startsWith("value.converter.")
    );
  }

  /**
   * The HTTP status and the ErrorMessage code must both equal errorCode; the message is compared
   * only when a non-null one is given.
   */
  protected void assertErrorResponseMatches(Response response, int errorCode, String message) {
    assertEquals(response.getStatus(), errorCode);
    assertThat(response.getEntity(), instanceOf(ErrorMessage.class));
    final ErrorMessage entity = (ErrorMessage) response.getEntity();
    assertEquals(errorCode, entity.getErrorCode());
    if (message != null) {
      assertEquals(message, entity.getMessage());
    }
  }

  /**
   * The Schema Registry-backed converters that trigger converter credential translation. Tests
   * name them by full class name at connector level and by simple name at worker level.
   */
  public static final Collection<Class<? extends Converter>> SCHEMA_REGISTRY_CONVERTERS =
      ImmutableSet.of(
          AvroConverter.class,
          JsonSchemaConverter.class,
          ProtobufConverter.class
      );

  /**
   * Reused as the connector name in the create, PUT and get-response tests.
   */
  public static final String CONNECTOR_NAME = "idklol";
  public static final String USERNAME = "Mark Summer";
  public static final String PASSWORD = "turtleIsland4Lyfe!";

  /**
   * Exists only as the reflection target for DUMMY_METHOD; it must stay public and take no
   * arguments for getMethod("dummyMethod") to find it.
   */
  public void dummyMethod() {

  }
}
