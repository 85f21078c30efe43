/*
 * Tests SecurityMetadataAuthorizer against a real EmbeddedAuthorizer that is started in setUp with
 * a mock RBAC provider. Each test grants roles or ACLs by writing straight into that provider's
 * DefaultAuthCache through RbacTestUtils. It then expects each call either to return normally, to
 * throw AuthorizationException (checked by verifyAuthorizationFailure), or, for aclAccess, to
 * return true or false. The mocked SecurityContext names the caller, while any KafkaPrincipal
 * argument names the user whose access is being asked about. tearDown closes the authorizer and
 * checks that its threads have stopped.
 */
package io.confluent.rbacapi;

import static io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer.ALTER;
import static io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer.ALTER_ACCESS;
import static io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer.DESCRIBE;
import static io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer.DESCRIBE_ACCESS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.security.auth.provider.ConfluentProvider;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.test.utils.RbacTestUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;
import org.eclipse.jetty.security.AbstractLoginService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class SecurityMetadataAuthorizerTest {

  @Mock
  private SecurityContext aliceContext;
  @Mock
  private SecurityContext bobContext;

  /**
   * All three scopes share one organisation and differ only by Kafka cluster, so a binding on one
   * cluster must not leak to another.
   */
  private final Scope clusterA = new Scope.Builder("testOrg").withKafkaCluster("clusterA").build();
  private final Scope clusterB = new Scope.Builder("testOrg").withKafkaCluster("clusterB").build();
  /**
   * Passed to the authorizer's constructor as its default scope, which the two-argument
   * authorizeSecurityMetadataAccess checks against.
   */
  private final Scope metadataCluster = new Scope.Builder("testOrg")
      .withKafkaCluster("metadataCluster")
      .build();

  private final KafkaPrincipal alice = new KafkaPrincipal("User", "Alice");
  private final KafkaPrincipal bob = new KafkaPrincipal("User", "Bob");

  /**
   * The literal pattern "testtopic" falls under the prefixed pattern "test" below, while
   * "sometopic" does not; the tests rely on that split.
   */
  private final ResourcePattern topicResource =
      new ResourcePattern(new ResourceType("Topic"), "testtopic", PatternType.LITERAL);
  private final ResourcePattern topicPrefix =
      new ResourcePattern(new ResourceType("Topic"), "test", PatternType.PREFIXED);
  /**
   * Single-action lists on clusterA, used to ask whether another user may read or write testtopic.
   */
  private final List<Action> topicRead = Collections.singletonList(
      new Action(clusterA, new ResourceType("Topic"), "testtopic", new Operation("Read")));
  private final List<Action> topicWrite = Collections.singletonList(
      new Action(clusterA, new ResourceType("Topic"), "testtopic", new Operation("Write")));

  private EmbeddedAuthorizer embeddedAuthorizer;
  private DefaultAuthCache authCache;
  private SecurityMetadataAuthorizer metadataAuthorizer;

  @Before
  public void setUp() throws Exception {
    // Must run before the stubbing below, or the @Mock fields are still null.
    MockitoAnnotations.initMocks(this);
    Mockito.when(aliceContext.getUserPrincipal())
        .thenReturn(new AbstractLoginService.UserPrincipal("Alice", null));
    Mockito.when(bobContext.getUserPrincipal())
        .thenReturn(new AbstractLoginService.UserPrincipal("Bob", null));
    embeddedAuthorizer = new EmbeddedAuthorizer();
    Map<String, Object> props = new HashMap<>();
    // The same provider name is used later to fetch the provider and reach its cache.
    props.put("confluent.authorizer.access.rule.providers", "MOCK_RBAC");
    props.put("confluent.metadata.server.listeners", "http://127.0.0.1:8090");
    props.put("bootstrap.servers", "localhost:9092");
    props.put("confluent.security.event.logger.exporter.kafka.topic.create", "false");
    embeddedAuthorizer.configure(props);
    ConfluentAuthorizerServerInfo authServerInfo = KafkaTestUtils
        .serverInfo("clusterA", SecurityProtocol.PLAINTEXT);
    embeddedAuthorizer.configureServerInfo(authServerInfo);
    // start returns a future; get blocks until startup finishes, so the cache exists before any
    // test writes bindings into it.
    embeddedAuthorizer
        .start(authServerInfo, props, () -> {
        })
        .get();

    ConfluentProvider rbacProvider =
        (ConfluentProvider) embeddedAuthorizer.accessRuleProvider("MOCK_RBAC");
    // Bindings written into this cache are what the embedded authorizer consults, so tests need no
    // running metadata service.
    authCache = (DefaultAuthCache) rbacProvider.authStore().authCache();

    metadataAuthorizer = new SecurityMetadataAuthorizer(embeddedAuthorizer, metadataCluster);
  }

  @After
  public void tearDown() throws Exception {
    // The check is needed because setUp can fail before the field is assigned.
    if (embeddedAuthorizer != null) {
      embeddedAuthorizer.close();
    }
    // Runs after close so that threads still left by the authorizer fail the test.
    KafkaTestUtils.verifyThreadCleanup();
  }

  @Test
  public void testAuthorizeRequest() throws Exception {
    // Alice can read only testtopic, not sometopic.
    RbacTestUtils.updateRoleBinding(authCache, alice, "DeveloperRead", clusterA,
        Collections.singleton(topicResource));

    List<Action> actions = Arrays.asList(
        new Action(clusterA, new ResourceType("Topic"), "sometopic", new Operation("Read")),
        new Action(clusterA, new ResourceType("Topic"), "testtopic", new Operation("Read")),
        new Action(clusterA, new ResourceType("Topic"), "sometopic", new Operation("Describe")),
        new Action(clusterA, new ResourceType("Topic"), "testtopic", new Operation("Describe")));
    // The caller asks about herself and the call passes, even though the action list includes
    // topics she cannot read.
    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, alice, actions);

    // Bob has no bindings, yet asking about himself still passes.
    metadataAuthorizer.authorizeAuthorizeRequest(bobContext, bob, actions);

    // Asking about another user fails while Alice holds only DeveloperRead.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, bob, actions));

    // UserAdmin on clusterA with no resources is enough to ask about Bob.
    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin", clusterA, Collections.emptySet());
    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, bob, actions);

    // Bob has gained nothing, so asking about Alice still fails.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeAuthorizeRequest(bobContext, alice, actions));
  }

  @Test
  public void testResourceOwnerAuthorize() throws Exception {
    // Ownership of every topic starting with "test" on clusterA.
    RbacTestUtils.updateRoleBinding(authCache, alice, "ResourceOwner", clusterA,
        Collections.singleton(topicPrefix));

    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, alice, topicRead);
    // Alice may ask about Bob for testtopic alone, because the single action falls under her
    // prefix.
    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, bob, topicWrite);

    List<Action> actions = Arrays.asList(
        new Action(clusterA, new ResourceType("Topic"), "sometopic", new Operation("Read")),
        new Action(clusterA, new ResourceType("Topic"), "testtopic", new Operation("Read")),
        new Action(clusterA, new ResourceType("Topic"), "sometopic",
            new Operation("DescribeConfigs")),
        new Action(clusterA, new ResourceType("Topic"), "testtopic",
            new Operation("DescribeConfigs")));
    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, alice, actions);

    metadataAuthorizer.authorizeAuthorizeRequest(bobContext, bob, actions);

    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeAuthorizeRequest(bobContext, alice, actions));

    // Fails because the list also holds sometopic actions, which Alice's prefix does not cover.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, bob, actions));
  }

  /**
   * An Action built from a prefixed pattern is rejected with IllegalArgumentException before any
   * access check.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testPrefixedResourceAuthorize() throws Exception {
    Action action = new Action(clusterA, topicPrefix, new Operation("Read"));
    metadataAuthorizer.authorizeAuthorizeRequest(aliceContext, bob, Collections.singletonList(action));
  }

  @Test
  public void testSecurityMetadataAccess() throws Exception {
    // Alice has no binding yet, so DESCRIBE fails.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeSecurityMetadataAccess(aliceContext, clusterA, DESCRIBE));

    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin", clusterA, Collections.emptySet());
    metadataAuthorizer.authorizeSecurityMetadataAccess(aliceContext, clusterA, DESCRIBE);

    // The UserAdmin binding is scoped to clusterA, so clusterB is refused.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeSecurityMetadataAccess(aliceContext, clusterB, DESCRIBE));

    // The same UserAdmin binding also allows ALTER on clusterA.
    metadataAuthorizer.authorizeSecurityMetadataAccess(aliceContext, clusterA, ALTER);
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeSecurityMetadataAccess(aliceContext, clusterB, ALTER));
  }

  @Test
  public void testSecurityMetadataAccessDefaultScope() throws Exception {
    // With no scope argument the check uses metadataCluster, where Alice has nothing yet.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeSecurityMetadataAccess(aliceContext, DESCRIBE));

    // Binding on metadataCluster, the default scope, rather than clusterA.
    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin", metadataCluster,
        Collections.emptySet());
    metadataAuthorizer.authorizeSecurityMetadataAccess(aliceContext, DESCRIBE);
  }

  @Test
  public void testResourcePatternAccess() throws Exception {
    RbacTestUtils.updateRoleBinding(authCache, alice, "ResourceOwner", clusterA,
        Collections.singleton(topicPrefix));

    // Both the literal topic and the prefix itself fall under Alice's owned prefix.
    metadataAuthorizer.authorizeResourceAccess(aliceContext, clusterA,
        Collections.singleton(topicResource), DESCRIBE_ACCESS);

    metadataAuthorizer.authorizeResourceAccess(aliceContext, clusterA,
        Collections.singleton(topicPrefix), DESCRIBE_ACCESS);

    // Ownership holds only on clusterA.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeResourceAccess(aliceContext, clusterB,
            Collections.singleton(topicResource), DESCRIBE_ACCESS));

    Collection<ResourcePattern> anotherResource =
        Collections.singleton(new ResourcePattern(new ResourceType("Topic"), "sometopic", PatternType.LITERAL));
    // "sometopic" does not start with "test", so ownership does not cover it.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeResourceAccess(aliceContext, clusterA,
            anotherResource, DESCRIBE_ACCESS));

    // UserAdmin on clusterB grants ALTER_ACCESS for both patterns without any resource ownership
    // there.
    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin", clusterB, Collections.emptySet());
    metadataAuthorizer.authorizeResourceAccess(aliceContext, clusterB,
        Collections.singleton(topicResource), ALTER_ACCESS);
    metadataAuthorizer.authorizeResourceAccess(aliceContext, clusterB,
        Collections.singleton(topicPrefix), ALTER_ACCESS);
  }

  @Test
  public void testResourcePatternFilterAccess() throws Exception {
    ResourceType topicType = new ResourceType("Topic");
    // topic1 uses PatternType.ANY for "testtopic"; topic2 is the literal "sometopic", outside
    // Alice's prefix.
    ResourcePatternFilter topic1 = new ResourcePatternFilter(topicType, "testtopic", PatternType.ANY);
    ResourcePatternFilter topic2 = new ResourcePatternFilter(topicType, "sometopic", PatternType.LITERAL);
    RbacTestUtils.updateRoleBinding(authCache, alice, "ResourceOwner", clusterA,
        Collections.singleton(topicPrefix));

    // Filters converted from owned patterns, and the ANY filter on testtopic, all pass
    // ALTER_ACCESS for the owner.
    metadataAuthorizer.authorizeFilteredAccess(aliceContext, clusterA,
        Collections.singleton(topicResource.toFilter()), ALTER_ACCESS);

    metadataAuthorizer.authorizeFilteredAccess(aliceContext, clusterA,
        Collections.singleton(topicPrefix.toFilter()), ALTER_ACCESS);

    metadataAuthorizer.authorizeFilteredAccess(aliceContext, clusterA,
        Collections.singleton(topic1), ALTER_ACCESS);

    // Filter on sometopic fails because it lies outside the owned prefix.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeFilteredAccess(aliceContext, clusterA,
            Collections.singleton(topic2), ALTER_ACCESS));

    // UserAdmin then allows DESCRIBE_ACCESS on the sometopic filter that failed above.
    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin", clusterA, Collections.emptySet());
    metadataAuthorizer.authorizeFilteredAccess(aliceContext, clusterA,
        Collections.singleton(topic2), DESCRIBE_ACCESS);

    // Bob owns the literal "*" topic pattern, which covers sometopic in the call below.
    RbacTestUtils.updateRoleBinding(authCache, bob, "ResourceOwner", clusterA,
        Collections.singleton(new ResourcePattern(topicType, "*", PatternType.LITERAL)));
    metadataAuthorizer.authorizeFilteredAccess(bobContext, clusterA,
        Collections.singleton(topic2), ALTER_ACCESS);

    // A filter with a null name is accepted for DESCRIBE_ACCESS by Alice, who is UserAdmin on
    // clusterA.
    ResourcePatternFilter nullName = new ResourcePatternFilter(topicType, null, PatternType.LITERAL);
    metadataAuthorizer.authorizeFilteredAccess(aliceContext, clusterA,
        Collections.singleton(nullName), DESCRIBE_ACCESS);
    // Even with ownership of "*", Bob is refused ALTER_ACCESS on the null-name filter.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeFilteredAccess(bobContext, clusterA,
            Collections.singleton(nullName), ALTER_ACCESS));
  }

  @Test
  public void testAclSecurityMetadataAccess() {
    // aclAccess reports the outcome as a boolean instead of throwing.
    assertFalse(metadataAuthorizer.aclAccess(aliceContext,
        clusterA, topicResource, DESCRIBE, DESCRIBE_ACCESS));

    // A clusterA UserAdmin binding with no resources turns the same query true.
    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin", clusterA, Collections.emptySet());

    assertTrue(metadataAuthorizer.aclAccess(aliceContext,
        clusterA, topicResource, DESCRIBE, DESCRIBE_ACCESS));

    // The binding does not reach clusterB.
    assertFalse(metadataAuthorizer.aclAccess(aliceContext,
        clusterB, topicResource, DESCRIBE, DESCRIBE_ACCESS));

    // authorizeAclAccess is the throwing form of the same check.
    metadataAuthorizer.authorizeAclAccess(aliceContext, clusterA,
        topicResource, ALTER, ALTER_ACCESS);
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeAclAccess(aliceContext,
            clusterB, topicResource, ALTER, ALTER_ACCESS));
  }

  @Test
  public void testAclResourcePatternAccess() {
    RbacTestUtils.updateRoleBinding(authCache, alice, "ResourceOwner", clusterA,
        Collections.singleton(topicPrefix));

    // Ownership of the "test" prefix makes ACL access true for testtopic and for the prefix
    // pattern itself.
    assertTrue(metadataAuthorizer.aclAccess(aliceContext,
        clusterA, topicResource, DESCRIBE, DESCRIBE_ACCESS));
    assertTrue(metadataAuthorizer.aclAccess(aliceContext,
        clusterA, topicPrefix, DESCRIBE, DESCRIBE_ACCESS));
    assertFalse(metadataAuthorizer.aclAccess(aliceContext,
        clusterB, topicResource, DESCRIBE, DESCRIBE_ACCESS));

    ResourcePattern anotherResource =
        new ResourcePattern(new ResourceType("Topic"), "sometopic", PatternType.LITERAL);
    // sometopic lies outside the owned prefix, so access is false.
    assertFalse(metadataAuthorizer.aclAccess(aliceContext, clusterA,
        anotherResource, DESCRIBE, DESCRIBE_ACCESS));

    // UserAdmin on clusterB allows ALTER ACL access there for both the literal and the prefixed
    // pattern.
    RbacTestUtils.updateRoleBinding(authCache, alice, "UserAdmin", clusterB, Collections.emptySet());
    metadataAuthorizer.authorizeAclAccess(aliceContext, clusterB,
        topicResource, ALTER, ALTER_ACCESS);
    metadataAuthorizer.authorizeAclAccess(aliceContext, clusterB,
        topicPrefix, ALTER, ALTER_ACCESS);
  }

  @Test
  public void testAclWithClusterAcl() {
    assertFalse(metadataAuthorizer.aclAccess(aliceContext,
        clusterA, topicResource, DESCRIBE, DESCRIBE_ACCESS));

    // A cluster resource whose type name comes from Kafka's CLUSTER enum, with the name
    // "kafka-cluster".
    ResourcePattern clusterResource = new ResourcePattern(
        new ResourceType(org.apache.kafka.common.resource.ResourceType.CLUSTER.name()),
        "kafka-cluster", PatternType.LITERAL);
    // ACL rule letting Alice run Describe on that cluster resource from host 127.0.0.1.
    AclRule describe = new AclRule(alice, PermissionType.ALLOW, "127.0.0.1", new Operation("Describe"));
    RbacTestUtils.updateAclBinding(authCache, clusterResource, clusterA, Collections.singleton(describe));

    // The cluster-level Describe ACL alone makes topic ACL DESCRIBE true, with no role binding.
    assertTrue(metadataAuthorizer.aclAccess(aliceContext,
        clusterA, topicResource, DESCRIBE, DESCRIBE_ACCESS));
    // The ACL was bound on clusterA only, so clusterB stays false.
    assertFalse(metadataAuthorizer.aclAccess(aliceContext,
        clusterB, topicResource, DESCRIBE, DESCRIBE_ACCESS));

    // A Describe ACL does not give ALTER, and none exists on clusterB yet.
    verifyAuthorizationFailure(() ->
        metadataAuthorizer.authorizeAclAccess(aliceContext,
            clusterB, topicResource, ALTER, ALTER_ACCESS));
    AclRule alter = new AclRule(alice, PermissionType.ALLOW, "127.0.0.1", new Operation("Alter"));
    // After a cluster-level Alter ACL on clusterB, ALTER passes for both literal and prefixed
    // topic patterns.
    RbacTestUtils.updateAclBinding(authCache, clusterResource, clusterB, Collections.singleton(alter));

    metadataAuthorizer.authorizeAclAccess(aliceContext, clusterB,
        topicResource, ALTER, ALTER_ACCESS);
    metadataAuthorizer.authorizeAclAccess(aliceContext, clusterB,
        topicPrefix, ALTER, ALTER_ACCESS);
  }

  /**
   * Only AuthorizationException counts as the expected failure; if the call returns, fail throws
   * an AssertionError that is not caught here, and any other exception also propagates and fails
   * the test.
   */
  private void verifyAuthorizationFailure(Runnable runnable) {
    try {
      runnable.run();
      fail("Authorization did not fail");
    } catch (AuthorizationException e) {
      // Ignore
    }
  }
}
