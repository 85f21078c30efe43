package integration.rbacapi.api.v1;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * Test rows run in parallel against shared static clusters and clients. Each test creates its own
 * uniquely named user, so role bindings never overlap between rows.
 */
@Test(groups = "classParallelTests")
public class OperationLookupTest {

  /**
   * Every client in this class passes the user name as both login and password.
   */
  private static final String BROKER_USER = "kafka";
  private static final String USER_ADMIN = "cross_cluster_user_admin";
  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  private static String mdsClusterId;
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static MdsScope mdsKafkaClusterScope;
  private static V1RbacRestApi userAdminClient;
  /**
   * Filled once in setUp and only read afterwards. Data providers refer to scopes by these keys,
   * and get returns null for an unknown key.
   */
  private static final Map<String, MdsScope> scopeMap = new HashMap<>();
  private static String MDS_KAFKA_KEY = "mdsCluster";
  private static String MDS_CONNECT_KEY = "mdsConnectCluster";
  private static String MDS_SR_KEY = "mdsSRCluster";
  private static String MDS_KSQL_KEY = "mdsKsqlCluster";
  private static String MANAGED_KAFKA_KEY = "managedKafkaCluster";
  private static String MANAGED_CONNECT_KEY = "managedConnectCluster";

  /**
   * Operation names go to getGuidelines as plain strings and must match the names the server
   * accepts.
   */
  private static String CREATE = "Create";
  private static String ALTER_ACCESS = "AlterAccess";

