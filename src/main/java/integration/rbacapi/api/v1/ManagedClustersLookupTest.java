/*
 * Integration tests for the managed-cluster lookup endpoints, which return the cluster scopes a
 * principal manages and that principal's access on a cluster and its resources. setUp starts an
 * LDAP server with no users and creates the broker user and a cross-cluster admin. It then starts
 * LDAP-authenticated RBAC clusters, makes the broker UserAdmin on the Kafka cluster, and waits
 * until the service answers. Next, the broker grants the admin UserAdmin on four scopes under
 * "kafka1". Every test uses the shared admin client to bind roles for a fresh LDAP user with a
 * unique name, then calls the endpoints as that user and compares the returned scopes or access
 * lists.
 */
package integration.rbacapi.api.v1;

import static org.awaitility.Awaitility.given;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.RoleCrudUtil.assignClusterRole;
import static utils.RoleCrudUtil.assignResourceRole;
import static utils.RoleCrudUtil.kafkaPrincipalString;
import static utils.RoleCrudUtil.newSingletonResource;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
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
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.utils.SecurityUtils;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/*
 * These tests verify the scoped lookup api, /lookup/managed/clusters
 */
@Test(groups = "classParallelTests")
public class ManagedClustersLookupTest {

  private static final String BROKER_USER = "kafka";
  private static final String USER_ADMIN = "cross_cluster_user_admin";

  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static int actualMdsPort;

  private static V1RbacRestApi userAdminClient;

  /**
   * All four test scopes sit under the Kafka id "kafka1", and the other three each add one
   * sub-cluster.
   */
  private static final MdsScope KAFKA_CLUSTER = ScopeBuilder.withKafka("kafka1").build();
  private static final MdsScope KSQL_CLUSTER = ScopeBuilder.withKafka("kafka1")
      .withKSQL("ksql1").build();
  private static final MdsScope CONNECT_CLUSTER = ScopeBuilder.withKafka("kafka1")
      .withConnect("connect1").build();
  private static final MdsScope SCHEMA_REGISTRY_CLUSTER =
      ScopeBuilder.withKafka("kafka1").withSR("sr1").build();
  /**
   * This order is used only for iteration. Expected result lists elsewhere are ordered Kafka,
   * Connect, KSQL, Schema Registry, and assertEquals on lists checks order.
   */
  private static final List<MdsScope> ALL_TEST_SCOPES = Arrays
      .asList(KAFKA_CLUSTER, KSQL_CLUSTER, CONNECT_CLUSTER, SCHEMA_REGISTRY_CLUSTER);

  @BeforeClass
  public static void setUp() throws  Exception {
    // The server starts empty, so every principal a test uses must be created through ldapCrud
    // first.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    final int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    final List<String> users = Arrays.asList(BROKER_USER, USER_ADMIN);
    ldapCrud.createUsers(users);

    // The cluster config authenticates against this LDAP port and treats BROKER_USER as the broker
    // principal.
    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // the broker user is UserAdmin on the kafka cluster
    rbacClusters
        .assignRole("User", "kafka", "UserAdmin", rbacClusters.kafkaClusterId(),
            Collections.emptySet());

    // The username is passed as both username and password.
    V1RbacRestApi brokerUserClient = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        BROKER_USER,
        BROKER_USER
    );

    // Polls getRoleNames for up to 30 seconds and ignores ConnectException while the service is
    // not listening yet. This wait must come before the grants below, because they are the first
    // calls that change state.
    new Object() {
      void waitForMdsToAnswer() {
        given()
            .ignoreException(ConnectException.class)
            .await()
            .atMost(30, TimeUnit.SECONDS)
            .until(() ->
                brokerUserClient.getRoleNames().execute().isSuccessful()
            );
      }
    }.waitForMdsToAnswer();


