/*
 * Integration tests for the cluster registry of an RBAC metadata service, run against an embedded
 * LDAP server and a set of RBAC-enabled Kafka clusters that are started once for the class. A
 * super-user client registers, lists, fetches and deletes cluster entries, while per-test users
 * get one role on one scope and must receive the expected HTTP status codes. Every test method
 * shares one registry, so a before-method hook empties it and each test starts from zero clusters.
 * Class-wide fields hold the server handles, the metadata cluster scope and the port, which
 * teardown releases.
 */
package integration.rbacapi.api.v1;

import static integration.rbacapi.api.v1.ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters;
import static org.hamcrest.CoreMatchers.everyItem;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.ClusterInfoUtil;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.RoleCrudUtil;
import utils.RolesTestUtils;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class ClusterRegistryCrudTest {

  /**
   * This user is created in LDAP, named in the cluster config and used by the super-user client,
   * so all three must agree on this one name.
   */
  private static final String BROKER_USER = "kafka";

  /**
   * A registry entry whose name and Kafka cluster id differ from every other fixture; the role
   * tests scope users to it to check per-cluster rights.
   */
  private static final ClusterInfo SECONDARY_KAFKA_CLUSTER_INFO =
      new ClusterInfo("secondaryCluster",
          ScopeBuilder.withKafka("secondaryClusterId").build().scope(),
          Collections.singletonList(new HostInfo("secondary.com", 10000)), Protocol.SASL_SSL);

  private static final MdsScope SECONDARY_KAFKA_SCOPE =
      new MdsScope(SECONDARY_KAFKA_CLUSTER_INFO.getScope());

  /**
   * SASL_PLAINTEXT_CLUSTER_INFO repeats this name, scope and host with only a different protocol,
   * so writing it over this entry changes the protocol without a name or scope conflict.
   */
  private static final ClusterInfo OTHER_KAFKA_CLUSTER_INFO = new ClusterInfo("clusterParis",
      ScopeBuilder.withKafka("kafkaParis").build().scope(),
      Collections.singletonList(new HostInfo("paris.com", 10000)), Protocol.SASL_SSL);

  private static final ClusterInfo SASL_PLAINTEXT_CLUSTER_INFO = new ClusterInfo("clusterParis",
      ScopeBuilder.withKafka("kafkaParis").build().scope(),
      Collections.singletonList(new HostInfo("paris.com", 10000)), Protocol.SASL_PLAINTEXT);

  private static final MdsScope OTHER_KAFKA_SCOPE =
      new MdsScope(OTHER_KAFKA_CLUSTER_INFO.getScope());

  /**
   * Twelve distinct names; each becomes a cluster with scope "kafka-<name>" and host "<name>.com",
   * for example "oslo" gives kafka-oslo and oslo.com.
   */
  private static final List<String> CITY_BASED_CLUSTER_NAMES =
      Arrays.asList("tokyo", "lisbon", "berlin", "moscow", "nairobi", "rio", "denver", "stockholm",
          "helsinki", "oslo", "bogota", "palermo");

  private static V1RbacRestApi brokerSuperUserClient;

  private static int actualMdsPort;

  private static final List<ClusterInfo> CITY_BASED_TEST_CLUSTERS = CITY_BASED_CLUSTER_NAMES
      .stream()
      .map(clusterName -> new ClusterInfo(
          clusterName,
          ScopeBuilder.withKafka("kafka-" + clusterName).build().scope(),
          Collections.singletonList(new HostInfo(clusterName + ".com", 10000)),
          Protocol.SASL_SSL))
      .collect(Collectors.toList());

  /**
   * The four MILANO/LUGANO constants cover every pairing of cluster name (first word) with Kafka
   * cluster id (second word), all on the same host. This lets the conflict tests vary name and
   * scope independently, for example MILANO_LUGANO has name "milano" and scope id "lugano".
   */
  private static final ClusterInfo MILANO_LUGANO = new ClusterInfo("milano",
      ScopeBuilder.withKafka("lugano").build().scope(),
      Collections.singletonList(new HostInfo("cnn.com", 10000)), Protocol.SASL_SSL);

  private static final ClusterInfo MILANO_MILANO = new ClusterInfo("milano",
      ScopeBuilder.withKafka("milano").build().scope(),
      Collections.singletonList(new HostInfo("cnn.com", 10000)), Protocol.SASL_SSL);

  private static final ClusterInfo LUGANO_MILANO = new ClusterInfo("lugano",
      ScopeBuilder.withKafka("milano").build().scope(),
      Collections.singletonList(new HostInfo("cnn.com", 10000)), Protocol.SASL_SSL);

  private static final ClusterInfo LUGANO_LUGANO = new ClusterInfo("lugano",
      ScopeBuilder.withKafka("lugano").build().scope(),
      Collections.singletonList(new HostInfo("cnn.com", 10000)), Protocol.SASL_SSL);

  /**
   * Set in setUp and used until tearDown; the registry itself is shared state across all test
   * methods of the instance.
   */
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;

  private V1RbacRestApi superUserApiClient;

  /**
   * Scope of the metadata cluster itself; a role on this scope is what lets SystemAdmin edit any
   * registry entry in the data-provider tests.
   */
  private MdsScope MDS_SCOPE;

  @BeforeClass
  public void setUp() throws Exception {
    // LDAP must be up first: its actual port goes into both the LDAP client and the cluster config
    // built below.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    ldapCrud.createUser(BROKER_USER);

    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER);

    // Starting the clusters comes before the port lookup and scope creation, because both read
    // from the running instance.
    rbacClusters = new RbacClusters(rbacClustersConfig);
    String mdsClusterId = rbacClusters.metadataClusterId();
    // The port is looked up from the running clusters, and tearDown hands it back through
    // releasePort.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    MDS_SCOPE = new MdsScope(Scope.kafkaClusterScope(mdsClusterId));
    // Every other client goes through makeReadyApiClient, but this one is built directly and used
    // as is.
    superUserApiClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);
  }

  @AfterClass
  public void tearDown() {
    // Teardown runs in the reverse order of setup: LDAP, then clusters, then the port reservation.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @BeforeMethod
  private void setClusterRegistryToEmpty() throws IOException {
    List<ClusterInfo> currentClusters = superUserApiClient.getClusters().execute().body();
    // A null body (for example a non-2xx response) would make forEach throw, so it is rejected
    // here with a clearer failure.
    assertThat(currentClusters, not(nullValue()));
    currentClusters.forEach(cluster -> {
      try {
        superUserApiClient.deleteClusterByName(cluster.getClusterName()).execute();
      } catch (IOException e) {
        e.printStackTrace();
      }
    });
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
  }

  @Test
  public void superUserBasicCrudTest() throws IOException {
    // Each singleton update adds a new entry; 204 (no content) is the success code for updates and
    // deletes throughout this class.
    for (ClusterInfo cluster : CITY_BASED_TEST_CLUSTERS) {
      int responseCode = superUserApiClient.updateClusters(Collections.singletonList(cluster))
          .execute().code();
      assertThat(responseCode, is(204));
    }

    verifyOrderAndCountOfVisibleClusters(
        superUserApiClient,
        CITY_BASED_CLUSTER_NAMES.size());

    for (String clusterName : CITY_BASED_CLUSTER_NAMES) {
      ClusterInfo cluster =
          superUserApiClient
              .getClusterByName(clusterName).execute().body();
      // A null body means the lookup failed; it is checked before getClusterName so the failure is
      // an assertion rather than a NullPointerException.
      assertThat(cluster, not(nullValue()));
      assertThat(cluster.getClusterName(), is(clusterName));
    }

    for (String clusterName : CITY_BASED_CLUSTER_NAMES) {
      int responseCode = superUserApiClient.deleteClusterByName(clusterName)
          .execute().code();
      assertThat(responseCode, is(204));
    }

    verifyOrderAndCountOfVisibleClusters(
        superUserApiClient,
        0);
  }

  @Test
  public void concurrentOperationsTest() throws InterruptedException {
    final int NUM_CLUSTERS = 25;
    final int NUM_THREADS = 5;

    // Produces test-0 to test-24, each with its own scope id dubrovnik--0 to dubrovnik--24, so no
    // two entries conflict on name or scope and every write should succeed.
    List<ClusterInfo> testClusters = Stream.iterate(0, n -> n + 1)
        .limit(NUM_CLUSTERS)
        .map(i -> new ClusterInfo(
            "test-" + i,
            ScopeBuilder.withKafka(
                "dubrovnik--" + i)
                .build().scope(),
            Collections.singletonList(new HostInfo("myspace.com", 10000)),
            Protocol.SASL_SSL))
        .collect(Collectors.toList());

    ExecutorService executor =
        Executors.newFixedThreadPool(NUM_THREADS);

    try {
      // Each anonymous Callable keeps its cluster in a field set by of(), which returns this so
      // the map step yields a ready Callable per cluster.
      List<Callable<Integer>> updateCallables =
          testClusters.stream()
              .map(cluster -> new Callable<Integer>() {
                private ClusterInfo cluster;

                public Callable<Integer> of(ClusterInfo cluster) {
                  this.cluster = cluster;
                  return this;
                }

                @Override
                public Integer call() throws IOException {
                  return superUserApiClient.updateClusters(
                      Collections.singletonList(cluster)).execute().code();
                }
              }.of(cluster))
              .collect(Collectors.toList());
      // invokeAll waits up to 60 seconds for all tasks; tasks still running then are cancelled,
      // and their futures throw on get.
      List<Future<Integer>> updateFutures =
          executor.invokeAll(updateCallables, 60, TimeUnit.SECONDS);
      // A failed or cancelled task maps to 0, which fails the everyItem(is(204)) check instead of
      // aborting the stream; for example one timed-out update gives a list with a single 0.
      List<Integer> updateResponseCodes =
          updateFutures.stream().map(future -> {
            try {
              return future.get();
            } catch (Exception e) {
              e.printStackTrace();
              return 0;
            }
          })
          .collect(Collectors.toList());
      assertThat(
          updateResponseCodes,
          everyItem(is(204)));

      // Only checked after all futures have been read, so every update has finished or been
      // cancelled before the registry is counted.
      verifyOrderAndCountOfVisibleClusters(superUserApiClient, NUM_CLUSTERS);

      // Same pattern as the updates, but each task deletes by cluster name and all share the same
      // pool.
      List<Callable<Integer>> deleteCallables =
          testClusters.stream()
              .map(cluster -> new Callable<Integer>() {
                private ClusterInfo cluster;

                public Callable<Integer> of(ClusterInfo cluster) {
                  this.cluster = cluster;
                  return this;
                }

                @Override
                public Integer call() throws IOException {
                  return superUserApiClient.deleteClusterByName(
                      cluster.getClusterName()).execute().code();
                }
              }.of(cluster))
              .collect(Collectors.toList());
      List<Future<Integer>> deleteFutures =
          executor.invokeAll(deleteCallables, 60, TimeUnit.SECONDS);
      List<Integer> deleteResponseCodes =
          deleteFutures.stream().map(future -> {
            try {
              return future.get();
            } catch (Exception e) {
              e.printStackTrace();
              return 0;
            }
          })
          .collect(Collectors.toList());
      assertThat(
          deleteResponseCodes,
          everyItem(is(204)));

      verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      // shutdownNow interrupts any task still running, so no pool threads outlive the test.
      executor.shutdownNow();
    }
  }

  @DataProvider
  public static Object[][] rolePermissionsDb() {
    return new Object[][]{
        {
            "SystemAdmin", true,
            true
        },
        {
            "ClusterAdmin", false,
            true
        },
        {
            "UserAdmin", false,
            false
        },
        {
            "SecurityAdmin", false,
            false
        },
        {
            "Operator", false,
            false
        },
        {
            "ResourceOwner", false,
            false
        },
        {
            "DeveloperRead", false,
            false
        },
        {
            "DeveloperWrite", false,
            false
        },
        {
            "DeveloperManage", false,
            false
        }
    };
  }

  @Test(dataProvider = "rolePermissionsDb")
  public void mdsClusterRoleUpdateTest(
      final String role,
      final boolean alterAny,
      @SuppressWarnings("unused") final boolean unused_alterOtherCluster)
      throws Throwable {
    V1RbacRestApi
        testUserRestApi
        = clientForUserWithRoleOnCluster(role, MDS_SCOPE);
    int responseCode
        = testUserRestApi.updateClusters(Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
        .execute().code();
    if (alterAny) {
      assertThat(responseCode, is(204));
    } else {
      assertThat(responseCode, is(403));
    }
  }

  @Test(dataProvider = "rolePermissionsDb")
  public void mdsClusterRoleDeleteTest(
      final String role,
      final boolean alterAny,
      @SuppressWarnings("unused") final boolean unused_alterOtherCluster)
      throws Throwable {
    assertThat(
        superUserApiClient.updateClusters(Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
            .execute().code(),
        is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    V1RbacRestApi
        testUserRestApi
        = clientForUserWithRoleOnCluster(role, MDS_SCOPE);
    int deleteResponseCode =
        testUserRestApi.deleteClusterByName(OTHER_KAFKA_CLUSTER_INFO.getClusterName())
            .execute().code();
    if (alterAny) {
      assertThat(deleteResponseCode, is(204));
      verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
    } else {
      assertThat(deleteResponseCode, is(403));
      verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    }
  }

  @Test(dataProvider = "rolePermissionsDb")
  public void secondaryClusterRoleUpdateTest(
      String role,
      @SuppressWarnings("unused") final boolean unused_alterAny,
      boolean alterSecondaryCluster
  ) throws Throwable {
    V1RbacRestApi
        testUserRestApi
        = clientForUserWithRoleOnCluster(role, SECONDARY_KAFKA_SCOPE);

    int responseCode
        = testUserRestApi.updateClusters(Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
        .execute().code();
    // Expected 403 for every row, since no grant here covers the other cluster's scope.
    assertThat(responseCode, is(403));

    int responseCode1
        = testUserRestApi.updateClusters(Collections.singletonList(SECONDARY_KAFKA_CLUSTER_INFO))
        .execute()
        .code();

    if (alterSecondaryCluster) {
      assertThat(responseCode1, is(204));
    } else {
      assertThat(responseCode1, is(403));
    }
  }

  @Test(dataProvider = "rolePermissionsDb")
  public void secondaryClusterRoleDeleteTest(
      String role,
      @SuppressWarnings("unused") boolean unused_alterAny,
      boolean alterSecondaryCluster)
      throws Throwable {
    assertThat(
        superUserApiClient.updateClusters(Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
            .execute().code(),
        is(204));

    assertThat(
        superUserApiClient.updateClusters(Collections.singletonList(SECONDARY_KAFKA_CLUSTER_INFO))
            .execute().code(),
        is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 2);

    V1RbacRestApi
        testUserRestApi
        = clientForUserWithRoleOnCluster(role, SECONDARY_KAFKA_SCOPE);

    int responseCode =
        testUserRestApi.deleteClusterByName(OTHER_KAFKA_CLUSTER_INFO.getClusterName())
            .execute().code();
    assertThat(responseCode, is(403));

    int responseCode1 =
        testUserRestApi.deleteClusterByName(SECONDARY_KAFKA_CLUSTER_INFO.getClusterName())
            .execute().code();

    if (alterSecondaryCluster) {
      assertThat(responseCode1, is(204));
      verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    } else {
      assertThat(responseCode1, is(403));
      verifyOrderAndCountOfVisibleClusters(superUserApiClient, 2);
    }
  }

  /**
   * Registers OTHER_KAFKA_CLUSTER_INFO, writes the same name and scope again with SASL_PLAINTEXT,
   * and expects 204 and the new protocol on read. Identical name and scope mean the second write
   * replaces the entry instead of conflicting.
   */
  public void clusterRegistryUpdateProtocolTest() throws Throwable {
    String clusterName = OTHER_KAFKA_CLUSTER_INFO.getClusterName();

    int responseCode =
        superUserApiClient.updateClusters(Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
            .execute().code();
    assertThat(responseCode, is(204));

    responseCode =
        superUserApiClient.updateClusters(Collections.singletonList(SASL_PLAINTEXT_CLUSTER_INFO))
            .execute().code();
    assertThat(responseCode, is(204));

    ClusterInfo cluster =
        superUserApiClient.getClusterByName(clusterName).execute().body();


    assertThat(cluster, not(nullValue()));
    assertThat(cluster, not(nullValue()));

    assertThat(cluster.getProtocol(), is(Protocol.SASL_PLAINTEXT));
  }

  @Test
  public void bulkUpdateTest_SanityTest() throws IOException {
    int responseCode =
        superUserApiClient.updateClusters(CITY_BASED_TEST_CLUSTERS).execute().code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(
        superUserApiClient,
        CITY_BASED_TEST_CLUSTERS.size());
  }

  @Test
  public void bulkUpdateTest_EmptyList() throws IOException {
    int responseCode =
        superUserApiClient.updateClusters(Collections.emptyList()).execute().code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(
        superUserApiClient,
        0);
  }

  /**
   * Every list whose entries share a name or a scope is rejected with 400, and nothing is stored:
   * the count is checked at 0 after each attempt. Only MILANO_LUGANO with LUGANO_MILANO, which
   * differ in both name and scope, is stored, and that gives 2.
   */
  @Test
  public void bulkUpdateTest_DuplicatesInUpdateList() throws IOException {
    //the request fails if the same cluster info is submitted for update twice.
    int responseCode
        = superUserApiClient
        .updateClusters(Arrays.asList(MILANO_LUGANO, MILANO_LUGANO))
        .execute()
        .code();
    assertThat(responseCode, is(400));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);

    int responseCode1
        = superUserApiClient
        .updateClusters(Arrays.asList(MILANO_LUGANO, MILANO_MILANO))
        .execute()
        .code();
    assertThat(responseCode1, is(400));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);

    int responseCode2
        = superUserApiClient
        .updateClusters(Arrays.asList(MILANO_LUGANO, LUGANO_LUGANO))
        .execute()
        .code();
    assertThat(responseCode2, is(400));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);


    //Now since we have two clusters with distinct names and distinct scopes they should be accepted
    int responseCode3
        = superUserApiClient
        .updateClusters(Arrays.asList(MILANO_LUGANO, LUGANO_MILANO))
        .execute()
        .code();
    assertThat(responseCode3, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 2);
  }

  @Test
  public void bulkUpdateTest_OverwriteHandlesPotentialConflicts() throws IOException {

    int responseCode
        = superUserApiClient
        .updateClusters(Collections.singletonList(MILANO_MILANO))
        .execute()
        .code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // this request is OK since an identical cluster already exists
    responseCode
        = superUserApiClient
        .updateClusters(Collections.singletonList(MILANO_MILANO))
        .execute()
        .code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // this fails because the scope is already registered under another name
    responseCode
        = superUserApiClient
        .updateClusters(Collections.singletonList(LUGANO_MILANO))
        .execute()
        .code();
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    // get(0) is valid because the count check just above confirmed exactly one entry.
    ClusterInfo clusterInClusterRegistry =
        superUserApiClient.getClusters().execute().body().get(0);

    // prove that the registered cluster has not changed
    assertThat(clusterInClusterRegistry,
        is(MILANO_MILANO));

    // this fails because an existing cluster name cannot get another scope
    responseCode
        = superUserApiClient
        .updateClusters(Collections.singletonList(MILANO_LUGANO))
        .execute()
        .code();
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    clusterInClusterRegistry =
        superUserApiClient.getClusters().execute().body().get(0);

    // prove that the registered cluster has not changed
    assertThat(clusterInClusterRegistry,
        is(MILANO_MILANO));

    // the whole request fails on the scope conflict
    // even though it also adds a new cluster
    responseCode
        = superUserApiClient
        .updateClusters(
            Arrays.asList(LUGANO_MILANO, SECONDARY_KAFKA_CLUSTER_INFO))
        .execute()
        .code();
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    // A 409 on one entry rejects the whole batch: SECONDARY_KAFKA_CLUSTER_INFO is not added
    // either, so the count stays 1.
    clusterInClusterRegistry = superUserApiClient.getClusters().execute().body().get(0);
    assertThat(clusterInClusterRegistry, is(MILANO_MILANO));
  }

  @Test
  public void bulkUpdateTest_OverwriteHandlesPermissions() throws IOException {
    V1RbacRestApi milanoClusterAdmin = clientForUserWithRoleOnCluster(
        "ClusterAdmin",
        new MdsScope(MILANO_MILANO.getScope())
    );

    V1RbacRestApi luganoClusterAdmin = clientForUserWithRoleOnCluster(
        "ClusterAdmin",
        new MdsScope(MILANO_LUGANO.getScope())
    );

    int responseCode =
        milanoClusterAdmin.updateClusters(Collections.singletonList(MILANO_MILANO)).execute()
            .code();
    assertThat(responseCode, is(204));

    // lugano cluster admin cannot change the scope of the milano cluster
    responseCode =
        luganoClusterAdmin.updateClusters(Collections.singletonList(MILANO_LUGANO)).execute()
            .code();
    assertThat(responseCode, is(409));

    // milano cluster admin cannot change scope
    responseCode =
        milanoClusterAdmin.updateClusters(Collections.singletonList(MILANO_LUGANO)).execute()
            .code();
    assertThat(responseCode, is(403));

    // privileges are not enough -- lugano is a different cluster altogether
    responseCode =
        superUserApiClient.updateClusters(Collections.singletonList(MILANO_LUGANO)).execute()
            .code();
    assertThat(responseCode, is(409));
  }

  @Test
  public void badOperationsErrorCodeTestForGet() throws IOException {
    V1RbacRestApi developerReadRestApi = clientForUserWithRoleOnCluster("DeveloperRead",
        SECONDARY_KAFKA_SCOPE);
    V1RbacRestApi clusterAdminRestApi = clientForUserWithRoleOnCluster("ClusterAdmin",
        SECONDARY_KAFKA_SCOPE);
    // This user's grant is on the other cluster, and it is used below to look up the secondary
    // cluster, to which it has no access.
    V1RbacRestApi otherClusterDeveloperReadRestApi = clientForUserWithRoleOnCluster("DeveloperRead",
        OTHER_KAFKA_SCOPE);

    int responseCode =
        superUserApiClient.updateClusters(Collections.singletonList(SECONDARY_KAFKA_CLUSTER_INFO))
            .execute().code();
    assertThat(responseCode, is(204));

    responseCode =
        superUserApiClient.updateClusters(Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
            .execute().code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 2);

    // read-only user with sufficient privileges can always see all clusters
    // and the privileged information contained therein
    Response response = superUserApiClient.getClusters().execute();
    assertThat(response.code(), is(200));
    List<ClusterInfo> returnedClusters = (List<ClusterInfo>) response.body();
    assertThat(returnedClusters.size(), is(2));

    for (ClusterInfo cluster : returnedClusters) {
      // The plain Java assert only runs when the JVM has assertions enabled; the hamcrest checks
      // around it always run.
      assert !ClusterInfoUtil.isRedacted(cluster);
    }

    // cluster admin on only one cluster can only see that one cluster, with its
    // privileged information
    response = clusterAdminRestApi.getClusters().execute();
    assertThat(response.code(), is(200));
    returnedClusters = (List<ClusterInfo>) response.body();
    assertThat(returnedClusters.size(), is(1));
    assert !ClusterInfoUtil.isRedacted(returnedClusters.get(0));

    // a read-only user with lower than cluster admin access level sees only the
    // clusters that they can see, and never privileged information
    response = developerReadRestApi.getClusters().execute();
    assertThat(response.code(), is(200));
    returnedClusters = (List<ClusterInfo>) response.body();
    assertThat(returnedClusters.size(), is(1));
    assert ClusterInfoUtil.isRedacted(returnedClusters.get(0));

    // when looking for a cluster by name, you might get 404 if it doesn't exist
    responseCode = superUserApiClient.getClusterByName("saigon").execute().code();
    assertThat(responseCode, is(404));

    // or if you don't have permissions to access it
    responseCode = otherClusterDeveloperReadRestApi
        .getClusterByName(SECONDARY_KAFKA_CLUSTER_INFO.getClusterName())
        .execute().code();
    assertThat(responseCode, is(404));

    // never get privileged information unless you have appropriate privileges
    // i.e. are at least cluster admin on the given kafka cluster
    response = developerReadRestApi
        .getClusterByName(SECONDARY_KAFKA_CLUSTER_INFO.getClusterName())
        .execute();
    assertThat(response.code(), is(200));
    assertThat(
        ClusterInfoUtil.isRedacted((ClusterInfo) response.body()),
        is(true));
  }

  @Test
  public void badOperationsErrorCodeTestForWrite_Duplicates() throws IOException {
    ClusterInfo parisParis = new ClusterInfo(
        "clusterParis", ScopeBuilder.withKafka("kafkaParis").build().scope(),
        Collections.singletonList(new HostInfo("paris.com", 10000)), Protocol.SASL_SSL);

    ClusterInfo barcelonaParis = new ClusterInfo(
        "clusterBarcelona", ScopeBuilder.withKafka("kafkaParis").build().scope(),
        Collections.singletonList(new HostInfo("barcelona.com", 10000)), Protocol.SASL_SSL);

    ClusterInfo parisBarcelona = new ClusterInfo(
        "clusterParis", ScopeBuilder.withKafka("kafkaBarcelona").build().scope(),
        Collections.singletonList(new HostInfo("paris-barcelona.com", 10000)), Protocol.SASL_SSL);

    // first write is fine
    int responseCode = superUserApiClient.updateClusters(Collections.singletonList(parisParis))
        .execute().code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);


    // this operation is refused because 1. you are not allowed the same kafka cluster scope
    // under a different name
    responseCode = superUserApiClient.updateClusters(Collections.singletonList(barcelonaParis))
        .execute().code();
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // 2. you are not allowed the same cluster name but with a different scope
    responseCode = superUserApiClient.updateClusters(Collections.singletonList(parisBarcelona))
        .execute().code();
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
  }

  @Test
  public void badOperationsErrorCodeTestForWrite_MalformedClusterInfo() throws IOException {
    ClusterInfo clusterWithMissingHosts = new ClusterInfo(
        "clusterParis", ScopeBuilder.withKafka("kafkaParis").build().scope(),
        Collections.emptyList(), Protocol.SASL_SSL);

    // Declared with blanks in its name and no hosts, but never sent in this method.
    ClusterInfo clusterWithBlanksInClusterName = new ClusterInfo(
        "cluster with blanks", ScopeBuilder.withKafka("kafkaParis").build().scope(),
        Collections.emptyList(), Protocol.SASL_SSL);

    // write fails because the hosts field is empty
    // but clusterInfo is otherwise a valid configuration
    int responseCode =
        superUserApiClient.updateClusters(Collections.singletonList(clusterWithMissingHosts))
        .execute()
        .code();
    assertThat(responseCode, is(400));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);

    // the same write is refused again
    responseCode =
        superUserApiClient.updateClusters(Collections.singletonList(clusterWithMissingHosts))
        .execute()
        .code();
    assertThat(responseCode, is(400));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
  }

  @Test
  public void badOperationsErrorCodeTestForWrite_InsufficientAccess() throws IOException {
    V1RbacRestApi
        clusterAdminRestApiClient =
        clientForUserWithRoleOnCluster("ClusterAdmin", SECONDARY_KAFKA_SCOPE);

    // write fails because of insufficient access
    int responseCode =
        clusterAdminRestApiClient.updateClusters(Collections.singletonList(OTHER_KAFKA_CLUSTER_INFO))
        .execute()
        .code();
    assertThat(responseCode, is(403));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
  }

  @Test
  public void badOperationsErrorCodeTestForWrite_AttemptToChangeScope() throws IOException {
    V1RbacRestApi clusterAdminRestApiClient = clientForUserWithRoleOnCluster(
        "ClusterAdmin",
        SECONDARY_KAFKA_SCOPE
    );

    ClusterInfo sameNameDifferentScopeCluster = new ClusterInfo(
        SECONDARY_KAFKA_CLUSTER_INFO.getClusterName(),
        ScopeBuilder.withKafka("kafkaParis").build().scope(),
        Collections.singletonList(new HostInfo("paris.com", 10000)),
        Protocol.SASL_SSL);

    // this operation goes through just fine
    int responseCode
        = clusterAdminRestApiClient
        .updateClusters(Collections.singletonList(SECONDARY_KAFKA_CLUSTER_INFO))
        .execute()
        .code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // this operation is refused, as you are attempting a change of scope
    // from a user authorized to modify only the secondary cluster:
    // 403, our endpoint refuses to change scope on behalf of a user without sufficient permissions
    responseCode = clusterAdminRestApiClient
        .updateClusters(Collections.singletonList(sameNameDifferentScopeCluster))
        .execute()
        .code();
    assertThat(responseCode, is(403));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    assertThat(
        superUserApiClient.getClusters().execute().body().get(0).getScope(),
        is(SECONDARY_KAFKA_CLUSTER_INFO.getScope()));

    // 409, even somebody with sufficient privileges cannot change the scope
    // of an existing cluster
    responseCode = superUserApiClient.updateClusters(Collections.singletonList(
        sameNameDifferentScopeCluster))
        .execute()
        .code();
    assertThat(responseCode, is(409));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);
    assertThat(
        superUserApiClient.getClusters().execute().body().get(0).getScope(),
        is(SECONDARY_KAFKA_CLUSTER_INFO.getScope()));
  }

  @Test
  public void badOperationsTestNotAllowedClusterDelete() throws IOException {
    V1RbacRestApi unprivilegedApiClient = clientForUserWithRoleOnCluster("DeveloperRead",
        MDS_SCOPE);

    int responseCode =
        superUserApiClient.updateClusters(Collections.singletonList(SECONDARY_KAFKA_CLUSTER_INFO))
        .execute().code();
    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // insufficient privileges
    responseCode =
        unprivilegedApiClient.deleteClusterByName(SECONDARY_KAFKA_CLUSTER_INFO.getClusterName())
            .execute()
            .code();
    assertThat(responseCode, is(403));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);


    // cluster does not exist
    responseCode =
        unprivilegedApiClient.deleteClusterByName("non-existent-cluster")
            .execute()
            .code();

    assertThat(responseCode, is(204)); // cluster does not exist -> deletion operation was vacuous
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 1);

    // successful deletion
    responseCode =
        superUserApiClient.deleteClusterByName(SECONDARY_KAFKA_CLUSTER_INFO.getClusterName())
            .execute().code();

    assertThat(responseCode, is(204));
    verifyOrderAndCountOfVisibleClusters(superUserApiClient, 0);
  }

  /**
   * Builds a client for the user and polls activeNodes("http") until a call succeeds. Awaitility
   * fails the test if no call succeeds within 10 seconds, so callers get a client whose first
   * request can reach the service.
   */
  private V1RbacRestApi makeReadyApiClient(String userName) {
    V1RbacRestApi testUserRestApi = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, userName);
    Awaitility.await().atMost(10, TimeUnit.SECONDS)
        .untilAsserted(() -> Assert.assertTrue(
            testUserRestApi.activeNodes("http")
                .execute().isSuccessful()
        ));
    return testUserRestApi;
  }

  /**
   * Creates a new LDAP user and grants it the role on the scope with the super-user client, then
   * returns a client for that user. The unique suffix keeps users from clashing across calls and
   * data-provider rows.
   */
  private V1RbacRestApi clientForUserWithRoleOnCluster(
      String role,
      MdsScope scope) throws IOException {
    String testUser = "testUser-" + TestIndependenceUtil.getUniqueInteger();
    ldapCrud.createUser(testUser);
    // Roles that RolesTestUtils.isClusterRole accepts are bound to the scope directly.
    // ResourceOwner is bound to the Cluster resource "kafka-cluster". Any other role is bound to
    // the literal topic t1, so those users hold only a topic-level grant on the scope.
    if (RolesTestUtils.isClusterRole(role)) {
      RoleCrudUtil.assignClusterRole(superUserApiClient, scope, testUser, role);
    } else if ("ResourceOwner".equals(role)) {
      RoleCrudUtil.assignResourceRole(superUserApiClient,
          scope,
          testUser,
          role,
          RoleCrudUtil.newSingletonResource("Cluster",
              "kafka-cluster",
              PatternType.LITERAL));
    } else {
      RoleCrudUtil.assignResourceRole(superUserApiClient,
          scope,
          testUser,
          role,
          RoleCrudUtil.newSingletonResource("Topic",
              "t1",
              PatternType.LITERAL));
    }
    // The role is assigned before the client is built and polled, so the readiness wait also
    // covers the time the new grant takes to apply.
    return makeReadyApiClient(testUser);
  }
}
