/*
 * Integration tests that check which role bindings the managed-resources lookup of the metadata
 * service returns to a caller. setUp starts an LDAP server with no users, creates the broker user
 * and the second user, builds RBAC clusters configured for LDAP with the broker user, looks up the
 * service port and waits until the broker user's client answers. Every test then takes a fresh
 * user and a fresh Kafka scope from unique integers, grants bindings through the broker user's
 * client and queries as the test user with its own client. The assertions cover which principals
 * and bindings come back and the boolean flag on each returned binding.
 */
package integration.rbacapi.api.v1;

import static org.awaitility.Awaitility.given;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.RoleCrudUtil.assignClusterRole;
import static utils.RoleCrudUtil.userPrincipal;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * Rows from the parallel data providers may run at the same time against the shared clusters,
 * which is why each test works in its own scope with its own user.
 */
@Test(groups = "classParallelTests")
public class ManagedResourceLookupTest {

  /**
   * Created in LDAP and passed to the cluster config, this user's client makes every grant in the
   * class and also serves as the readiness probe in setUp.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * A second LDAP user whose bindings act as other principals' bindings, which the caller may or
   * may not be allowed to see.
   */
  private static final KafkaPrincipal USER_ADMIN = userPrincipal("cross_cluster_user_admin");
  /**
   * Set in setUp and shut down in teardownClass; not static, so it lives with the test class
   * instance.
   */
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;
  /**
   * Static, written once in setUp and read by buildRestApi, so no client can be built before setUp
   * has run.
   */
  private static int actualMdsPort;
  private static V1RbacRestApi brokerUserClient;
  /**
   * A fixed scope that differs from every per-test scope; only the resource-type test grants into
   * it.
   */
  private static final MdsScope KAFKA_CLUSTER = ScopeBuilder.withKafka("kafka1").build();