    // These four grants let the admin bind roles in every scope the tests use. The tests rely on
    // them through userAdminClient.
    brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN, "UserAdmin", KAFKA_CLUSTER)
        .execute();
    brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN, "UserAdmin", CONNECT_CLUSTER)
        .execute();
    brokerUserClient.addClusterRoleForPrincipal("User:" + USER_ADMIN, "UserAdmin", KSQL_CLUSTER)
        .execute();
    brokerUserClient.addClusterRoleForPrincipal(
        "User:" + USER_ADMIN, "UserAdmin", SCHEMA_REGISTRY_CLUSTER
    ).execute();

    // Shared by every test, including those run in parallel from the data providers, to bind roles
    // for each per-test user.
    userAdminClient = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        USER_ADMIN,
        USER_ADMIN
    );
  }

  @AfterClass
  public static void tearDown() {
    // Shutdown order: LDAP server, then the clusters, then the port.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  // setUp makes cross_cluster_user_admin UserAdmin for all test cluster scopes

  /*
   *
   *     tests the following API
   *
   *       getManagedClustersForPrincipal(reqPrincipal, reqClusterType)
   *       getClustersAccessInfoForPrincipal(reqPrincipal, reqCluster)
   *
   */

  @DataProvider(parallel = true)
  public static Object[][] clusterOnlyScopedRoleVisbilityAndAccess() {
    // Each row holds a role name, the scopes the lookup should return, and the expected access
    // list. test_listManagedClustersOnRoleClusterScope reads the second column and
    // test_clusterRoleAccess reads the third.
    return new Object[][]{

        // tests for - explicit mds 'none' case involve the operator role,
        // and the fact that we do not return cluster reads for privileged roles
        {"ClusterAdmin", Collections.emptyList(), Collections.emptyList()},
        {"Operator", Collections.emptyList(), Collections.emptyList()},

        // tests for scope persmissions
        {"SecurityAdmin",
            Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
            Collections.singletonList("DescribeAccess")
        },
        {"SystemAdmin",
            Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
            Arrays.asList("AlterAccess", "DescribeAccess")
        },
        {"UserAdmin",
            Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
            Arrays.asList("AlterAccess", "DescribeAccess")
        }

    };
  }

  /*
   *    making a lookup api call to see
   *
   *        which clusters are managed by the caller principal
   */
  @Test(dataProvider = "clusterOnlyScopedRoleVisbilityAndAccess")
  public void test_listManagedClustersOnRoleClusterScope(
      String roleName, List<MdsScope> expectedScopes, List<String> notUsedThisTest
  ) throws IOException {
    // A unique user per invocation keeps role bindings from parallel invocations and other tests
    // apart, because the clusters and LDAP server are shared.
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser, roleName);
    assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser, roleName);
    assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser, roleName);
    assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, roleName);

    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        testUser,
        testUser
    );

    // Passing null as the cluster type returns scopes of all kinds here. For SystemAdmin, for
    // example, the result holds all four scopes, whereas
    // test_listManagedClustersWithClusterTypeFilter narrows it to one.
    Response<List<MdsScope>> response = testUserClient.getManagedClustersForPrincipal(
        SecurityUtils.parseKafkaPrincipal(kafkaPrincipalString(testUser)),
        /* clusterType */ null
    ).execute();
    assertEquals(200, response.code());
    List<MdsScope> result = response.body();
    // List equality also fixes the order the server must return scopes in.
    assertEquals(expectedScopes, result);
  }

  /**
   * Calls the endpoint with a raw JAX-RS client so the JSON text itself can be checked. The body
   * must be an array of objects containing "clusters" and "kafka1", and it must not contain the
   * text "path" anywhere.
   */
  @Test
  public void test_ReturnedScopesDoNoReturnPath() throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser, "UserAdmin");
    assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser, "UserAdmin");
    assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser, "UserAdmin");
    assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, "UserAdmin");

    String basicAuthStr = testUser + ":" + testUser;
    basicAuthStr = Base64.getEncoder().encodeToString(basicAuthStr.getBytes());
    // This client is local to the test and is closed once the entity has been read into a string.
    Client client = ClientBuilder.newClient();
    javax.ws.rs.core.Response response = client
        .target(DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path("/security/1.0/lookup/managed/clusters/principal/User:" + testUser)
        .request(MediaType.APPLICATION_JSON)
        .header(HttpHeaders.AUTHORIZATION, "Basic " + basicAuthStr)
        .get();

    assertEquals(
        200, response.getStatus()
    );
    String responseStr = response.readEntity(String.class);
    client.close();
    assertTrue(StringUtils.startsWith(responseStr, "[{"));
    assertTrue(responseStr.contains("clusters"));
    assertTrue(responseStr.contains("kafka1"));

    // The check scans the whole body, so any key or value containing "path" fails the test.
    assertFalse(responseStr.contains("path"));

  }


  /**
   * For each of the four scopes, both the cluster access and every resource type's access list
   * must equal the row's expected list. ClusterAdmin and Operator, for example, expect empty
   * lists.
   */
  @Test(dataProvider = "clusterOnlyScopedRoleVisbilityAndAccess")
  public void test_clusterRoleAccess(
      String roleName, List<Scope> notUsedThisTest, List<String> expectedAccess
  ) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser, roleName);
    assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser, roleName);
    assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser, roleName);
    assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, roleName);

    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        testUser,
        testUser
    );

    for (MdsScope testScope : ALL_TEST_SCOPES) {
      Response<ClusterAccessInfo> response =
          testUserClient.getClustersAccessInfoForPrincipal(
              SecurityUtils.parseKafkaPrincipal(kafkaPrincipalString(testUser)), testScope)
              .execute();
      assertEquals(200, response.code());
      ClusterAccessInfo cli = response.body();

      assertEquals(expectedAccess, cli.getClusterAccess());

      // If the resource map is empty, this loop asserts nothing.
      for (List<String> resourceAccess : cli.getResourcesAccess().values()) {
        assertEquals(expectedAccess, resourceAccess);
      }
    }
  }

  @DataProvider(parallel = true)
  public static Object[][] listManagedClustersOnRoleResourceScope() {
    // The rows for resource-scoped roles. The three Developer roles expect no managed clusters and
    // empty access, while ResourceOwner expects all four scopes and Alter plus Describe access on
    // resources.
    return new Object[][]{
        // tests for scope persmissions
        {
            "DeveloperRead", Collections.<MdsScope>emptyList(), Collections
            .<String>emptyList()
        },
        {
            "DeveloperWrite", Collections.<MdsScope>emptyList(), Collections
            .<String>emptyList()
        },
        {
            "DeveloperManage", Collections.<MdsScope>emptyList(), Collections
            .<String>emptyList()
        },
        {
            "ResourceOwner",
            Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER),
            Arrays.asList("AlterAccess", "DescribeAccess")
        }
    };
  }

  /**
   * Binds the role only on single literal resources and never on a cluster. It then checks the
   * managed-cluster list and, in every scope, that cluster access is empty and each resource
   * type's access matches the row.
   */
  @Test(dataProvider = "listManagedClustersOnRoleResourceScope")
  public void test_listManagedClustersOnRoleResourceScope(
      String roleName, List<MdsScope> expectedScopes, List<String> expectedResourceAccess
  ) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // bind the role on one resource of each resource type across the test clusters
    assignResourceRole(
        userAdminClient, KAFKA_CLUSTER, testUser, roleName,
        newSingletonResource("Topic", "t1", PatternType.LITERAL)
    );
    // The Kafka scope receives four bindings: Topic, Group, TransactionalId and Cluster.
    assignResourceRole(
        userAdminClient, KAFKA_CLUSTER, testUser, roleName,
        newSingletonResource("Group", "g1", PatternType.LITERAL)
    );
    assignResourceRole(
        userAdminClient, KAFKA_CLUSTER, testUser, roleName,
        newSingletonResource("TransactionalId", "TransactionId1", PatternType.LITERAL)
    );
    assignResourceRole(
        userAdminClient, KAFKA_CLUSTER, testUser, roleName,
        newSingletonResource("Cluster", "kafka-cluster", PatternType.LITERAL)
    );

    assignResourceRole(
        userAdminClient, CONNECT_CLUSTER, testUser, roleName,
        newSingletonResource("Connector", "c1", PatternType.LITERAL)
    );
    assignResourceRole(
        userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser, roleName,
        newSingletonResource("Subject", "s1", PatternType.LITERAL)
    );

    // For DeveloperRead no KsqlCluster binding is made, so that role has no binding in the KSQL
    // scope at all.
    if (!"DeveloperRead".equals(roleName)) {
      assignResourceRole(
          userAdminClient, KSQL_CLUSTER, testUser, roleName,
          newSingletonResource("KsqlCluster", "ksql-cluster", PatternType.LITERAL)
      );
    }

    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        testUser,
        testUser
    );

    {
      // As in the cluster-role test, a null type means the result is compared against every
      // expected scope in order.
      Response<List<MdsScope>> response = testUserClient.getManagedClustersForPrincipal(
          SecurityUtils.parseKafkaPrincipal(kafkaPrincipalString(testUser)),
          /* clusterType */ null
      ).execute();
      assertEquals(200, response.code());
      List<MdsScope> result = response.body();
      assertEquals(expectedScopes, result);
    }

    for (MdsScope testScope : ALL_TEST_SCOPES) {
      Response<ClusterAccessInfo> response2 =
          testUserClient.getClustersAccessInfoForPrincipal(
              SecurityUtils.parseKafkaPrincipal(kafkaPrincipalString(testUser)), testScope)
              .execute();
      assertEquals(200, response2.code());
      ClusterAccessInfo cli = response2.body();

      // only resource role bindings were assigned, so there is no cluster access
      assertEquals(0, cli.getClusterAccess().size());

      // Every resource type the server lists must match. For the Developer rows the expected list
      // is empty, so any type that appears must carry no access.
      for (String resourceType : cli.getResourcesAccess().keySet()) {
        List<String> resourceAccess = cli.getResourcesAccess().get(resourceType);
        assertEquals("Access for " + resourceType, expectedResourceAccess, resourceAccess);
      }
    }
  }

  /**
   * Each filter value is paired with the single scope it should select.
   */
  @DataProvider(parallel = true)
  public static Object[][] listManagedClustersWithClusterTypeFilter() {
    return new Object[][]{
        {ClusterType.KAFKA_CLUSTER, KAFKA_CLUSTER},
        {ClusterType.KSQL_CLUSTER, KSQL_CLUSTER},
        {ClusterType.CONNECT_CLUSTER, CONNECT_CLUSTER},
        {ClusterType.SCHEMA_REGISTRY_CLUSTER, SCHEMA_REGISTRY_CLUSTER}
    };
  }

  /**
   * The user is SystemAdmin on all four scopes, so an unfiltered lookup would return four. The
   * filter must narrow the result to exactly one.
   */
  @Test(dataProvider = "listManagedClustersWithClusterTypeFilter")
  public void test_listManagedClustersWithClusterTypeFilter(
          ClusterType clusterType, MdsScope expectedScope
  ) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    assignClusterRole(userAdminClient, KAFKA_CLUSTER, testUser,  "SystemAdmin");
    assignClusterRole(userAdminClient, CONNECT_CLUSTER, testUser,  "SystemAdmin");
    assignClusterRole(userAdminClient, KSQL_CLUSTER, testUser,  "SystemAdmin");
    assignClusterRole(userAdminClient, SCHEMA_REGISTRY_CLUSTER, testUser,  "SystemAdmin");

    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser
    );

    Response<List<MdsScope>> response = testUserClient
                    .getManagedClustersForPrincipal(
                            SecurityUtils.parseKafkaPrincipal(kafkaPrincipalString(testUser)),
                            clusterType
                            ).execute();
    assertEquals(200, response.code());
    List<MdsScope> result = response.body();
    // For ClusterType.KSQL_CLUSTER, for example, the result must be exactly [KSQL_CLUSTER], even
    // though the other three scopes under "kafka1" are also managed.
    assertEquals(Collections.singletonList(expectedScope), result);
  }

  /**
   * Each row names a scope and one resource in it that the test user will own.
   */
  @DataProvider
  public static Object[][] securityAdminAndResourceOwnerSpecificData() {
    return new Object[][]{
            {KAFKA_CLUSTER, "Topic", "t1"},
            {KAFKA_CLUSTER, "Group", "g1"},
            {KAFKA_CLUSTER, "TransactionalId", "tranId"},
            {KAFKA_CLUSTER, "Cluster", "kafka-cluster"},
            {KSQL_CLUSTER, "KsqlCluster", "ksql-cluster"},
            {CONNECT_CLUSTER, "Connector", "c1"},
            {SCHEMA_REGISTRY_CLUSTER, "Subject", "s1"}
    };
  }

  /**
   * Combines SecurityAdmin on a cluster scope with ResourceOwner on one resource in it, then
   * checks that ownership raises access only for that resource's type.
   */
  @Test(dataProvider = "securityAdminAndResourceOwnerSpecificData")
  public void testSecurityAdminAndResourceOwner(
          MdsScope scope, String resourceType, String resourceName) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);

    // The cluster-level role must be bound alongside the resource binding. The cluster-access
    // assertion below expects exactly DescribeAccess.
    assignClusterRole(userAdminClient, scope, testUser,  "SecurityAdmin");
    assignResourceRole(
            userAdminClient, scope, testUser, "ResourceOwner",
            newSingletonResource(resourceType, resourceName, PatternType.LITERAL)
    );

    V1RbacRestApi testUserClient = V1RbacRetrofitFactory.build(
            DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            testUser,
            testUser
    );

    Response<ClusterAccessInfo> response = testUserClient
                    .getClustersAccessInfoForPrincipal(
                            SecurityUtils.parseKafkaPrincipal(kafkaPrincipalString(testUser)),
                            scope
                            ).execute();
    assertEquals(200, response.code());
    ClusterAccessInfo cli = response.body();

    // With scope "kafka1" and Topic t1, for example, the "Topic" entry must be [AlterAccess,
    // DescribeAccess] and every other listed type, such as "Group", must be [DescribeAccess].
    assertEquals(Collections.singletonList("DescribeAccess"), cli.getClusterAccess());
    for (String actualResourceType : cli.getResourcesAccess().keySet()) {
      List<String> resourceAccess = cli.getResourcesAccess().get(actualResourceType);
      if (StringUtils.equals(actualResourceType, resourceType)) {
        assertEquals(Arrays.asList("AlterAccess", "DescribeAccess"), resourceAccess);
      } else {
        assertEquals(Collections.singletonList("DescribeAccess"), resourceAccess);
      }
    }
  }
}
