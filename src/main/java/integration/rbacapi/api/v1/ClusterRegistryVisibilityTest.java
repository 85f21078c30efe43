/*
 * Integration test of which clusters in the metadata service's cluster registry a user can see
 * through the v1 RBAC REST API, and whether each one comes back in full or redacted, depending on
 * the roles that user holds. setUp starts an LDAP server and creates the broker user in it. It
 * then starts the RBAC clusters with a stub registry on the metadata broker and builds a REST
 * client as the broker user; tearDown stops all of this. Each test creates a uniquely named LDAP
 * user, and sometimes a group, and grants roles through the broker-user client. It then calls
 * validateClusterRegistry, which polls getClusters as the test user until the result equals the
 * expected full clusters plus redacted copies of the expected redacted ones. The unique names keep
 * parallel data-provider rows from touching each other's principals on the shared clusters.
 */
package integration.rbacapi.api.v1;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import com.google.common.collect.Sets;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Call;
import retrofit2.Response;

import utils.ClusterInfoUtil;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.RoleCrudUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class ClusterRegistryVisibilityTest {

  /**
   * LDAP user that the cluster config is built around; a client authenticated as it sees every
   * registry cluster unredacted, as brokerAdmin_FilterClustersByTypeTest asserts.
   */
  private static final String BROKER_USER = "kafka";

  /**
   * Shared by every test in the class; set once in setUp and stopped in tearDown.
   */
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;

  /**
   * Used only to grant roles to test principals and by the super-user filter test, never to check
   * what a test user sees.
   */
  private V1RbacRestApi brokerSuperUserClient;

  /**
   * Every REST client in the class is built against this port, and tearDown hands it back through
   * MdsTestUtil.releasePort.
   */
  private int actualMdsPort;

  @BeforeClass
  public void setUp() throws Exception {

    // The server starts empty, so every principal a test uses, including the broker user, has to
    // be created through ldapCrud before it can authenticate.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    // Bound to the port the server actually took, so users and groups land in the running server.
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Created before the cluster config that names this user is built.
    ldapCrud.createUser(BROKER_USER);

    // LDAP-backed config for the RBAC clusters with BROKER_USER as the broker principal.
    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER);

    // set up cluster registry on mds main
    rbacClustersConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB
    );

    // The registry override is placed on the config before this constructor runs, so the metadata
    // broker is created with the stub cluster list.
    rbacClusters = new RbacClusters(rbacClustersConfig);
    // Resolved after the clusters exist; all clients, including per-test ones, use this value.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    brokerSuperUserClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        BROKER_USER
    );
  }

  @AfterClass
  public void tearDown() {
    // LDAP goes first, then the clusters, and the MDS port is released last.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  // superUser sees unredacted cluster info for all cluster types
  @DataProvider
  public Object[][] superUser_FilterClustersByType() {
    // The stub registry holds one cluster of each of the four types, so each typed filter returns
    // 1 and NOT_SPECIFIED returns all 1+1+1+1 = 4.
    return new Object[][]{
        { ClusterType.CONNECT_CLUSTER,         1 },
        { ClusterType.KAFKA_CLUSTER,           1 },
        { ClusterType.KSQL_CLUSTER,            1},
        { ClusterType.SCHEMA_REGISTRY_CLUSTER, 1},
        { ClusterType.NOT_SPECIFIED,           4},
    };
  }

  @Test(dataProvider = "superUser_FilterClustersByType")
  public void brokerAdmin_FilterClustersByTypeTest(
      ClusterType clusterType,
      int expectedNumClusters
  ) throws Throwable {
    // Filters server-side by the row's type; body() is null on a non-2xx response, which the next
    // assertion catches.
    List<ClusterInfo> clusters = brokerSuperUserClient.getClusters(clusterType).execute().body();
    assertThat(clusters, notNullValue());
    assertThat(clusters.size(), is(expectedNumClusters));

    // Every cluster returned to the super user must carry its full details.
    for (ClusterInfo cluster : clusters)
      assert (!ClusterInfoUtil.isRedacted(cluster));
  }


  /**
   * Expected outcome per role: no clusters visible, the cluster visible only through its redacted
   * copy, or the cluster visible in full.
   */
  private enum ReadLevel {
    NO_ACCESS,
    REDACTED_ACCESS,
    FULL_ACCESS,
  }

  @DataProvider(parallel = true)
  public static Object[][] clusterRolesOnMdsReadAllAbility() {
    // Roles here are granted on the metadata cluster's own Kafka scope, not on a registry cluster;
    // only SystemAdmin there shows every registry cluster in full, and every other row expects an
    // empty list.
    return new Object[][]{
        {"SystemAdmin",          ReadLevel.FULL_ACCESS},
        {"ClusterAdmin",         ReadLevel.NO_ACCESS},
        {"Operator",             ReadLevel.NO_ACCESS},
        {"SecurityAdmin",        ReadLevel.NO_ACCESS},
        {"UserAdmin",            ReadLevel.NO_ACCESS},
    };
  }

  @Test(dataProvider = "clusterRolesOnMdsReadAllAbility")
  public void otherMdsAdmins_ReadTest(
      String clusterRole,
      ReadLevel level) throws Throwable {

    // A unique suffix keeps parallel rows from sharing a user and its role bindings.
    final String testMdsClusterRoleUser = "mdsAdminUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testMdsClusterRoleUser);

    // Scope of the metadata cluster itself, taken from the running clusters rather than from the
    // registry.
    final MdsScope mdsKafkaScope = new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()));
    RoleCrudUtil.assignClusterRole(brokerSuperUserClient, mdsKafkaScope, testMdsClusterRoleUser, clusterRole);

    // Expected set built from the values of the stub map, so a full view must match all of them.
    final Set<ClusterInfo> allClusters = new HashSet<>(StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.values());

    // all clusters should be returned with nonredacted info if you have a SystemAdmin role on mds
    switch (level) {
      // Maps the row's level onto the full and redacted expectation sets; NO_ACCESS falls to
      // default and expects an empty list.
      case FULL_ACCESS:
        validateClusterRegistry(allClusters, Collections.EMPTY_SET, testMdsClusterRoleUser);
        break;
      case REDACTED_ACCESS:
        validateClusterRegistry(Collections.EMPTY_SET, allClusters, testMdsClusterRoleUser);
        break;
      default:
        validateClusterRegistry(Collections.EMPTY_SET, Collections.EMPTY_SET, testMdsClusterRoleUser);
        break;
    }
  }

  @DataProvider(parallel = true)
  public static Object[][] clusterRolesOnOtherClustersCanSeeOnlyThose() {
    // Roles granted on one registry cluster: the first three rows expect that cluster in full, and
    // UserAdmin and SecurityAdmin expect only its redacted copy; no other cluster should appear.
    return new Object[][]{
        {"SystemAdmin",          ReadLevel.FULL_ACCESS},
        {"ClusterAdmin",         ReadLevel.FULL_ACCESS},
        {"Operator",             ReadLevel.FULL_ACCESS},
        {"UserAdmin",            ReadLevel.REDACTED_ACCESS},
        {"SecurityAdmin",        ReadLevel.REDACTED_ACCESS},
    };
  }


  @Test(dataProvider = "clusterRolesOnOtherClustersCanSeeOnlyThose")
  public void testUserClusterRoleVisibility(
      final String clusterRole,
      final ReadLevel level) throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    // The Connect cluster's own scope is reused as the binding scope, so the role lands exactly on
    // a registry entry.
    final ClusterInfo testCluster = StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.CONNECT_CLUSTER);
    final MdsScope testScope = new MdsScope(testCluster.getScope());
    RoleCrudUtil.assignClusterRole(brokerSuperUserClient, testScope, testUser, clusterRole);

    switch (level) {
      case FULL_ACCESS:
        // Only the Connect cluster is expected; seeing any other registry cluster fails the set
        // comparison.
        validateClusterRegistry(Collections.singleton(testCluster), Collections.EMPTY_SET, testUser);
        break;
      case REDACTED_ACCESS:
        validateClusterRegistry(Collections.EMPTY_SET, Collections.singleton(testCluster), testUser);
        break;
      default:
        validateClusterRegistry(Collections.EMPTY_SET, Collections.EMPTY_SET, testUser);
        break;
    }
  }

  @Test(dataProvider = "clusterRolesOnOtherClustersCanSeeOnlyThose")
  public void testGroupClusterRoleVisibility(final String clusterRole,
                                             final ReadLevel level) throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    // The group is distinct per row as well, so membership from one row cannot leak into another.
    final String testGroup = "testGroup-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createGroup(testGroup);
    // Membership must exist in LDAP for the group binding to reach the user.
    ldapCrud.addUserToGroup(testUser, testGroup);
    final ClusterInfo testCluster = StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER);
    final MdsScope testScope = new MdsScope(testCluster.getScope());
    // The binding names the group with the "Group:" prefix, yet visibility is checked as the
    // member user, so the role has to reach the user through membership.
    RoleCrudUtil.assignClusterRole(brokerSuperUserClient, testScope, "Group:" + testGroup, clusterRole);

    switch (level) {
      case FULL_ACCESS:
        validateClusterRegistry(Collections.singleton(testCluster), Collections.EMPTY_SET, testUser);
        break;
      case REDACTED_ACCESS:
        validateClusterRegistry(Collections.EMPTY_SET, Collections.singleton(testCluster), testUser);
        break;
      default:
        validateClusterRegistry(Collections.EMPTY_SET, Collections.EMPTY_SET, testUser);
        break;
    }
  }

  @DataProvider(parallel = true)
  public static Object[][] resourceRoles() {
    // Every resource-level role, whatever its power on the resource, expects only a redacted view
    // of the cluster holding the resource.
    return new Object[][]{
        {"ResourceOwner",         ReadLevel.REDACTED_ACCESS},
        {"DeveloperRead",         ReadLevel.REDACTED_ACCESS},
        {"DeveloperWrite",        ReadLevel.REDACTED_ACCESS},
        {"DeveloperManage",       ReadLevel.REDACTED_ACCESS},
    };
  }


  @Test(dataProvider = "resourceRoles")
  public void testUserResourceRoleVisibility(
      final String resourceRole,
      final ReadLevel level) throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    final ClusterInfo testCluster = StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER);
    final MdsScope testScope = new MdsScope(testCluster.getScope());
    // A literal binding on topic t1 inside the Kafka registry cluster's scope is enough to make
    // that cluster visible, in redacted form.
    RoleCrudUtil.assignResourceRole(brokerSuperUserClient, testScope, testUser, resourceRole,
        RoleCrudUtil.newSingletonResource("Topic", "t1", PatternType.LITERAL));

    switch (level) {
      case FULL_ACCESS:
        validateClusterRegistry(Collections.singleton(testCluster), Collections.EMPTY_SET, testUser);
        break;
      case REDACTED_ACCESS:
        validateClusterRegistry(Collections.EMPTY_SET, Collections.singleton(testCluster), testUser);
        break;
      default:
        validateClusterRegistry(Collections.EMPTY_SET, Collections.EMPTY_SET, testUser);
        break;
    }
  }

  @Test(dataProvider = "resourceRoles")
  public void testGroupResourceRoleVisibility(final String resourceRole,
                                              final ReadLevel level) throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    final String testGroup = "testGroup-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createGroup(testGroup);
    ldapCrud.addUserToGroup(testUser, testGroup);
    final ClusterInfo testCluster = StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER);
    final MdsScope testScope = new MdsScope(testCluster.getScope());
    // Same shape as the user case, but bound to topic t2 and to the group principal.
    RoleCrudUtil.assignResourceRole(brokerSuperUserClient, testScope, "Group:" + testGroup, resourceRole,
        RoleCrudUtil.newSingletonResource("Topic", "t2", PatternType.LITERAL));

    switch (level) {
      case FULL_ACCESS:
        validateClusterRegistry(Collections.singleton(testCluster), Collections.EMPTY_SET, testUser);
        break;
      case REDACTED_ACCESS:
        validateClusterRegistry(Collections.EMPTY_SET, Collections.singleton(testCluster), testUser);
        break;
      default:
        validateClusterRegistry(Collections.EMPTY_SET, Collections.EMPTY_SET, testUser);
        break;
    }
  }

  // user who is assigned mixed roles on different clusters can see all clusters
  // but with info redacted if they don't have a ClusterAdmin/SystemAdmin role on that cluster
  @Test
  public void testUserWithMixedRolesOnDifferentClusters() throws IOException {
    // One user holds a resource role on Kafka and SystemAdmin on Connect, so each cluster is
    // judged by the roles on it alone.
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // assign
    // developerRead resource role on topic t1 on KafkaCluster
    // systemAdmin on connectCluster

    final ClusterInfo kafkaCluster = StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER);
    final MdsScope kafkaScope = new MdsScope(kafkaCluster.getScope());
    final ClusterInfo connectCluster = StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.CONNECT_CLUSTER);
    final MdsScope connectScope = new MdsScope(connectCluster.getScope());

    RoleCrudUtil.assignResourceRole(brokerSuperUserClient, kafkaScope, testUser, "DeveloperRead",
        RoleCrudUtil.newSingletonResource("Topic", "t1", PatternType.LITERAL));

    // SystemAdmin on Connect alone does not lift the redaction on Kafka, so the expectation is
    // Connect full and Kafka redacted.
    RoleCrudUtil.assignClusterRole(brokerSuperUserClient, connectScope, testUser, "SystemAdmin");

    // can see connect cluster
    // kafka cluster has redacted info because ClusterAdmin/SystemAdmin isn't present on it
    validateClusterRegistry(Collections.singleton(connectCluster), Collections.singleton(kafkaCluster), testUser);

  }

  // user who is assigned mixed roles on same cluster can see that cluster with all details
  @Test
  public void testUserWithMixedRolesOnSameCluster() throws IOException {
    // Both roles sit on the Kafka scope; the cluster-level SystemAdmin wins over the resource
    // role's redacted view.
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // assign:
    // developerRead resource role on topic t1 on KafkaCluster
    // systemAdmin on KafkaCluster

    final ClusterInfo kafkaCluster = StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER);
    final MdsScope kafkaScope = new MdsScope(kafkaCluster.getScope());

    RoleCrudUtil.assignResourceRole(brokerSuperUserClient, kafkaScope, testUser, "DeveloperRead",
        RoleCrudUtil.newSingletonResource("Topic", "t1", PatternType.LITERAL));

    RoleCrudUtil.assignClusterRole(brokerSuperUserClient, kafkaScope, testUser, "SystemAdmin");

    // Kafka must appear only in full, so a redacted duplicate alongside it would fail the set
    // comparison.
    validateClusterRegistry(Collections.singleton(kafkaCluster), Collections.EMPTY_SET, testUser);

  }

  @Test
  public void testSortedFullClustersFollowedByRedactedFullClusters() throws IOException {
    final String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // SystemAdmin clusters, expected in full.
    final List<ClusterInfo> fullAccessClusters = Arrays.asList(
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KAFKA_CLUSTER),
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.SCHEMA_REGISTRY_CLUSTER)
    );

    // SecurityAdmin clusters, expected redacted.
    final List<ClusterInfo> redactedAccessClusters = Arrays.asList(
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.CONNECT_CLUSTER),
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS.get(ClusterType.KSQL_CLUSTER)
    );

    // system admin on the full access clusters, security admin on the redacted ones
    for (ClusterInfo cluster : fullAccessClusters)
      RoleCrudUtil.assignClusterRole(brokerSuperUserClient, new MdsScope(cluster.getScope()), testUser, "SystemAdmin");
    // SecurityAdmin gives only a redacted view, matching the
    // clusterRolesOnOtherClustersCanSeeOnlyThose table.
    for (ClusterInfo cluster : redactedAccessClusters)
      RoleCrudUtil.assignClusterRole(brokerSuperUserClient, new MdsScope(cluster.getScope()), testUser, "SecurityAdmin");

    // The set check ignores order, so a separate order check follows.
    validateClusterRegistry(new HashSet<>(fullAccessClusters), new HashSet<>(redactedAccessClusters), testUser);
    // Hands a client for this user and an expected count of 4 (two full plus two redacted) to the
    // shared check in ClusterRegistryReconfigureTest.
    ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(
        V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, testUser),
        4
    );
  }

  @Test
  public void userWithNoRolesOnCRClustersSeesNothing() throws IOException {
    // The only role is SystemAdmin on a Kafka scope whose id is not in the registry, so it must
    // not make any registry cluster visible.
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // user gets assigned one cluster admin role
    // on a NON-cluster-registry cluster
    RoleCrudUtil.assignClusterRole(
        brokerSuperUserClient,
        ScopeBuilder.withKafka("unknown").build(),
        testUser,
        "SystemAdmin"
    );

    // Client authenticated as the test user, not the super user.
    V1RbacRestApi restApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        testUser
    );

    // A 200 with more than three role names shows the user authenticates and reaches the API, so
    // the empty cluster list below comes from visibility rules rather than a failed call.
    Call<List<String>> call = restApi.getRoleNames();
    Response<List<String>> response = call.execute();
    Assert.assertEquals(200, response.code());
    List<String> roleNames = response.body();
    Assert.assertNotNull(roleNames);
    Assert.assertTrue(roleNames.size() > 3);

    // user should see no clusters

    List<ClusterInfo> clusters = restApi.getClusters().execute().body();
    assertThat(clusters, notNullValue());
    assertThat(clusters.size(), is(0));
  }

  @Test
  public void noRoleUserSeesNothing() throws IOException {
    // Gets no role binding at all, unlike the previous test, which gets one on a cluster outside
    // the registry.
    final String testUser = "userWithNoRoles-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    final V1RbacRestApi noRoleClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        testUser
    );

    // user does NOT get a role assigned

    Call<List<String>> call = noRoleClient.getRoleNames();
    Response<List<String>> response = call.execute();
    Assert.assertEquals(200, response.code());
    List<String> roleNames = response.body();
    Assert.assertNotNull(roleNames);
    Assert.assertTrue(roleNames.size() > 3);

    // user should see no clusters

    List<ClusterInfo> clusters = noRoleClient.getClusters().execute().body();
    assertThat(clusters, notNullValue());
    assertThat(clusters.size(), is(0));
  }

  /**
   * Checks, as the given user, that the visible clusters are exactly the full set plus redacted
   * copies of the redacted set; with both sets empty, it expects no clusters at all.
   */
  private void validateClusterRegistry(
      Set<ClusterInfo> clustersExpectedFull,
      Set<ClusterInfo> clustersExpectedRedacted,
      String testUser) {

    // Built per call so the request authenticates as the test user.
    V1RbacRestApi testRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        testUser
    );

    // Expected redacted entries come from ClusterInfo.redact(), so the comparison depends on that
    // method and on ClusterInfo equality matching the server's output.
    Set<ClusterInfo> redactedVersion = clustersExpectedRedacted
        .stream()
        .map(clusterInfo -> clusterInfo.redact())
        .collect(Collectors.toSet());

    // Guava union view of the two sets; a cluster in both would count once.
    final Set<ClusterInfo> allClusters = Sets.union(clustersExpectedFull, redactedVersion);

    // wait up to 5 sec for the cluster registry to reflect the role assignments
    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(() -> {

      List<ClusterInfo> clusters = testRestApi.getClusters().execute().body();
      assertThat(clusters, notNullValue());
      // Compared as sets, so order and duplicates in the response are ignored; order is checked
      // only in testSortedFullClustersFollowedByRedactedFullClusters.
      assertThat(new HashSet<>(clusters), is(allClusters));
    });
  }
}
