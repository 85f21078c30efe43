/*
 * Integration test for the RBAC visibility endpoint, which reports whether a principal can see a
 * Kafka cluster and its Connect, Schema Registry and KSQL sub-clusters. The setup starts an LDAP
 * server and RBAC clusters, which include a metadata Kafka cluster and a secondary Kafka cluster.
 * It builds a client that acts as the broker user and waits until the MDS answers. Each test
 * creates its own uniquely named LDAP user, and the broker-user client grants that user (or its
 * group) a role. The test then queries visibility through a client that authenticates as the test
 * user and asserts the visible flags. Most tests then remove the role and check that visibility
 * goes away. The fields are written once in setUp and only read afterwards, which lets tests and
 * data-provider rows run in parallel.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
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
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.ApiValidationUtil;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = {"classParallelTests"})
public class VisibilityEndpointTest {

  // This user is created in LDAP, passed into the cluster config and used as the identity of
  // superUserClient, so grants and lookups made through that client act with the broker user's
  // rights.
  private static final String BROKER_USER = "kafka";
  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;
  // The port the MDS actually bound, known only after the clusters start. Every client is built
  // against it, and tearDown releases it.
  private int actualMdsPort;
  // Used for every grant, removal and role lookup. The test users' clients are used only to ask
  // for visibility.
  private V1RbacRestApi superUserClient;
  // The two cluster ids are checked separately, so a role on one Kafka cluster must not make the
  // other one visible.
  private String mdsClusterId;
  private String secondaryClusterId;
  // Cluster-level scopes used for granting and looking up roles on each whole Kafka cluster.
  private MdsScope mdsKafkaScope;
  private MdsScope secondaryKafkaScope;

  // The order matters. LDAP must be running and the broker user must exist before the cluster
  // config is built from the LDAP port. The MDS port can only be looked up after RbacClusters is
  // constructed.
  @BeforeClass
  public void setUp() throws Exception {
    this.ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    this.ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // The broker user is created before the clusters start, because the LDAP-based config names it
    // as the broker's principal.
    ldapCrud.createUser(BROKER_USER);

    RbacClusters.Config rbacClustersConfig =
        KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER);
    this.rbacClusters = new RbacClusters(rbacClustersConfig);
    this.actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    this.superUserClient =
        V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            this.actualMdsPort, BROKER_USER);
    this.mdsClusterId = rbacClusters.metadataClusterId();
    // Both scopes wrap a plain Kafka cluster scope with no sub-cluster part.
    this.mdsKafkaScope = new MdsScope(Scope.kafkaClusterScope(mdsClusterId));

    this.secondaryClusterId = rbacClusters.kafkaClusterId();
    this.secondaryKafkaScope = new MdsScope(Scope.kafkaClusterScope(secondaryClusterId));

    // the MDS endpoint may not accept connections yet, so wait until it answers
    Awaitility.given().ignoreException(ConnectException.class)
        .await().atMost(30L, TimeUnit.SECONDS)
        .until(() -> {
          // A non-2xx answer returns false, so polling goes on. If no success arrives within 30
          // seconds, Awaitility throws and the whole class fails in setup.
          Response<List<String>> response = this.superUserClient.getRoleNames().execute();
          return response.isSuccessful();
        });
  }

  // Stops LDAP and shuts down the clusters, then returns the MDS port so it can be handed out
  // again.
  @AfterClass
  public void tearDown() {
    this.ldapServer.stop();
    this.rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  // The class-level @Test makes this public method a test. It checks that an Operator grant on one
  // Kafka cluster makes only that cluster visible. Expected flags by step: [false,false] before
  // any grant, [true,false] after the MDS-cluster grant, [true,true] after the secondary grant.
  public void verifyClusterRoleOnTwoKafkas() throws Throwable {
    // create user and rbac client
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    String operatorRole = "Operator";
    ldapCrud.createUser(testUser);
    V1RbacRestApi testUserClient =
        V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort, testUser);
    // first, verify that no visibility is present for both clusters
    verifyPrincipalHasNoRoles(testPrincipal, mdsKafkaScope);
    verifyPrincipalHasNoRoles(testPrincipal, secondaryKafkaScope);
    // Each request names one Kafka cluster with empty Connect, Schema Registry and KSQL lists, so
    // only cluster-level visibility is asked for. The same list is sent three times, and the
    // answers are read by position: index 0 is the MDS cluster, index 1 the secondary.
    List<VisibilityRequest> visRequestList = Arrays.asList(
        new VisibilityRequest(this.mdsClusterId, Collections.emptyList(), Collections.emptyList(),
            Collections.emptyList()),
        new VisibilityRequest(this.secondaryClusterId, Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList())
    );
    // The test user asks about its own principal. The id asserts below confirm that the responses
    // come back in request order.
    Response<List<VisibilityResponse>> response = testUserClient.getVisibilityForPrincipal(
        testPrincipal,
        visRequestList)
        .execute();
    List<VisibilityResponse> visibilityResponses = response.body();
    Assert.assertEquals(visibilityResponses.get(0).kafkaCluster.id, mdsClusterId);
    Assert.assertFalse(visibilityResponses.get(0).kafkaCluster.visible);

    Assert.assertEquals(visibilityResponses.get(1).kafkaCluster.id, secondaryClusterId);
    Assert.assertFalse(visibilityResponses.get(1).kafkaCluster.visible);

    // grant role on MDS and check for visibility
    int responseCode =
        superUserClient.addClusterRoleForPrincipal(testPrincipal, operatorRole, mdsKafkaScope)
            .execute()
            .code();
    // 204 is the success code the add-role call returns, with no body.
    Assert.assertEquals(204, responseCode);

    Response<List<VisibilityResponse>> visibilityResp0 = testUserClient
        .getVisibilityForPrincipal(
            testPrincipal,
            visRequestList)
        .execute();
    List<VisibilityResponse> visibilityResponses1 = visibilityResp0.body();
    Assert.assertEquals(visibilityResponses1.get(0).kafkaCluster.id, mdsClusterId);
    Assert.assertTrue(visibilityResponses1.get(0).kafkaCluster.visible);

    Assert.assertEquals(visibilityResponses1.get(1).kafkaCluster.id, secondaryClusterId);
    Assert.assertFalse(visibilityResponses1.get(1).kafkaCluster.visible);

    // grant role on secondary Kafka and check for visibility
    int responseCode1 =
        superUserClient.addClusterRoleForPrincipal(testPrincipal, operatorRole,
            secondaryKafkaScope)
            .execute()
            .code();
    Assert.assertEquals(204, responseCode1);
    Response<List<VisibilityResponse>> visibilityResp = testUserClient
        .getVisibilityForPrincipal(
            testPrincipal,
            visRequestList)
        .execute();
    List<VisibilityResponse> visibilityResponses2 = visibilityResp.body();
    Assert.assertEquals(visibilityResponses2.get(0).kafkaCluster.id, mdsClusterId);
    Assert.assertTrue(visibilityResponses2.get(0).kafkaCluster.visible);

    Assert.assertEquals(visibilityResponses2.get(1).kafkaCluster.id, secondaryClusterId);
    Assert.assertTrue(visibilityResponses2.get(1).kafkaCluster.visible);
  }

  // The role is granted only to an LDAP group the user belongs to. Any visibility the user gets
  // must therefore come through group membership.
  @Test
  public void verifyGroupLevelClusterVisibility() throws Throwable {
    // create user and rbac client
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testUserPrincipal = "User:" + testUser;
    String testGroup = "TestGroup-" + TestIndependenceUtil.getUniqueInteger();
    String testGroupPrincipal = "Group:" + testGroup;
    String role = "ClusterAdmin";
    ldapCrud.createUser(testUser);
    ldapCrud.addUserToGroup(testUser, testGroup);
    V1RbacRestApi testUserClient =
        V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort, testUser);
    // Verify no cluster level role on user/group
    ApiValidationUtil.verifyPrincipalHasNoRoles(superUserClient, testUserPrincipal,
        this.secondaryClusterId);
    ApiValidationUtil.verifyPrincipalHasNoRoles(superUserClient, testGroupPrincipal,
        this.secondaryClusterId);

    // add cluster level role on group and verify
    int responseCode =
        superUserClient.addClusterRoleForPrincipal(testGroupPrincipal, role, secondaryKafkaScope)
            .execute()
            .code();
    Assert.assertEquals(204, responseCode);

    // Polls for up to 5 seconds until a lookup by the user principal returns exactly the group's
    // role, so the group grant is in effect before visibility is queried.
    Awaitility.await().atMost(5L, TimeUnit.SECONDS).untilAsserted(() -> {
      Response<List<String>> rolesResponse = superUserClient
          .getRoleNamesForPrincipal(testUserPrincipal, secondaryKafkaScope).execute();
      List<String> roles = rolesResponse.body();

      Assert.assertNotNull(roles);
      Assert.assertEquals(roles.size(), 1);
      Assert.assertEquals(roles.get(0), role);

    });

    // validate group level cluster visibility
    List<VisibilityRequest> visRequest = Arrays.asList(
        new VisibilityRequest(this.secondaryClusterId, Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList()),
        new VisibilityRequest("NegativeTest_OtherCluster", Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList()));
    // The second request names a cluster id that is not one of the test clusters. The response
    // still holds an entry for it, in request order, with visible false.
    Response<List<VisibilityResponse>> response = testUserClient
        .getVisibilityForPrincipal(
            testUserPrincipal,
            visRequest)
        .execute();
    List<VisibilityResponse> visibilityResponses = response.body();
    VisibilityResponse visibilityResponse = visibilityResponses.get(0);
    Assert.assertEquals(this.secondaryClusterId, visibilityResponse.kafkaCluster.id,
        "Cluster Id should match");
    Assert.assertTrue(visibilityResponse.kafkaCluster.visible);

    visibilityResponse = visibilityResponses.get(1);
    Assert.assertEquals("NegativeTest_OtherCluster", visibilityResponse.kafkaCluster.id,
        "Cluster Id should match");
    Assert.assertFalse(visibilityResponse.kafkaCluster.visible);

    // Verify delete and check for visibility
    int responseCode1 =
        superUserClient.removeRoleForPrincipal(testGroupPrincipal, role, secondaryKafkaScope)
            .execute()
            .code();
    Assert.assertEquals(204, responseCode1);

    // Both checks must pass: the group has no roles left, and the user, who never had a direct
    // grant, has none either.
    ApiValidationUtil
        .verifyPrincipalHasNoRoles(superUserClient, testGroupPrincipal, secondaryClusterId);
    ApiValidationUtil
        .verifyPrincipalHasNoRoles(superUserClient, testUserPrincipal, secondaryClusterId);

    Response<List<VisibilityResponse>> visibilityResponseResponse = testUserClient
        .getVisibilityForPrincipal(
            testUserPrincipal,
            visRequest)
        .execute();
    visibilityResponses = visibilityResponseResponse.body();
    // Once the group role is gone, the real cluster and the unknown id both report false.
    Assert.assertFalse(visibilityResponses.get(0).kafkaCluster.visible);
    Assert.assertFalse(visibilityResponses.get(1).kafkaCluster.visible);

  }

  // Each row holds a sub-cluster id, a scope for that sub-cluster under the secondary Kafka
  // cluster, and a resource type and name for resource-level grants. The ids c1, s1 and k1 match
  // the Connect, Schema Registry and KSQL ids sent in the visibility requests. parallel = true
  // lets the rows run concurrently.
  @DataProvider(parallel = true)
  public Object[][] clusterVisibilityData() {
    return new Object[][]{
        {"c1", ScopeBuilder.withKafka(this.secondaryClusterId).withConnect("c1").build(),
            "Connector", "Sushi"},
        {"s1", ScopeBuilder.withKafka(this.secondaryClusterId).withSR("s1").build(),
            "Subject", "Sushi"},
        {"k1", ScopeBuilder.withKafka(this.secondaryClusterId).withKSQL("k1").build(),
            "KsqlCluster", "ksql-cluster"}
    };
  }

  // A DeveloperWrite grant on one literal resource inside a sub-cluster should make only that
  // sub-cluster visible. The parent Kafka cluster and the other two sub-clusters should stay
  // hidden.
  @Test(dataProvider = "clusterVisibilityData")
  public void verifySubCluster_ResourceRoles(String subClusterId, MdsScope mdsScope,
      String resourceType, String resourceName) throws Throwable {
    // create user and rbac client
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    String role = "DeveloperWrite";
    this.ldapCrud.createUser(testUser);
    V1RbacRestApi testUserClient =
        V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            this.actualMdsPort, testUser);
    // LITERAL means the pattern matches only the exact resource name given, not a prefix.
    List<ResourcePattern> resources =
        Collections.singletonList(new ResourcePattern(resourceType, resourceName,
            PatternType.LITERAL));
    // The user must start with no roles at either the Kafka cluster scope or the sub-cluster
    // scope.
    ApiValidationUtil.verifyPrincipalHasNoRoles(this.superUserClient, testPrincipal,
        this.secondaryClusterId);
    ApiValidationUtil
        .verifyPrincipalHasNoRoles(this.superUserClient, testPrincipal, mdsScope);

    // add subCluster level role on user and verify
    int responseCode = this.superUserClient
        .addRoleResourcesForPrincipal(testPrincipal, role, new ResourcesRequest(mdsScope, resources)).execute()
        .code();
    Assert.assertEquals(204, responseCode);

    // validate subCluster roles
    List<VisibilityRequest> visRequest = Collections.singletonList(new VisibilityRequest(
        this.secondaryClusterId,
        Collections.singletonList("c1"), Collections.singletonList("s1"),
        Collections.singletonList("k1"))
    );
    // Every row asks about all three ids (c1, s1, k1), so the two that were not granted act as
    // negative checks in the same response.
    Response<List<VisibilityResponse>> response =
        testUserClient.getVisibilityForPrincipal(testPrincipal, visRequest).execute();
    List<VisibilityResponse> visibilityResponses = response.body();
    VisibilityResponse visibilityResponse = visibilityResponses.get(0);
    // A grant scoped below the Kafka cluster does not make the Kafka cluster itself visible.
    Assert.assertFalse(visibilityResponse.kafkaCluster.visible);
    // The Connect, Schema Registry and KSQL lists are joined so one loop can check every
    // sub-cluster entry of any kind. Example for row "s1": the s1 entry must be true, and c1 and
    // k1 must be false.
    List<VisibilityResponse.ClusterVisibility> cvs =
        Stream.concat(
            Stream.concat(visibilityResponse.connectClusters.stream(),
                visibilityResponse.schemaRegistryClusters
                    .stream()), visibilityResponse.ksqlClusters
                .stream()).collect(Collectors.toList());

    // Assertions run only on entries present in the response. A kind whose list comes back empty
    // gets no check.
    for (VisibilityResponse.ClusterVisibility cv : cvs) {
      if (StringUtils.equals(subClusterId, cv.id)) {
        Assert.assertTrue(cv.visible, "Positive Test : The valid sub-clusterId should be visible");
      } else {
        Assert.assertFalse(cv.visible, "Negative Test: Other sub-clusters should not be visible");
      }
    }

    // Verify delete and check for visibility
    int responseCode1 = this.superUserClient.removeRoleForPrincipal(testPrincipal, role, mdsScope)
        .execute().code();
    // Removal uses the same role and sub-cluster scope as the grant. The resource patterns are not
    // given again.
    Assert.assertEquals(204, responseCode1);

    ApiValidationUtil.verifyPrincipalHasNoRoles(superUserClient, testPrincipal, mdsScope);
    ApiValidationUtil.verifyPrincipalHasNoRoles(superUserClient, testPrincipal, mdsScope);

    // Visibility is queried again after the removal to check that the sub-cluster is no longer
    // visible.
    Response<List<VisibilityResponse>> visibilityResponseResponse = testUserClient
        .getVisibilityForPrincipal(testPrincipal, visRequest).execute();
    visibilityResponses = visibilityResponseResponse.body();
    visibilityResponse = visibilityResponses.get(0);
    Assert.assertFalse(visibilityResponse.kafkaCluster.visible);

    cvs = Stream.concat(
        Stream.concat(visibilityResponse.connectClusters.stream(),
            visibilityResponse.schemaRegistryClusters.stream()),
        visibilityResponse.ksqlClusters.stream()).collect(Collectors.toList());
    // Only the granted sub-cluster's entry is checked again, since the other two had to be false
    // already.
    for (VisibilityResponse.ClusterVisibility cv : cvs) {
      if (StringUtils.equals(subClusterId, cv.id)) {
        Assert.assertFalse(cv.visible, "No sub-clusters should be visible");
      }
    }
  }

  // Same flow as the resource test, but it grants the cluster-level ClusterAdmin role at the
  // sub-cluster scope with no resource list. The role should reveal that sub-cluster alone.
  @Test(dataProvider = "clusterVisibilityData")
  public void verifySubCluster_ClusterRoles(String subClusterId, MdsScope mdsScope,
      String resourceType, String resourceName) throws Throwable {
    // create user and rbac client
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    String clusterRole = "ClusterAdmin";
    this.ldapCrud.createUser(testUser);
    V1RbacRestApi testUserClient =
        V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            this.actualMdsPort, testUser);
    // The user must start with no roles at the Kafka cluster or the chosen sub-cluster.
    ApiValidationUtil.verifyPrincipalHasNoRoles(this.superUserClient, testPrincipal,
        this.secondaryClusterId);
    ApiValidationUtil
        .verifyPrincipalHasNoRoles(this.superUserClient, testPrincipal, mdsScope);

    // add subCluster level role on user and verify
    int responseCode = this.superUserClient
        .addClusterRoleForPrincipal(testPrincipal, clusterRole, mdsScope).execute().code();
    Assert.assertEquals(204, responseCode);

    // validate subCluster roles
    List<VisibilityRequest> visRequest = Collections.singletonList(new VisibilityRequest(
        this.secondaryClusterId,
        Collections.singletonList("c1"), Collections.singletonList("s1"),
        Collections.singletonList("k1"))
    );
    Response<List<VisibilityResponse>> response =
        testUserClient.getVisibilityForPrincipal(testPrincipal, visRequest).execute();
    List<VisibilityResponse> visibilityResponses = response.body();
    VisibilityResponse visibilityResponse = visibilityResponses.get(0);
    // A cluster role bound at a sub-cluster scope still leaves the parent Kafka cluster invisible.
    Assert.assertFalse(visibilityResponse.kafkaCluster.visible);
    List<VisibilityResponse.ClusterVisibility> cvs =
        Stream.concat(
            Stream.concat(visibilityResponse.connectClusters.stream(),
                visibilityResponse.schemaRegistryClusters
                    .stream()), visibilityResponse.ksqlClusters
                .stream()).collect(Collectors.toList());
    // The entry whose id equals the row's sub-cluster must be visible. Every other Connect, Schema
    // Registry or KSQL entry must not be.
    for (VisibilityResponse.ClusterVisibility cv : cvs) {
      if (StringUtils.equals(subClusterId, cv.id)) {
        Assert.assertTrue(cv.visible, "Positive Test : The valid sub-clusterId should be visible");
      } else {
        Assert.assertFalse(cv.visible, "Negative Test : Other sub-clusters should not be visible");
      }
    }

    // Verify delete and check for visibility
    int responseCode1 = this.superUserClient
        .removeRoleForPrincipal(testPrincipal, clusterRole, mdsScope).execute().code();
    // Removing the role at the scope it was added with must succeed with 204.
    Assert.assertEquals(204, responseCode1);

    ApiValidationUtil.verifyPrincipalHasNoRoles(superUserClient, testPrincipal, mdsScope);
    ApiValidationUtil.verifyPrincipalHasNoRoles(superUserClient, testPrincipal, mdsScope);

    // The same request is sent again, so the entries can be compared with the ones seen before the
    // removal.
    Response<List<VisibilityResponse>> visibilityResponseResponse = testUserClient
        .getVisibilityForPrincipal(testPrincipal, visRequest).execute();
    visibilityResponses = visibilityResponseResponse.body();
    visibilityResponse = visibilityResponses.get(0);
    Assert.assertFalse(visibilityResponse.kafkaCluster.visible);

    cvs = Stream.concat(
        Stream.concat(visibilityResponse.connectClusters.stream(),
            visibilityResponse.schemaRegistryClusters.stream()),
        visibilityResponse.ksqlClusters.stream()).collect(Collectors.toList());
    // After the removal, the formerly granted sub-cluster must report false like the others.
    for (VisibilityResponse.ClusterVisibility cv : cvs) {
      if (StringUtils.equals(subClusterId, cv.id)) {
        Assert.assertFalse(cv.visible, "No sub-clusters should be visible");
      }
    }
  }

  // Always asks through the broker-user client. It returns the body as is, and Retrofit gives null
  // there for a non-2xx answer.
  private List<String> lookupRolesForPrincipal(String principalStr, MdsScope scope)
      throws IOException {
    Response<List<String>> response =
        superUserClient.getRoleNamesForPrincipal(principalStr, scope).execute();
    return response.body();
  }

  // Uses an MdsScope rather than a cluster id. A null body fails the not-null assert, so an error
  // response cannot pass as having no roles.
  private void verifyPrincipalHasNoRoles(String principalStr, MdsScope scope)
      throws IOException {
    List<String> userRoles = lookupRolesForPrincipal(principalStr, scope);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(0, userRoles.size());
  }
}
