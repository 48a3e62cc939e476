/*
 * Tests ConnectSecretRegistryFilter from both sides: its request filter, which authorizes the
 * Actions that SecretRegistryActions derives for the matched resource method, and its response
 * filter, which prunes a returned list of paths. setup gives a MockAuthorizer READ grants on two
 * of four paths for a user principal, points the mocked request's security context at that
 * principal, and makes the four-path list the response entity. Each test stubs the resource method
 * and status through the helpers, runs filterRequest or filterResponse, and checks the outcome on
 * the mocks: setEntity receives the trimmed list, or abortWith receives a 401 or 403 response.
 * Group tests swap in a mocked JwtPrincipal whose claims carry group names.
 */
package io.confluent.connect.secretregistry;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.connect.secretregistry.rbac.SecretRegistryActions;
import io.confluent.connect.secretregistry.rbac.SecretRegistryOperations;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.roledefinitions.Operation;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ConnectSecretRegistryFilterTest {
  
  /**
   * Default principal returned by the security context; setup grants it READ on VISIBLE_PATHS
   * only.
   */
  protected static final KafkaPrincipal PRINCIPAL = new KafkaPrincipal("User", "prince");
  /**
   * group2 is listed in the groups claim of the JWT group tests, so grants to this principal are
   * expected to reach the user.
   */
  protected static final KafkaPrincipal PRESENT_GROUP_PRINCIPAL = new KafkaPrincipal("Group", "group2");
  /**
   * group3 is never in the groups claim, so grants to this principal must not reach the user.
   */
  protected static final KafkaPrincipal ABSENT_GROUP_PRINCIPAL = new KafkaPrincipal("Group", "group3");
  /**
   * The same scope is given to the filter and to every Action built here, so authorizer lookups
   * line up with the grants.
   */
  protected static final Scope SCOPE = new Scope.Builder().withKafkaCluster("clusterOne").withCluster("connect-cluster", "clusterTypeOne").build();
  /**
   * Entity stubbed as the response body in setup; filtering it with the default grants should
   * leave VISIBLE_PATHS, 2 of these 4.
   */
  protected static final List<String> PATHS = Arrays.asList(
      "pathOne",
      "pathTwo",
      "pathRed",
      "pathBlue"
  );
  protected static final List<String> VISIBLE_PATHS = Arrays.asList(
      "pathOne",
      "pathBlue"
  );
  /**
   * Reflective handle to dummyMethod, used wherever a test needs a resource method other than
   * LIST_PATHS_METHOD.
   */
  protected static Method DUMMY_METHOD;
  static {
    try {
      // getMethod finds only public methods, so dummyMethod must stay public; a lookup failure
      // throws at class load and every test then fails.
      DUMMY_METHOD = ConnectSecretRegistryFilterTest.class.getMethod("dummyMethod");
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Failed to locate method used during testing");
    }
  }

  /**
   * Decides which Actions a request needs; tests stub it per method and request.
   */
  @Mock protected SecretRegistryActions secretRegistryActions;
  /**
   * Supplies the matched resource method that the filter compares with LIST_PATHS_METHOD.
   */
  @Mock protected ResourceInfo resourceInfo;
  @Mock protected ContainerRequestContext requestContext;
  @Mock protected ContainerResponseContext responseContext;

  /**
   * A real object rather than a Mockito mock, so grants accumulate across calls until clear()
   * empties them.
   */
  protected MockAuthorizer authorizer;
  protected ConnectSecretRegistryFilter connectSecretRegistryFilter;

  /**
   * Created in setup; group tests restub its principal with a JwtPrincipal.
   */
  protected SecurityContext securityContext;

  /**
   * Captures the collection handed to responseContext.setEntity.
   */
  @Captor private ArgumentCaptor<Collection<String>> pathsCaptor;

  @Before
  public void setup() {
    authorizer = new MockAuthorizer();
    VISIBLE_PATHS.forEach(path -> authorizer.allowPathOperations(PRINCIPAL, path, SecretRegistryOperations.READ));

    securityContext = Mockito.mock(SecurityContext.class);
    Mockito.when(requestContext.getSecurityContext()).thenReturn(securityContext);
    Mockito.when(securityContext.getUserPrincipal()).thenReturn(PRINCIPAL);

    Mockito.when(responseContext.getEntity())
            .thenReturn(PATHS);

    // The filter gets the scope, the action resolver, the authorizer and the resource info, in
    // that order.
    connectSecretRegistryFilter = new ConnectSecretRegistryFilter(
        SCOPE,
        secretRegistryActions,
        authorizer,
        resourceInfo
    );
  }

  @Test
  public void shouldNotTryToFilterNonPathsListRequest() {
    expectResponseStatus(Response.Status.OK);
    expectRequestMethod(DUMMY_METHOD);
    // Status is OK, so only the non-list method should make the filter stop.
    filterResponse();

    // Make sure we only tried to retrieve the response status and bail out
    Mockito.verify(responseContext, Mockito.atLeastOnce()).getStatus();
    // Because requestContext is checked too, the filter must not even read the security context
    // for non-list methods.
    Mockito.verifyNoMoreInteractions(responseContext);
    Mockito.verifyNoMoreInteractions(requestContext);
  }

  @Test
  public void shouldNotTryToFilterPathsListOnFailedRequest() {
    // Passing false stubs 401 with the list method, so only the status should stop the filtering.
    expectPathsRequest(false);
    filterResponse();

    // Make sure we only tried to retrieve the response status and bail out
    Mockito.verify(responseContext, Mockito.atLeastOnce()).getStatus();
    Mockito.verifyNoMoreInteractions(responseContext);
    Mockito.verifyNoMoreInteractions(requestContext);
  }

  @Test
  public void shouldFilterPathsListOnSuccessfulRequest() {
    expectPathsRequest(true);
    filterResponse();

    Mockito.verify(responseContext).setEntity(pathsCaptor.capture());
    // Only pathOne and pathBlue carry the READ grant, so pathTwo and pathRed must be dropped.
    assertPathListMatches(VISIBLE_PATHS, pathsCaptor.getValue());
  }

  @Test
  public void shouldListPathWithAnyPermittedPathOperation() {
    String path = "replicatorIsTotallyAPathCommaNathan";
    Collection<String> paths = Collections.singleton(path);
    // Each iteration grants exactly one operation; for example, with only DELETE granted the path
    // must still be listed, so any single operation is enough.
    SecretRegistryOperations.ALL.forEach(operation -> {
      // Reset drops stubbings and recorded calls, so verify(setEntity) sees just this iteration's
      // call; requestContext is not reset and keeps its security-context stub.
      Mockito.reset(resourceInfo, responseContext);
      // Without clearing, grants from earlier iterations would make later ones pass regardless.
      authorizer.clear();

      expectResponseStatus(Response.Status.OK);
      expectRequestMethod(ConnectSecretRegistryFilter.LIST_PATHS_METHOD);
      Mockito.when(responseContext.getEntity()).thenReturn(paths);

      authorizer.allowPathOperations(PRINCIPAL, path, operation);

      filterResponse();

      Mockito.verify(responseContext).setEntity(pathsCaptor.capture());
      assertPathListMatches(paths, pathsCaptor.getValue());

    });
  }

  @Test
  public void shouldAllowActionsThatDoNotRequireAuthorization() throws Exception {
    authorizer.expectAuthorization(false);
    expectRequestMethod(DUMMY_METHOD);
    // No actions are required, so the request should pass with no authorization.
    Mockito.when(secretRegistryActions.actions(DUMMY_METHOD, requestContext))
            .thenReturn(Collections.emptyList());
    filterRequest();
    // The filter must neither read the security context nor call abortWith when there is nothing
    // to authorize.
    Mockito.verifyNoMoreInteractions(requestContext);
  }

  @Test
  public void shouldAllowAuthorizedActions() throws Exception {
    String path = "rotcennoc";
    authorizer.clear();
    // The grants cover exactly the two operations the request needs on this path.
    authorizer.allowPathOperations(PRINCIPAL, path, SecretRegistryOperations.READ, SecretRegistryOperations.DELETE);
    expectRequestMethod(DUMMY_METHOD);
    Mockito.when(secretRegistryActions.actions(DUMMY_METHOD, requestContext))
            .thenReturn(
                    Stream.of(
                            SecretRegistryOperations.READ,
                            SecretRegistryOperations.DELETE
                    ).map(operation -> new Action(
                            SCOPE,
                            SecretRegistryActions.SECRET_RESOURCE,
                            path,
                            operation
                    )).collect(Collectors.toList())
            );
    // Nothing is verified afterwards, so the test only checks that filtering completes without
    // throwing.
    filterRequest();
  }

  @Test
  public void shouldAllowAuthorizedActionsForGroups() throws Exception {
    String path = "rotcennoc";

    //Build JWT Token mock
    JwtPrincipal jwtPrincipal = createMockedJwtPrincipal("Confluent", "prince", "groups", "group1", "group2");
    
    authorizer.clear();
    authorizer.allowPathOperations(PRESENT_GROUP_PRINCIPAL, path, SecretRegistryOperations.READ, SecretRegistryOperations.DELETE);
    expectRequestMethod(DUMMY_METHOD);
    // Overrides the PRINCIPAL stub from setup for this test.
    Mockito.when(securityContext.getUserPrincipal()).thenReturn(jwtPrincipal);

    Mockito.when(secretRegistryActions.actions(DUMMY_METHOD, requestContext))
            .thenReturn(
                    Stream.of(
                            SecretRegistryOperations.READ,
                            SecretRegistryOperations.DELETE
                    ).map(operation -> new Action(
                            SCOPE,
                            SecretRegistryActions.SECRET_RESOURCE,
                            path,
                            operation
                    )).collect(Collectors.toList())
            );
    filterRequest();

    // With no user-level grants, passing here means the filter credited the grants held by group2
    // through the JWT groups claim.
    Mockito.verify(requestContext, Mockito.never()).abortWith(Mockito.any());
  }

  @Test
  public void shouldDisallowUnauthenticatedActions() throws Exception {
    String path = "rotcennoc";
    authorizer.clear();
    expectRequestMethod(DUMMY_METHOD);
    Mockito.when(secretRegistryActions.actions(DUMMY_METHOD, requestContext))
            .thenReturn(
                    Stream.of(
                            SecretRegistryOperations.READ,
                            SecretRegistryOperations.DELETE
                    ).map(operation -> new Action(
                            SCOPE,
                            SecretRegistryActions.SECRET_RESOURCE,
                            path,
                            operation
                    )).collect(Collectors.toList())
            );

    // Test the case where the request is not authenticated
    SecurityContext securityContext = Mockito.mock(SecurityContext.class);
    // This local context shadows the field and returns no principal, so the request is
    // unauthenticated.
    Mockito.when(securityContext.getUserPrincipal()).thenReturn(null);
    // Replacing the stub makes the filter see the unauthenticated context rather than the one
    // built in setup.
    Mockito.when(requestContext.getSecurityContext()).thenReturn(securityContext);

    ArgumentCaptor<Response> responseCaptor = ArgumentCaptor.forClass(Response.class);
    filterRequest();
    // Missing authentication must abort with 401, not 403.
    Mockito.verify(requestContext).abortWith(responseCaptor.capture());
    Assert.assertEquals(
            Response.Status.UNAUTHORIZED.getStatusCode(),
            responseCaptor.getValue().getStatus()
    );
  }

  @Test
  public void shouldDisallowUnauthorizedActions() throws Exception {
    String path = "rotcennoc";
    // The authorizer holds no grants, so an authenticated request for READ and DELETE must be
    // refused.
    authorizer.clear();
    expectRequestMethod(DUMMY_METHOD);
    Mockito.when(secretRegistryActions.actions(DUMMY_METHOD, requestContext))
            .thenReturn(
                    Stream.of(
                            SecretRegistryOperations.READ,
                            SecretRegistryOperations.DELETE
                    ).map(operation -> new Action(
                            SCOPE,
                            SecretRegistryActions.SECRET_RESOURCE,
                            path,
                            operation
                    )).collect(Collectors.toList())
            );

    ArgumentCaptor<Response> responseCaptor = ArgumentCaptor.forClass(Response.class);
    filterRequest();
    // An authenticated principal lacking permission is aborted with 403.
    Mockito.verify(requestContext).abortWith(responseCaptor.capture());
    Assert.assertEquals(
            Response.Status.FORBIDDEN.getStatusCode(),
            responseCaptor.getValue().getStatus()
    );
  }

  @Test
  public void shouldDisallowUnauthorizedActionsForGroups() throws Exception {
    String path = "rotcennoc";

    //Build Mocked Jwt Token
    JwtPrincipal jwtPrincipal = createMockedJwtPrincipal("Confluent", "notprince", "groups", "group1", "group2");
    
    authorizer.clear();
    authorizer.allowPathOperations(ABSENT_GROUP_PRINCIPAL, path, SecretRegistryOperations.READ, SecretRegistryOperations.DELETE);
    expectRequestMethod(DUMMY_METHOD);
    Mockito.when(securityContext.getUserPrincipal()).thenReturn(jwtPrincipal);

    Mockito.when(secretRegistryActions.actions(DUMMY_METHOD, requestContext))
            .thenReturn(
                    Stream.of(
                            SecretRegistryOperations.READ,
                            SecretRegistryOperations.DELETE
                    ).map(operation -> new Action(
                            SCOPE,
                            SecretRegistryActions.SECRET_RESOURCE,
                            path,
                            operation
                    )).collect(Collectors.toList())
            );

    ArgumentCaptor<Response> responseCaptor = ArgumentCaptor.forClass(Response.class);
    filterRequest();
    // Grants to a group outside the claim must not count, giving 403.
    Mockito.verify(requestContext).abortWith(responseCaptor.capture());
    Assert.assertEquals(
            Response.Status.FORBIDDEN.getStatusCode(),
            responseCaptor.getValue().getStatus()
    );
  }


  /**
   * Runs the request-side filter.
   */
  protected void filterRequest() throws Exception {
    connectSecretRegistryFilter.filter(
        requestContext
    );
  }

  /**
   * Runs the response-side filter against the stubbed response entity.
   */
  protected void filterResponse() {
    connectSecretRegistryFilter.filter(
        requestContext,
        responseContext
    );
  }

  /**
   * false selects 401 specifically; the method is always the list method.
   */
  protected void expectPathsRequest(boolean ok) {
    expectResponseStatus(
        ok ? Response.Status.OK : Response.Status.UNAUTHORIZED
    );
    expectRequestMethod(ConnectSecretRegistryFilter.LIST_PATHS_METHOD);
  }

  protected void expectRequestMethod(Method method) {
    Mockito.when(resourceInfo.getResourceMethod()).thenReturn(method);
  }

  protected void expectResponseStatus(Response.Status status) {
    Mockito.when(responseContext.getStatus()).thenReturn(status.getStatusCode());
  }

  /**
   * Set equality ignores order and the size check catches duplicates: [a, a] and [a] are equal as
   * sets but have sizes 2 and 1.
   */
  protected void assertPathListMatches(Collection<String> expected, Collection<String> actual) {
    Assert.assertEquals(new HashSet<>(expected), new HashSet<>(actual));
    Assert.assertEquals(expected.size(), actual.size());
  }

  /**
   * The public signature with no parameters is what the static getMethod lookup depends on.
   */
  public void dummyMethod() {
    // Do nothing, useful for testing non-paths requests
  }

  /**
   * Builds a mocked JwtPrincipal whose claims map holds the issuer under iss and the groups as a
   * List under groupsClaimName; getName returns the subject.
   */
  private JwtPrincipal createMockedJwtPrincipal(String issuer, String subject, String groupsClaimName, String... groups) {
    JwtPrincipal jwtPrincipal = Mockito.mock(JwtPrincipal.class);
    // A double-brace anonymous HashMap subclass fills the claims in its instance initializer.
    Mockito.when(jwtPrincipal.jwtClaims()).thenReturn(new HashMap<String, Object>(){{
        put("iss", issuer);
        put(groupsClaimName, Arrays.asList(groups));
    }});
    Mockito.when(jwtPrincipal.getName()).thenReturn(subject);
    return jwtPrincipal;
  }
}