  /**
   * Builds a client for the given principal, passing the principal name as both of the last two
   * arguments, the same way the broker client is built.
   */
  private static V1RbacRestApi buildRestApi(KafkaPrincipal principal) {
    return V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        principal.getName(),
        principal.getName()
    );
  }

  @BeforeClass
  public void setUp() throws Exception {

    // The server starts with no users, so every principal used later must be created through
    // ldapCrud first.
    ldapServer = LdapServer.defaultServerNoUsers().start();

    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Both users must exist before the clusters start, because the broker user authenticates
    // against this LDAP server.
    ldapCrud.createUsers(Arrays.asList(BROKER_USER, USER_ADMIN.getName()));

    rbacClusters = new RbacClusters(
        KafkaConfigTool.justLDAPv1(
            actualLdapPort,
            BROKER_USER
        )
    );
    // The port is only known once the clusters exist; teardownClass releases it.
    actualMdsPort = lookupActualMdsPort(rbacClusters);

    brokerUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        BROKER_USER,
        BROKER_USER
    );
    // ConnectException is ignored while the service is still starting; if getRoleNames does not
    // succeed within 30 seconds, Awaitility throws and setUp fails.
    given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());

  }

  @AfterClass
  public void teardownClass() {
    // Stops LDAP, shuts down the clusters, then releases the port that setUp looked up.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }


  /**
   * Each row is a cluster role and the flag expected on every returned cluster binding: true for
   * SystemAdmin and UserAdmin, false for SecurityAdmin.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterRolesWithDescribeAccessListManagedClusterBindings() {
    return new Object[][] {
        {"SystemAdmin", true},
        {"UserAdmin", true},
        {"SecurityAdmin", false},
    };
  }

  /**
   * Both the caller's binding and USER_ADMIN's UserAdmin binding must be listed, and both carry
   * the same flag, so the flag follows the caller's role rather than the listed role. Example:
   * with SecurityAdmin, USER_ADMIN's UserAdmin binding comes back with false.
   */
  @Test(dataProvider = "clusterRolesWithDescribeAccessListManagedClusterBindings")
  public void test_clusterRolesWithDescribeAccessListManagedClusterBindings(String role, boolean canAlterAccess)
      throws IOException {

    // Unique user and scope names keep parallel rows from seeing each other's bindings.
    KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    MdsScope testScope = ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());
    // Gives the scope a binding held by another principal, which the caller's role decides whether
    // it can see.
    assignClusterRole(brokerUserClient, testScope, USER_ADMIN, "UserAdmin");
    assignClusterRole(brokerUserClient, testScope, testUserPrincipal, role);

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);

    // The null second argument means no resource type is given; the resource-type test passes
    // "Topic" in this position instead.
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(
            testUserPrincipal,
            null,
            testScope)
        .execute();

    assertEquals(200L, response.code());
    Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedClusterBinding>> result = response.body().getClusterRoleBindings();
    // Exactly two principals are expected, USER_ADMIN and the caller; no other principal holds a
    // cluster role in this fresh scope.
    assertEquals(2L, result.size());
    List<ManagedRoleBindings.ManagedClusterBinding> userAdminRoles = result.get(USER_ADMIN);
    assertEquals(1L, userAdminRoles.size());
    assertEquals(new ManagedRoleBindings.ManagedClusterBinding("UserAdmin", canAlterAccess), userAdminRoles.get(0));

    List<ManagedRoleBindings.ManagedClusterBinding> testUserRoles = result.get(testUserPrincipal);
    assertEquals(1L, testUserRoles.size());
    assertEquals(new ManagedRoleBindings.ManagedClusterBinding(role, canAlterAccess), testUserRoles.get(0));
  }


  /**
   * Each row is a cluster role whose holder gets back no cluster bindings at all.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding() {
    return new Object[][] {
        {"ClusterAdmin"},
        {"Operator"}
    };
  }

  /**
   * Same setup as the previous test, but the lookup result must be empty even though the caller
   * holds a cluster role in the scope.
   */
  @Test(dataProvider = "clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding")
  public void test_clusterRolesWithoutDescribeAccessDoNotListAnyManagedClusterBinding(String role) throws IOException {

    KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    MdsScope testScope = ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());
    assignClusterRole(brokerUserClient, testScope, USER_ADMIN, "UserAdmin");
    assignClusterRole(brokerUserClient, testScope, testUserPrincipal, role);

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);

    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(
            testUserPrincipal,
            null,
            testScope)
        .execute();

    assertEquals(200L, response.code());
    Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedClusterBinding>> result =
        response.body().getClusterRoleBindings();
    // An empty map, which leaves out the caller's own binding as well as USER_ADMIN's.
    assertEquals(0L, result.size());

  }

  /**
   * ResourceOwner on a resource of type Cluster is a resource binding, not a cluster role, so the
   * cluster-binding map must stay empty although USER_ADMIN holds UserAdmin in the scope.
   */
  @Test
  public void test_resourceOwnerRoleOnClusterTypeShouldNotListClusterRoleBindings() throws IOException {

    KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    MdsScope testScope = ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());
    assignClusterRole(brokerUserClient, testScope, USER_ADMIN, "UserAdmin");
    // Granted with the resource grant call, not assignClusterRole, so it appears among the
    // resource bindings.
    assignUserResourceRole(
        testScope,
        testUserPrincipal,
        "ResourceOwner",
        Arrays.asList(
            new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
        )
    );

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);

    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(
            testUserPrincipal,
            null,
            testScope)
        .execute();

    assertEquals(200L, response.code());
    Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedClusterBinding>> result =
        response.body().getClusterRoleBindings();
    assertEquals(0L, result.size());

  }

  /**
   * Owning a Cluster-type resource must not expose topic bindings: neither the caller's own
   * DeveloperRead bindings nor USER_ADMIN's may be returned.
   */
  @Test
  public void test_resourceOwnerRoleOnClusterTypeListShouldNotManagedOtherResourceBindings() throws IOException {

    KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    MdsScope testScope = ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    // Kept in a variable so the expected binding below is built from the same pattern that was
    // granted.
    ResourcePattern kafkaCluster = new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL);

    assignUserResourceRole(
        testScope,
        testUserPrincipal,
        "ResourceOwner",
        Collections.singletonList(kafkaCluster)
    );

    // These are the caller's own topic bindings, and they must still be absent from the result.
    assignUserResourceRole(
        testScope,
        testUserPrincipal,
        "DeveloperRead",
        Arrays.asList(
            new ResourcePattern("Topic", "t2", PatternType.LITERAL),
            new ResourcePattern("Topic", "t1", PatternType.LITERAL)
        )
    );

    assignUserResourceRole(
        testScope,
        USER_ADMIN,
        "DeveloperRead",
        Arrays.asList(
            new ResourcePattern("Topic", "t4", PatternType.LITERAL),
            new ResourcePattern("Topic", "t3", PatternType.LITERAL)
        )
    );

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);

    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(
            testUserPrincipal,
            null,
            testScope)
        .execute();

    assertEquals(200L, response.code());
    Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedResourceBinding>> result = response.body().getResourceRoleBindings();
    // One principal with one binding: only the caller's ResourceOwner on the cluster pattern, with
    // flag true.
    assertEquals(1L, result.size());
    assertEquals(1L, result.get(testUserPrincipal).size());
    assertEquals(
        new ManagedRoleBindings.ManagedResourceBinding("ResourceOwner", kafkaCluster, true),
        result.get(testUserPrincipal).get(0)
    );
  }

  /**
   * Owning literal topic t1 should expose other principals' bindings on t1 and nothing on t2 or
   * t3.
   */
  @Test
  public void test_resourceOwnerRoleOnLiteralTopicListOtherUsersBindingsOnThatTopic() throws IOException {

    KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    MdsScope testScope = ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    // ImmutableMap.of keeps insertion order, so the caller's grant is made first; each role's list
    // is sent in one request.
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> addRoleBindings = ImmutableMap.of(
        testUserPrincipal, ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(
                new ResourcePattern("Topic", "t1", PatternType.LITERAL)
            )
        ),
        USER_ADMIN, ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "t1", PatternType.LITERAL),
                new ResourcePattern("Topic", "t2", PatternType.LITERAL),
                new ResourcePattern("Topic", "t3", PatternType.LITERAL)
            )
        )
    );

    // Makes one grant call per principal and role, with every pattern for that role sent in a
    // single request.
    for (KafkaPrincipal principal : addRoleBindings.keySet()) {
      for (String role : addRoleBindings.get(principal).keySet()) {
        List<ResourcePattern> resources =  addRoleBindings.get(principal).get(role);
        assignUserResourceRole(testScope, principal, role, resources);
      }
    }

    // USER_ADMIN keeps only t1 here, because t2 and t3 are not owned by the caller.
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> expectedResults = ImmutableMap.of(
        testUserPrincipal, ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(
                new ResourcePattern("Topic", "t1", PatternType.LITERAL)
            )
        ),
        USER_ADMIN, ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "t1", PatternType.LITERAL)
            )
        )
    );

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);

    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(
            testUserPrincipal,
            null,
            testScope)
        .execute();

    assertEquals(200L, response.code());
    Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedResourceBinding>> result =
        response.body().getResourceRoleBindings();
    // The size check covers principals only; the per-principal bindings are checked in the loop
    // below.
    assertEquals(expectedResults.keySet().size(), result.size());

    for (KafkaPrincipal principal : expectedResults.keySet()) {
      Map<String, List<ResourcePattern>> rolesAndResources = expectedResults.get(principal);
      // Every expected binding is built with flag true, so each returned binding must carry true
      // to match.
      List<ManagedRoleBindings.ManagedResourceBinding> expectedRolesAndResources = new ArrayList<>();
      for (String role : rolesAndResources.keySet()) {
        rolesAndResources.get(role).forEach(resource -> expectedRolesAndResources.add(
            new ManagedRoleBindings.ManagedResourceBinding(role, resource, true)
        ));
      }
      // The check runs one way: every binding returned for the principal must appear in the
      // expected list.
      assertTrue(
          String.format("Expected: %s, \nbut got: %s ", expectedRolesAndResources, result.get(principal)),
          expectedRolesAndResources.containsAll(result.get(principal))
      );
    }

  }


  /**
   * The prefixed pattern "stream" covers stream1 and stream2, so USER_ADMIN's bindings on those
   * should be listed, while USER_ADMIN's ResourceOwner on s1 falls outside the prefix.
   */
  @Test
  public void test_resourceOwnerRoleOnPrefixedTopicListOtherUsersBindingsOnThosePrefixedTopics()
      throws IOException {

    KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    MdsScope testScope = ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> addRoleBindings = ImmutableMap.of(
        testUserPrincipal, ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(
                new ResourcePattern("Topic", "stream", PatternType.PREFIXED)
            )
        ),
        USER_ADMIN, ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
            ),
            "DeveloperWrite",
            Arrays.asList(
                new ResourcePattern("Topic", "stream2", PatternType.LITERAL)
            ),
            "ResourceOwner",
            Arrays.asList(
                new ResourcePattern("Topic", "s1", PatternType.LITERAL)
            )
        )
    );

    for (KafkaPrincipal principal : addRoleBindings.keySet()) {
      for (String role : addRoleBindings.get(principal).keySet()) {
        List<ResourcePattern> resources =  addRoleBindings.get(principal).get(role);
        assignUserResourceRole(testScope, principal, role, resources);
      }
    }

    // s1 is left out of USER_ADMIN's expected bindings because it does not start with the owned
    // prefix.
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> expectedResults = ImmutableMap.of(
        testUserPrincipal, ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(
                new ResourcePattern("Topic", "stream", PatternType.PREFIXED)
            )
        ),
        USER_ADMIN, ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
            ),
            "DeveloperWrite",
            Arrays.asList(
                new ResourcePattern("Topic", "stream2", PatternType.LITERAL)
            )
        )
    );

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);

    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(
            testUserPrincipal,
            null,
            testScope)
        .execute();

    assertEquals(200L, response.code());
    Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedResourceBinding>> result =
        response.body().getResourceRoleBindings();
    assertEquals(expectedResults.keySet().size(), result.size());

    for (KafkaPrincipal principal : expectedResults.keySet()) {
      Map<String, List<ResourcePattern>> rolesAndResources = expectedResults.get(principal);
      List<ManagedRoleBindings.ManagedResourceBinding> expectedRolesAndResources = new ArrayList<>();
      for (String role : rolesAndResources.keySet()) {
        rolesAndResources.get(role).forEach(resource -> expectedRolesAndResources.add(
            new ManagedRoleBindings.ManagedResourceBinding(role, resource, true)
        ));
      }
      assertTrue(
          String.format("Expected: %s, \nbut got: %s ", expectedRolesAndResources, result.get(principal)),
          expectedRolesAndResources.containsAll(result.get(principal))
      );
    }

  }


  /**
   * Here the flag differs from binding to binding for the same caller: SecurityAdmin and
   * DeveloperRead come back false, ResourceOwner on t2 comes back true.
   */
  @Test
  public void test_listRoleBindingsThatIncludeDifferentAlterAccess() throws IOException {

    KafkaPrincipal testUserPrincipal = userPrincipal("testUserPrincipal-" + TestIndependenceUtil.getUniqueInteger());
    MdsScope testScope = ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    ResourcePattern t1 = new ResourcePattern("Topic", "t1", PatternType.LITERAL);
    ResourcePattern t2 = new ResourcePattern("Topic", "t2", PatternType.LITERAL);

    // The cluster role is granted in the same fresh scope as the resource roles below.
    assignClusterRole(brokerUserClient, testScope, testUserPrincipal, "SecurityAdmin");
    assignUserResourceRole(testScope, testUserPrincipal, "DeveloperRead", Arrays.asList(t1));
    assignUserResourceRole(testScope, testUserPrincipal, "ResourceOwner", Arrays.asList(t2));

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);

    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(
            testUserPrincipal,
            null,
            testScope)
        .execute();

    assertEquals(200L, response.code());

    Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedClusterBinding>> clusterRoleBindings =
        response.body().getClusterRoleBindings();
    Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedResourceBinding>> resourceRoleBindings =
        response.body().getResourceRoleBindings();

    // Only the caller holds bindings in this scope, so both maps have one key.
    assertEquals(1L, clusterRoleBindings.keySet().size());
    assertEquals(1L, clusterRoleBindings.get(testUserPrincipal).size());
    assertEquals(
        new ManagedRoleBindings.ManagedClusterBinding("SecurityAdmin", false),
        clusterRoleBindings.get(testUserPrincipal).get(0)
    );

    assertEquals(1L, resourceRoleBindings.keySet().size());
    assertEquals(2L, resourceRoleBindings.get(testUserPrincipal).size());

    // Keyed by role so the checks do not depend on list order; toMap would throw on a repeated
    // role, but the two roles here differ.
    Map<String, ManagedRoleBindings.ManagedResourceBinding> resourceBindingsByRole = resourceRoleBindings
        .get(testUserPrincipal)
        .stream()
        .collect(Collectors.toMap(ManagedRoleBindings.ManagedResourceBinding::getRole, bindings -> bindings));

    assertEquals(
        new ManagedRoleBindings.ManagedResourceBinding("DeveloperRead", t1, false),
        resourceBindingsByRole.get("DeveloperRead")
    );

    assertEquals(
        new ManagedRoleBindings.ManagedResourceBinding("ResourceOwner", t2, true),
        resourceBindingsByRole.get("ResourceOwner")
    );

  }


  /**
   * Passing "Topic" as the resource type must drop Group bindings and all cluster bindings from
   * the result.
   */
  @Test
  public void test_listManagedResourceRoleBindingsWithResourceType() throws IOException {

    KafkaPrincipal testUserPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    MdsScope testScope = ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();
    ldapCrud.createUser(testUserPrincipal.getName());

    // Granted in KAFKA_CLUSTER, not in testScope, so this UserAdmin binding is outside the scope
    // being queried.
    assignClusterRole(brokerUserClient, KAFKA_CLUSTER, testUserPrincipal, "UserAdmin");

    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> addRoleBindings = ImmutableMap.of(
        testUserPrincipal, ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(
                new ResourcePattern("Topic", "stream", PatternType.PREFIXED),
                new ResourcePattern("Group", "group", PatternType.PREFIXED)
            )
        ),
        USER_ADMIN, ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
            ),
            "DeveloperWrite",
            Arrays.asList(
                new ResourcePattern("Group", "group1", PatternType.LITERAL)
            )
        )
    );

    for (KafkaPrincipal principal : addRoleBindings.keySet()) {
      for (String role : addRoleBindings.get(principal).keySet()) {
        List<ResourcePattern> resources =  addRoleBindings.get(principal).get(role);
        assignUserResourceRole(testScope, principal, role, resources);
      }
    }

    // Neither group binding is expected, whether it is the caller's prefixed "group" or
    // USER_ADMIN's "group1".
    Map<KafkaPrincipal, Map<String, List<ResourcePattern>>> expectedResults = ImmutableMap.of(
        testUserPrincipal, ImmutableMap.of(
            "ResourceOwner",
            Arrays.asList(
                new ResourcePattern("Topic", "stream", PatternType.PREFIXED)
            )
        ),
        USER_ADMIN, ImmutableMap.of(
            "DeveloperRead",
            Arrays.asList(
                new ResourcePattern("Topic", "stream1", PatternType.LITERAL)
            )
        )
    );

    V1RbacRestApi testUserClient = buildRestApi(testUserPrincipal);

    // The second argument filters by resource type; the other tests pass null here.
    Response<ManagedRoleBindings> response = testUserClient
        .getManagedResourcesForPrincipal(
            testUserPrincipal,
            "Topic",
            testScope)
        .execute();

    assertEquals(200L, response.code());

    // Empty because of the filter and because the only cluster role sits in a different scope.
    assertTrue(response.body().getClusterRoleBindings().isEmpty());
    Map<KafkaPrincipal, List<ManagedRoleBindings.ManagedResourceBinding>> result =
        response.body().getResourceRoleBindings();
    assertEquals(expectedResults.keySet().size(), result.size());

    for (KafkaPrincipal principal : expectedResults.keySet()) {
      Map<String, List<ResourcePattern>> rolesAndResources = expectedResults.get(principal);
      List<ManagedRoleBindings.ManagedResourceBinding> expectedRolesAndResources = new ArrayList<>();
      for (String role : rolesAndResources.keySet()) {
        rolesAndResources.get(role).forEach(resource -> expectedRolesAndResources.add(
            new ManagedRoleBindings.ManagedResourceBinding(role, resource, true)
        ));
      }
      assertTrue(
          String.format("Expected: %s, \nbut got: %s ", expectedRolesAndResources, result.get(principal)),
          expectedRolesAndResources.containsAll(result.get(principal))
      );
    }

  }


  /**
   * Grants a resource role on the given patterns in the given scope through the broker user's
   * client. It asserts a 204 response, so a refused grant fails the calling test at once. It
   * throws IOException if the call itself fails.
   */
  private void assignUserResourceRole(
      MdsScope assignedScope,
      KafkaPrincipal principal,
      String resourceRole,
      List<ResourcePattern> resourcePatterns
  ) throws IOException {

    // The principal is sent as principal.toString(), whereas clients are built from getName().
    int responseCode = brokerUserClient
        .addRoleResourcesForPrincipal(
            principal.toString(),
            resourceRole,
            new ResourcesRequest(
                assignedScope,
                resourcePatterns)
        )
        .execute()
        .code();
    // 204 is the only accepted code; any other status, even another success code, fails the
    // assertion.
    assertEquals(204, responseCode);

  }

}