  @BeforeClass
  public static void setUp() throws Exception {
    // The server starts with no users. Each principal used later must be created through ldapCrud
    // first.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    List<String> users = Arrays.asList(BROKER_USER, USER_ADMIN);
    ldapCrud.createUsers(users);
    // BROKER_USER is the principal whose client grants UserAdmin below, so the clusters are
    // configured around that user.
    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // get the cluster ID for KAFKA
    mdsClusterId = rbacClusters.kafkaClusterId();
    mdsKafkaClusterScope = new MdsScope(Scope.kafkaClusterScope(mdsClusterId));
    // Setup Scopes
    scopeMap.put(MDS_KAFKA_KEY, mdsKafkaClusterScope);
    // Each Connect, SR and KSQL scope is nested under the MDS Kafka cluster. A unique suffix keeps
    // the cluster names distinct.
    scopeMap.put(MDS_CONNECT_KEY,
        ScopeBuilder
            .withKafka(mdsClusterId)
            .withConnect("mdsConnect" + TestIndependenceUtil.getUniqueInteger())
            .build());
    scopeMap.put(MDS_SR_KEY,
        ScopeBuilder
            .withKafka(mdsClusterId)
            .withSR("mdsSR" + TestIndependenceUtil.getUniqueInteger())
            .build());
    scopeMap.put(MDS_KSQL_KEY,
        ScopeBuilder
            .withKafka(mdsClusterId)
            .withKSQL("mdsKsql" + TestIndependenceUtil.getUniqueInteger())
            .build());
    // The managed Kafka id differs from the MDS cluster id, so each MDS scope and its managed
    // counterpart serve as each other's negative scope. The managed Connect scope is nested under
    // this same id.
    String managedKafkaId = "managedKafka" + TestIndependenceUtil.getUniqueInteger();
    scopeMap.put(MANAGED_KAFKA_KEY,
        new MdsScope(Scope.kafkaClusterScope(managedKafkaId)));
    scopeMap.put(MANAGED_CONNECT_KEY,
        ScopeBuilder
            .withKafka(managedKafkaId)
            .withConnect("managedConnect" + TestIndependenceUtil.getUniqueInteger())
            .build());

    // create a client for the broker user for setting up rbac permissions.
    V1RbacRestApi brokerUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
        BROKER_USER, BROKER_USER);
    // wait until the broker user can successfully query MDS
    Awaitility
        .given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());

    // grant user admin to the USER_ADMIN user.
    for (MdsScope scope : scopeMap.values()) {
      // This loop runs after scopeMap is complete, so USER_ADMIN holds UserAdmin on every scope
      // the tests use, including the managed ones.
      int responseCode = brokerUserClient
          .addClusterRoleForPrincipal("User:" + USER_ADMIN, "UserAdmin", scope)
          .execute()
          .code();
      assertEquals(204, responseCode);
    }

    // Built only after the grants above, since every test manages bindings through this client.
    userAdminClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
        USER_ADMIN, USER_ADMIN);
  }

  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    // The MDS port looked up in setUp is released only after the clusters have shut down.
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void sanityTest_RetroFitBasicAuth() throws IOException {
    Response response = userAdminClient.getRoles().execute();
    assertNotNull(response);
    assertEquals(200, response.code());
    Response<List<String>> response1 = userAdminClient.getRoleNamesForPrincipal("User:" + USER_ADMIN, mdsKafkaClusterScope).execute();
    assertNotNull(response1);
    assertEquals(200, response1.code());
    assertTrue(response1.body().contains("UserAdmin"));
  }


  /**
   * Each row is target scope key, negative scope key, cluster role, resource type. The negative
   * scope is the other cluster of the same kind, so grants on the target must not leak to it.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterRoleTestData() {
    return new Object[][]{
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "SystemAdmin", "Topic"},
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "ClusterAdmin", "Topic"},

        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "SystemAdmin", "Topic"},
        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "ClusterAdmin", "Topic"},

        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "SystemAdmin", "Connector"},
        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "ClusterAdmin", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "SystemAdmin", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "ClusterAdmin", "Connector"},
    };
  }

  @Test(dataProvider = "clusterRoleTestData")
  public void clusterRoleTests(String targetScopeKey, String negativeScopeKey, String clusterRole, String resourceType) throws IOException {
    MdsScope assignedScope = scopeMap.get(targetScopeKey);
    // A fresh user per row means earlier rows' bindings cannot affect this row's lookups.
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    //Grant a cluster role for the target cluster to the test user.
    assignUserClusterRole(assignedScope, testUser, clusterRole);

    // Additionally grant a resource role for the target cluster.
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner", Collections
        .singletonList(new ResourcePattern(resourceType, "clicks", PatternType.LITERAL)));

    // Get a client kitted out as the test user. We will use this rest client to confirm picture of world from the
    // test users prospective.
    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
        testUser, testUser);

    // Assert postive side; that the user should be able to do unbounded create operations on the target cluster.
    for (V1RbacRestApi restClient : Arrays.asList(userAdminClient, testUserClient)) {
      // The admin looking up another principal and the user looking up itself must give the same
      // answer.
      RoleBindingProcessing.OperationGuidelines operationGuidelines =
          restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope)
              .execute()
              .body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.ANY));
      // ANY carries no patterns, even though the ResourceOwner grant on "clicks" is also in place.
      // The cluster role subsumes it.
      assertEquals(0, operationGuidelines.resourcePatterns.size());
      // "PANTS!" is never granted by name, so ALLOWED here can only come from the cluster role.
      verifyAuthrorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.ALLOWED);

      //Assert the opposite case, that create operations should not be allowed for any resource type when using
      // the negative aspect cluster.
      MdsScope negativeScope = scopeMap.get(negativeScopeKey);
      operationGuidelines =
          restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, negativeScope)
              .execute()
              .body();
      assertNotNull(operationGuidelines);
      // NONE also comes with an empty pattern list.
      assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());
      verifyAuthrorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }

  /**
   * Same row layout as clusterRoleTestData, but with resource-level roles.
   */
  @DataProvider(parallel = true)
  public static Object[][] resourceRoleTestData() {
    return new Object[][]{
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "DeveloperManage", "Topic"},
        {MDS_KAFKA_KEY, MANAGED_KAFKA_KEY, "ResourceOwner", "Topic"},

        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "DeveloperManage", "Topic"},
        {MANAGED_KAFKA_KEY, MDS_KAFKA_KEY, "ResourceOwner", "Topic"},

        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "DeveloperManage", "Connector"},
        {MDS_CONNECT_KEY, MANAGED_CONNECT_KEY, "ResourceOwner", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "DeveloperManage", "Connector"},
        {MANAGED_CONNECT_KEY, MDS_CONNECT_KEY, "ResourceOwner", "Connector"}
    };
  }

  @Test(dataProvider = "resourceRoleTestData")
  public void wildcardResourceRoleTests(String targetScopeKey, String negativeScopeKey, String resourceRole, String resourceType) throws IOException {
    MdsScope assignedScope = scopeMap.get(targetScopeKey);
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    //Grant a resource role for the target cluster to the test user and pass wildcard, prefix and literal grants.
    final ResourcePattern wildcard = new ResourcePattern(resourceType, "*", PatternType.LITERAL);
    final ResourcePattern prefix = new ResourcePattern(resourceType, "sushi", PatternType.PREFIXED);
    final ResourcePattern literal = new ResourcePattern(resourceType, "clicks", PatternType.LITERAL);
    assignUserResourceRole(assignedScope, testUser, resourceRole, Arrays.asList(wildcard, prefix, literal));

    // Get a client kitted out as the test user. We will use this rest client to confirm picture of world from the
    // test users prospective.
    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
        testUser, testUser);

    // Assert postive side; that the user should be able to do unbounded create operations on the target cluster.
    for (V1RbacRestApi restClient : Arrays.asList(userAdminClient, testUserClient)) {
      RoleBindingProcessing.OperationGuidelines operationGuidelines =
          restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope)
              .execute()
              .body();
      assertNotNull(operationGuidelines);
      // A LITERAL grant named "*" acts as a wildcard and makes the result ANY with no patterns,
      // even alongside the prefix and literal grants.
      assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.ANY));
      assertEquals(0, operationGuidelines.resourcePatterns.size());
      verifyAuthrorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.ALLOWED);

      //Assert the opposite case, that create operations should not be allowed for any resource type when using
      // the negative aspect cluster.
      MdsScope negativeScope = scopeMap.get(negativeScopeKey);
      operationGuidelines =
          restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, negativeScope)
              .execute()
              .body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());
      verifyAuthrorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }


  @Test(dataProvider = "resourceRoleTestData")
  public void limitedResourceRoleTests(String targetScopeKey, String negativeScopeKey, String resourceRole, String resourceType) throws IOException {
    MdsScope assignedScope = scopeMap.get(targetScopeKey);
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    //Grant a resource role for the target cluster to the test user and pass literal and prefix grants.
    final ResourcePattern literal = new ResourcePattern(resourceType, "salmon", PatternType.LITERAL);
    final ResourcePattern prefixed = new ResourcePattern(resourceType, "sushi", PatternType.PREFIXED);
    assignUserResourceRole(assignedScope, testUser, resourceRole, Arrays.asList(literal, prefixed));

    // Get a client kitted out as the test user. We will use this rest client to confirm picture of world from the
    // test users prospective.
    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
        testUser, testUser);

    // Assert postive side; that create operations on the target cluster are limited to the granted patterns.
    for (V1RbacRestApi restClient : Arrays.asList(userAdminClient, testUserClient)) {
      RoleBindingProcessing.OperationGuidelines operationGuidelines =
          restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, assignedScope)
              .execute()
              .body();
      assertNotNull(operationGuidelines);
      // Only presence of the two patterns is asserted here, not the list size.
      assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
      assertTrue(operationGuidelines.resourcePatterns.contains(literal));
      assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));
      verifyAuthrorizeForCreate(restClient, assignedScope, testUser, resourceType, "salmon", AuthorizeResult.ALLOWED);
      // A PREFIXED pattern also matches a name equal to the prefix itself, not only longer names
      // such as "sushi-2020".
      verifyAuthrorizeForCreate(restClient, assignedScope, testUser, resourceType, "sushi", AuthorizeResult.ALLOWED);
      verifyAuthrorizeForCreate(restClient, assignedScope, testUser, resourceType, "sushi-2020", AuthorizeResult.ALLOWED);
      // "PANTS!" matches neither "salmon" nor the "sushi" prefix, so SOME must not imply
      // unrestricted create.
      verifyAuthrorizeForCreate(restClient, assignedScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);

      //Assert the opposite case, that create operations should not be allowed for any resource type when using
      // the negative aspect cluster.
      MdsScope negativeScope = scopeMap.get(negativeScopeKey);
      operationGuidelines =
          restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, negativeScope)
              .execute()
              .body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());
      // Names allowed on the target scope must all be denied on the negative scope.
      verifyAuthrorizeForCreate(restClient, negativeScope, testUser, resourceType, "salmon", AuthorizeResult.DENIED);
      verifyAuthrorizeForCreate(restClient, negativeScope, testUser, resourceType, "sushi", AuthorizeResult.DENIED);
      verifyAuthrorizeForCreate(restClient, negativeScope, testUser, resourceType, "sushi-2020", AuthorizeResult.DENIED);
      verifyAuthrorizeForCreate(restClient, negativeScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }


  @Test
  public void groupInheritance() throws IOException {
    // TODO -- this test could be extended to cover nested group situations too.

    MdsScope assignedScope = mdsKafkaClusterScope;
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    //Grant a resource access to Topic literal: salmon and prefixed: sushi
    final ResourcePattern literal = new ResourcePattern("Topic", "salmon", PatternType.LITERAL);
    final ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PatternType.PREFIXED);
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner", Arrays.asList(literal, prefixed));

    //look up the test user's create rights and confirm that they are limited to the granted patterns.
    RoleBindingProcessing.OperationGuidelines operationGuidelines = userAdminClient
        .getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    // This first lookup fixes the SOME baseline, so the later change to ANY can only come from
    // group membership.
    assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

    // now create a group and give the group a cluster role that includes create operations.
    String testAdminsGroup = "testAdmins-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createGroup(testAdminsGroup);

    // The group binding is made through userAdminClient, which holds UserAdmin on this scope from
    // setUp.
    int responseCode = userAdminClient
        .addClusterRoleForPrincipal(
            "Group:" + testAdminsGroup, "ClusterAdmin", assignedScope)
        .execute()
        .code();
    assertEquals(204, responseCode);

    // finally add the user to the group and assert that the create operations are now unbounded for the user.
    ldapCrud.addUserToGroup(testUser, testAdminsGroup);
    // The lookup may lag the LDAP group change, so it is polled for up to 30 seconds.
    // untilAsserted retries while the assertion fails.
    Awaitility
        .await().atMost(30, TimeUnit.SECONDS)
        .untilAsserted(() -> assertEquals(
            "Adding a user to a group to grant new access timeout",
            RoleBindingProcessing.OperationsResult.ANY,
            userAdminClient.getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute().body().operationsResult));
  }


  @Test
  public void resourceRoleGrantsMergeAndDedup() throws IOException {
    MdsScope assignedScope = mdsKafkaClusterScope;
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    //Resource patterns for Topic literal: salmon and prefixed: sushi
    final ResourcePattern literal = new ResourcePattern("Topic", "salmon", PatternType.LITERAL);
    final ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PatternType.PREFIXED);

    //Grant an initial set of resource patterns.
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner", Collections.singletonList(literal));
    RoleBindingProcessing.OperationGuidelines operationGuidelines = userAdminClient
        .getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    assertThat(operationGuidelines.resourcePatterns.size(), is(1));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal));

    // grant a distinct resource role prefixed: sushi. assert the merge
    assignUserResourceRole(assignedScope, testUser, "DeveloperManage", Collections.singletonList(prefixed));
    operationGuidelines = userAdminClient
        .getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    // we should have 2 patterns at this point and they should be the 2 patterns we have assigned.
    assertThat(operationGuidelines.resourcePatterns.size(), is(2));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));

    // finally we will grant 1 additional resource role that includes the same literal grant we issued previously.
    // We expect to see deduplication on the literal.
    assignUserResourceRole(assignedScope, testUser, "DeveloperManage", Collections.singletonList(literal));
    operationGuidelines = userAdminClient
        .getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    assertThat(operationGuidelines.resourcePatterns.size(), is(2));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal));
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));
  }


  /**
   * Checks that patterns covered by a broader prefix are dropped from the lookup result.
   */
  @Test
  public void resourceSquashLogic() throws IOException {
    MdsScope assignedScope = mdsKafkaClusterScope;
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    //Grant a prefix on sushi with patterns it shadows, plus unrelated literals.
    final ResourcePattern prefixed = new ResourcePattern("Topic", "sushi", PatternType.PREFIXED);
    final ResourcePattern prefixShadow1 = new ResourcePattern("Topic", "sushi-roll", PatternType.PREFIXED);
    final ResourcePattern literalShadow1 = new ResourcePattern("Topic", "sushi", PatternType.LITERAL);
    final ResourcePattern literalShadow2 = new ResourcePattern("Topic", "sushi-2020", PatternType.LITERAL);

    final ResourcePattern literal1 = new ResourcePattern("Topic", "ramen", PatternType.LITERAL);
    final ResourcePattern literal2 = new ResourcePattern("Topic", "suuushi", PatternType.LITERAL);
    // "suuushi" does not start with "sushi", so the "sushi" prefix cannot absorb it and it must
    // survive squashing.
    final ResourcePattern literal3 = new ResourcePattern("Topic", "tuna", PatternType.LITERAL);

    // Seven patterns go in and four come out. The "sushi" prefix covers the "sushi-roll" prefix
    // and the "sushi" and "sushi-2020" literals, leaving sushi*, ramen, suuushi and tuna.
    assignUserResourceRole(assignedScope, testUser, "ResourceOwner",
        Arrays.asList(
            prefixed, prefixShadow1, literalShadow1, literalShadow2, /*These 4 should collapse*/
            literal1, literal2, literal3
        )
    );
    RoleBindingProcessing.OperationGuidelines operationGuidelines = userAdminClient
        .getGuidelines("Topic", "User:" + testUser, CREATE, assignedScope).execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    // we should end up with only 4 resources after squashing
    assertThat(operationGuidelines.resourcePatterns.size(), is(4));
    // and we should have retained only the 4 that we expect.
    assertTrue(operationGuidelines.resourcePatterns.contains(prefixed));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal1));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal2));
    assertTrue(operationGuidelines.resourcePatterns.contains(literal3));
  }


  /**
   * Cluster roles that carry no Create right. No negative scope is needed because even the target
   * scope must give NONE.
   */
  @DataProvider(parallel = true)
  public static Object[][] weakClusterScopedRoles() {
    return new Object[][]{
        {MDS_KAFKA_KEY, "UserAdmin", "Topic"},
        {MDS_KAFKA_KEY, "Operator", "Topic"},
        {MDS_KAFKA_KEY, "SecurityAdmin", "Topic"},
        {MDS_CONNECT_KEY, "UserAdmin", "Connector"},
        {MDS_CONNECT_KEY, "Operator", "Connector"},
        {MDS_CONNECT_KEY, "SecurityAdmin", "Connector"}
    };
  }


  @Test(dataProvider = "weakClusterScopedRoles")
  public void weakClusterRoleTests(String targetScopeKey, String clusterRole, String resourceType) throws IOException {
    MdsScope targetScope = scopeMap.get(targetScopeKey);
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    //Grant a cluster role for the target scope to the test user.
    assignUserClusterRole(targetScope, testUser, clusterRole);
    // Get a client kitted out as the test user. We will use this rest client to confirm picture of world from the
    // test users prospective.
    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
        testUser, testUser);

    // Assert that these roles do not allow any create operations on the target scope.
    for (V1RbacRestApi restClient : Arrays.asList(userAdminClient, testUserClient)) {
      RoleBindingProcessing.OperationGuidelines operationGuidelines =
          restClient
              .getGuidelines(resourceType, "User:" + testUser, CREATE, targetScope)
              .execute()
              .body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());
      verifyAuthrorizeForCreate(restClient, targetScope, testUser, resourceType, "PANTS!", AuthorizeResult.DENIED);
    }
  }


  /**
   * Each row is scope key, role, resource type granted on, resource type looked up.
   */
  @DataProvider(parallel = true)
  public static Object[][] weakResourceScopedRoles() {
    return new Object[][]{
        {MDS_KAFKA_KEY, "DeveloperRead", "Topic", "Topic"},
        {MDS_KAFKA_KEY, "DeveloperWrite", "Topic", "Topic"},
        {MDS_CONNECT_KEY, "DeveloperRead", "Connector", "Connector"},
        {MDS_CONNECT_KEY, "DeveloperWrite", "Connector", "Connector"},
        // Grants on Group resources must not allow creating topics.
        {MDS_KAFKA_KEY, "DeveloperManage", "Group", "Topic"},
        {MDS_KAFKA_KEY, "ResourceOwner", "Group", "Topic"}
    };
  }

  @Test(dataProvider = "weakResourceScopedRoles")
  public void weakResourceRoleTests(String targetScopeKey, String resourceRole, String grantRT, String lookupRT)
      throws IOException {
    MdsScope targetScope = scopeMap.get(targetScopeKey);
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    //Grant a resource role for the target scope to the test user.
    final ResourcePattern literal = new ResourcePattern(grantRT, "salmon", PatternType.LITERAL);
    final ResourcePattern prefixed = new ResourcePattern(grantRT, "sushi", PatternType.PREFIXED);
    assignUserResourceRole(targetScope, testUser, resourceRole, Arrays.asList(literal, prefixed));

    // Get a client kitted out as the test user. We will use this rest client to confirm picture of world from the
    // test users prospective.
    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
        testUser, testUser);

    // Assert that these roles do not allow any create operations on the looked up resource type.
    for (V1RbacRestApi restClient : Arrays.asList(userAdminClient, testUserClient)) {
      RoleBindingProcessing.OperationGuidelines operationGuidelines =
          restClient
              .getGuidelines(lookupRT, "User:" + testUser, CREATE, targetScope)
              .execute()
              .body();
      assertNotNull(operationGuidelines);
      assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.NONE));
      assertEquals(0, operationGuidelines.resourcePatterns.size());
      // "salmon" is one of the granted names, so DENIED shows the grant gives no create right on
      // the looked-up type.
      verifyAuthrorizeForCreate(restClient, targetScope, testUser, lookupRT, "salmon", AuthorizeResult.DENIED);
    }
  }


  /**
   * Only presence is checked with containsAll, not exact size. The DeveloperRead grants are there
   * as bindings that carry no Create right.
   */
  @Test
  public void resourcesWithCreateOperation() throws IOException {
    MdsScope kafkaScope = mdsKafkaClusterScope;
    MdsScope connectScope = scopeMap.get(MDS_CONNECT_KEY);

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    // grant a variety of resource roles and assert the create operation for all scopes for the given resources.
    assignUserResourceRole(kafkaScope, testUser, "DeveloperManage", Arrays.asList(
        new ResourcePattern("Topic", "t1", PatternType.LITERAL)
    ));
    assignUserResourceRole(connectScope, testUser, "DeveloperManage", Arrays.asList(
        new ResourcePattern("Connector", "c1", PatternType.LITERAL)
    ));
    // Resource Owner for the cluster.
    assignUserResourceRole(kafkaScope, testUser, "ResourceOwner", Arrays.asList(
        new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
    ));
    // grant other noise
    assignUserResourceRole(kafkaScope, testUser, "DeveloperRead", Arrays.asList(
        new ResourcePattern("Topic", "r1", PatternType.LITERAL),
        new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)
    ));
    assignUserResourceRole(connectScope, testUser, "DeveloperRead", Arrays.asList(
        new ResourcePattern("Connector", "r2", PatternType.LITERAL)
    ));

    // Get a client kitted out as the test user. We will use this rest client to confirm picture of world from the
    // test users prospective.
    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
        testUser, testUser);

    // execute the asserts
    RoleBindingProcessing.OperationGuidelines connectorGuidelines =
        testUserClient.getGuidelines("Connector", "User:" + testUser, CREATE, connectScope).execute().body();
    assertThat(connectorGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    assertTrue(connectorGuidelines.resourcePatterns.containsAll(ImmutableSet.of(
        new ResourcePattern("Connector","c1", PatternType.LITERAL)
    )));

    RoleBindingProcessing.OperationGuidelines clusterGuidelines =
        testUserClient.getGuidelines("Cluster", "User:" + testUser, CREATE, kafkaScope).execute().body();
    // Create on Cluster comes from the ResourceOwner literal "kafka-cluster", not from the
    // DeveloperRead binding on the same name.
    assertThat(clusterGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    assertTrue(clusterGuidelines.resourcePatterns.containsAll(ImmutableSet.of(
        new ResourcePattern("Cluster","kafka-cluster", PatternType.LITERAL)
    )));

    RoleBindingProcessing.OperationGuidelines topicGuidelines =
        testUserClient.getGuidelines("Topic", "User:" + testUser, CREATE, kafkaScope).execute().body();
    assertThat(topicGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    assertTrue(topicGuidelines.resourcePatterns.containsAll(ImmutableSet.of(
        new ResourcePattern("Topic","t1", PatternType.LITERAL)
    )));
  }


  /**
   * A null name means the type is granted by pattern permutations. Cluster and KsqlCluster rows
   * use a fixed resource name instead.
   */
  @DataProvider(parallel = true)
  public static Object[][] dataForResourcesWithAlterAccessOperation() {
    return new Object[][]{
        {MDS_KAFKA_KEY, "Topic", null},
        {MDS_KAFKA_KEY, "Group", null},
        {MDS_KAFKA_KEY, "TransactionalId", null},
        {MDS_KAFKA_KEY, "Cluster", "kafka-cluster"},
        {MDS_SR_KEY, "Subject", null},
        {MDS_CONNECT_KEY, "Connector", null},
        {MDS_KSQL_KEY, "KsqlCluster", "ksql-cluster"}
    };
  }

  @Test(dataProvider = "dataForResourcesWithAlterAccessOperation")
  public void resourcesWithAlterAccessOperation(String scopeKey, String testResourceType, String testResourceName) throws IOException {
    MdsScope targetScope = scopeMap.get(scopeKey);

    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // create a resourcePattern for the ResourceOwner role. If test resource is named, create a named target, and grant
    // it to the user. We check that the grant comes back ok later on.
    ResourcePattern t1 = null;
    ResourcePattern t2 = null;
    ResourcePattern pre = null;
    if (testResourceName != null) {
      assignUserResourceRole(targetScope, testUser, "ResourceOwner",
          Arrays.asList(new ResourcePattern(testResourceType, testResourceName, PatternType.LITERAL))
      );
    } else {
      t1 = new ResourcePattern(testResourceType, "t1", PatternType.LITERAL);
      t2 = new ResourcePattern(testResourceType, "t2", PatternType.LITERAL);
      pre = new ResourcePattern(testResourceType, "pre", PatternType.PREFIXED);
      // "prefix" starts with "pre", so the "pre" prefix absorbs it. That is why the lookup below
      // expects three patterns (t1, t2, pre) from four grants.
      assignUserResourceRole(targetScope, testUser, "ResourceOwner",
          Arrays.asList(
              t1, t2, pre,
              new ResourcePattern(testResourceType, "prefix", PatternType.PREFIXED)
          )
      );
    }
    // Grant more noise to the test; everyone has the default KsqlCluster name.
    if (!"KsqlCluster".equals(testResourceType)) {
      if (testResourceName != null) {
        // grant the test user developer access against the same named target as the owner role above
        assignUserResourceRole(targetScope, testUser, "DeveloperRead",
            Arrays.asList(new ResourcePattern(testResourceType, testResourceName, PatternType.LITERAL))
        );
      } else {
        // or add a bunch of noisy developer reads to resources. This should not interfere with canned resp.
        assignUserResourceRole(targetScope, testUser, "DeveloperRead",
            Arrays.asList(
                new ResourcePattern(testResourceType, "r1", PatternType.LITERAL),
                new ResourcePattern(testResourceType, "r2", PatternType.LITERAL),
                new ResourcePattern(testResourceType, "st", PatternType.PREFIXED)
            )
        );
      }
    }

    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
        testUser, testUser);

    // finally do the lookup for our operation + resource combo.
    RoleBindingProcessing.OperationGuidelines operationGuidelines =
        testUserClient.getGuidelines(testResourceType, "User:" + testUser, ALTER_ACCESS, targetScope).execute().body();
    assertNotNull(operationGuidelines);
    assertThat(operationGuidelines.operationsResult, is(RoleBindingProcessing.OperationsResult.SOME));
    // With a named resource, ResourceOwner and DeveloperRead are both bound to the same literal,
    // and the result must still hold a single entry.
    if (testResourceName != null) {
      // For the case that we have the named resources we should have just 1 resource
      assertThat(operationGuidelines.resourcePatterns.size(), is(1));
    } else {
      // or have the permutation resources with lookup for alter access.
      assertThat(operationGuidelines.resourcePatterns.size(), is(3));
      // The exact size of 3 also proves that the DeveloperRead noise (r1, r2, st*) adds nothing to
      // an AlterAccess lookup.
      assertTrue(operationGuidelines.resourcePatterns.containsAll(ImmutableSet.of(t1, t2, pre)));
    }
  }


  /**
   * A lookup on resource type "All" is rejected with a 500, even for a user holding ClusterAdmin.
   */
  @Test
  public void onlyResourceTypeAllIsNotValid() throws IOException {
    MdsScope assignedScope = mdsKafkaClusterScope;
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    //Grant a cluster role for the target cluster to the test user.
    assignUserClusterRole(assignedScope, testUser, "ClusterAdmin");

    Response<RoleBindingProcessing.OperationGuidelines> response =
        userAdminClient
            .getGuidelines("All", "User:" + testUser, CREATE, assignedScope)
            .execute();

    assertEquals(500, response.code());
  }


  /**
   * Only Create and AlterAccess lookups answer 200. Every other operation name answers 404.
   */
  @Test
  public void onlyCreateAndAlterAccessOperationsAreValid() throws IOException {
    MdsScope assignedScope = mdsKafkaClusterScope;
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    //Grant a cluster role for the target cluster to the test user.
    assignUserClusterRole(assignedScope, testUser, "ClusterAdmin");

    // We should get 200 codes back here
    for (String operation : new String[]{CREATE, ALTER_ACCESS}) {
      Response<RoleBindingProcessing.OperationGuidelines> response = userAdminClient
          .getGuidelines("Topic", "User:" + testUser, operation, assignedScope)
          .execute();
      assertEquals(200, response.code());
    }

    // and we should get 404s for all of the other operations.
    for (String operation : new String[]{"Read", "Write", "Describe", "Alter", "Delete"}) {
      Response<RoleBindingProcessing.OperationGuidelines> response =
          userAdminClient
              .getGuidelines("Topic", "User:" + testUser, operation, assignedScope)
              .execute();
      assertEquals(404, response.code());
    }
  }

  /**
   * Any status other than 204 fails the calling test at the grant step.
   */
  private static void assignUserClusterRole(MdsScope targetScope, String testUser, String clusterRole) throws IOException {
    int responseCode = userAdminClient
        .addClusterRoleForPrincipal("User:" + testUser, clusterRole, targetScope).execute()
        .code();
    assertEquals(204, responseCode);
  }


  /**
   * All patterns in the list go into one binding for the given role and scope.
   */
  private static void assignUserResourceRole(MdsScope assignedScope, String testUser, String resourceRole,
      List<ResourcePattern> resourcePatterns) throws IOException {
    int responseCode = userAdminClient
        .addRoleResourcesForPrincipal("User:" + testUser, resourceRole, new ResourcesRequest(assignedScope, resourcePatterns))
        .execute()
        .code();
    assertEquals(204, responseCode);
  }


  /**
   * Sends a single Create action and expects exactly one result. The operation is spelled out as
   * "Create" rather than taken from CREATE.
   */
  private static void verifyAuthrorizeForCreate(V1RbacRestApi restClient, MdsScope scope, String testUser,
      String resourceType, String resourceName, AuthorizeResult expectedResult) throws IOException {
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        "User:" + testUser,
        Collections.singletonList(
            new Action(
                scope.scope(), new ResourceType(resourceType),
                resourceName,
                new Operation("Create")
            )
        )
    );
    Response<List<AuthorizeResult>> response = restClient
        .authorize(authorizeRequest).execute();
    // A denial still comes back as 200. The decision is carried in the body, not the status code.
    assertEquals(200, response.code());
    List<AuthorizeResult> results = response.body();
    assertEquals(1, results.size());
    assertEquals(expectedResult, results.get(0));
  }

}
