package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * Exercises the ResourceOwner role at a Kafka cluster scope. State is static and built once per
 * class, so every test here shares one LDAP server, one RBAC cluster and one user-admin client.
 */
@Test(groups = "classParallelTests")
public class ClusterResourceTypeTest {

  private static final String BROKER_USER = "kafka";

  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;

  private static final String USER_ADMIN = "user-admin";
  private static V1RbacRestApi userAdminClient;

  private static int actualMdsPort;

  @BeforeClass
  public static void setUp() throws Exception {
    // Start ldap server with no predefined users and LDAP users.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    // Create the user-admin user.
    ldapCrud.createUser(USER_ADMIN);

    // Start an rbacCluster with the above configuration
    RbacClusters.Config config = KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER);
    rbacClusters = new RbacClusters(config);
    // The MDS port is only known after the cluster starts, so the clients below must be built
    // after this lookup.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    userAdminClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        USER_ADMIN,
        USER_ADMIN
    );
  }

  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    // The port is released only after shutdown, once the cluster no longer holds it.
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void kafkaClusterResourceTest() throws Throwable {

    // A fresh cluster id per run keeps these role bindings apart from other tests running in
    // parallel against shared state.
    MdsScope testScope = ScopeBuilder.withKafka("kafka-" + TestIndependenceUtil.getUniqueInteger()).build();

    // Grant "User:user-admin" the "UserAdmin" role at a new cluster scope.
    rbacClusters.assignRole(
        "User",
        USER_ADMIN,
        "UserAdmin",
        testScope.scope(),
        Collections.emptySet());


    KafkaPrincipal testResourceOwnerPrincipal =
        userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());

    // Now create a new user on LDAP to be assigned the ResourceOwner role at {kafka.cluster=A}
    // This is to test access on resources at a kakfka cluster scope.
    String testResourceOwner = testResourceOwnerPrincipal.getName();
    ldapCrud.createUser(testResourceOwner);

    // Add {Kafka Cluster=kafka, Topic=topic-A} as owned resources for Resource Owner role..
    // The kafka.cluster=A resource is linked with role=ResourceOwner and our goal is to test with
    // multiple resources provided.
    List<ResourcePattern> patternsToGrant = Arrays.asList(
        new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
        new ResourcePattern("Topic", "topic-A", PatternType.LITERAL));

    // This succeeds only because user-admin was just given UserAdmin at this same scope. Without
    // that grant, the call is not expected to return 204.
    Assert.assertEquals(
        204,
        userAdminClient.addRoleResourcesForPrincipal(
        testResourceOwnerPrincipal.toString(),
        "ResourceOwner",
        new ResourcesRequest(testScope, patternsToGrant)
        ).execute().code());

    V1RbacRestApi resourceOwnerClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        testResourceOwnerPrincipal.getName(),
        testResourceOwnerPrincipal.getName()
    );

    // Results come back by position, so this order matters. Expected: the cluster resource and
    // topic-A are allowed because they were granted. topic-B is denied because it was never
    // granted. A Topic named "kafka-cluster" is denied, which shows the resource type is matched
    // along with the name.
    List<Action> actionsToAuthorize = Arrays.asList(
        new Action(testScope.scope(), new ResourceType("Cluster"), "kafka-cluster",
            new Operation("DescribeConfigs")),
        new Action(testScope.scope(), new ResourceType("Topic"), "topic-A",
            new Operation("Read")),
        new Action(testScope.scope(), new ResourceType("Topic"), "topic-B",
            new Operation("Read")),
        new Action(testScope.scope(), new ResourceType("Topic"), "kafka-cluster",
            new Operation("Read"))
    );


    Response<List<AuthorizeResult>> response =
        resourceOwnerClient.authorize(
            new AuthorizeRequest(testResourceOwnerPrincipal.toString(), actionsToAuthorize)
        ).execute();
    Assert.assertEquals(200, response.code());
    List<AuthorizeResult> results = response.body();
    // One result per action, in request order.
    Assert.assertEquals(4, results.size());
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(1));
    Assert.assertEquals(AuthorizeResult.DENIED, results.get(2));
    Assert.assertEquals(AuthorizeResult.DENIED, results.get(3));


    // setup: create a dummy user and add an arbitrary role. We will need this user later to
    // manipulate role-resources.
    KafkaPrincipal dummyPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    ldapCrud.createUser(dummyPrincipal.getName());

    // provision kakfa.cluster resource that ResourceOwner will be authorized to grant
    // addRoleResource API can't be tested without adding resources to grant and remove from.
    List<ResourcePattern> patternsToGrant1 = Arrays.asList(
        new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
        new ResourcePattern("Topic", "topic-A", PatternType.LITERAL),
        new ResourcePattern("Topic", "topic-B", PatternType.LITERAL));

    // The dummy holds DeveloperWrite on three resources, including topic-B, which the resource
    // owner does not own. This gives the removal checks below something to remove.
    Assert.assertEquals(204, userAdminClient.addRoleResourcesForPrincipal(
        dummyPrincipal.toString(),
        "DeveloperWrite",
        new ResourcesRequest(testScope, patternsToGrant1)).execute().code());

    // test for RemoveRoleResource:
    // the resource owner can remove resources it owns (topic-A, kafka-cluster)
    // but not topic-B, which it does not own.
    Assert.assertEquals(204, resourceOwnerClient.removeRoleResourcesForPrinpipal(
        dummyPrincipal.toString(),
        "DeveloperWrite",
        new ResourcesRequest(testScope, Collections.singletonList(
            new ResourcePattern("Topic", "topic-A", PatternType.LITERAL)))).execute().code());

    // 403 even though the dummy does hold topic-B: removing a binding requires owning that
    // resource.
    Assert.assertEquals(403, resourceOwnerClient.removeRoleResourcesForPrinpipal(
        dummyPrincipal.toString(),
        "DeveloperWrite",
        new ResourcesRequest(testScope, Collections.singletonList(
            new ResourcePattern("Topic", "topic-B", PatternType.LITERAL)))).execute().code());

    // Cluster ownership covers removing the Cluster resource, just as topic ownership did for
    // topic-A.
    Assert.assertEquals(204, resourceOwnerClient.removeRoleResourcesForPrinpipal(
        dummyPrincipal.toString(),
        "DeveloperWrite",
        new ResourcesRequest(testScope, Collections.singletonList(
            new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)))).execute().code());

  }

  private static KafkaPrincipal userPrincipal(String username) {
    return new KafkaPrincipal("User", username);
  }

}
