/*
 * Starts one stub RBAC server per test class and drives it through the retrofit V1RbacRestApi
 * client. It checks the cluster id, cluster registry listings, authorize, active nodes, role
 * lookups and the ACL create, describe and delete endpoints, plus a plain JAX-RS GET for the
 * swagger page. setUpBeforeClass must run first because every test uses rbacRestApi or
 * actualMdsPort, which it fills in. The server, and so its ACL store, is shared by all tests in
 * the class. Each ACL test compares full listings from allBindings and ends by deleting
 * everything, so ACLs left by one test would break another's equality checks.
 */
package functional;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsTestUtil;

public class RbacStubsSmokeTest {

  /**
   * Stub server owned by this class: created and started in setUpBeforeClass, stopped in
   * tearDownAfterClass.
   */
  private KafkaHttpServerImpl httpServer;
  /**
   * Retrofit client pointed at HOST_AND_PORT; each call returns a Call that the tests run
   * synchronously with execute().
   */
  private V1RbacRestApi rbacRestApi;

  public String HOST_AND_PORT;
  /**
   * Port read from the started server; verifySwaggerIsAvailableTest pairs it with a different host
   * prefix, so it is kept apart from HOST_AND_PORT.
   */
  public int actualMdsPort;

  @BeforeClass
  public void setUpBeforeClass() throws Exception {

    httpServer = StubApplicationUtil.createStubServer();
    // The server is started before its port is read, so actualMdsPort is the port the running
    // server reports.
    StubApplicationUtil.startStubServer(httpServer);
    actualMdsPort = httpServer.getPrimaryPort();
    HOST_AND_PORT = "http://localhost:" + actualMdsPort;
    rbacRestApi = V1RbacRetrofitFactory.build(HOST_AND_PORT);
  }

  @AfterClass
  public void tearDownAfterClass() throws Exception {
    StubApplicationUtil.tearDownStubServer(httpServer);
  }

  @Test
  public void getClusterIdTest() throws Throwable {
    // body() gives the deserialized payload of a 2xx response; the stub is expected to answer with
    // the fixed id StubMetadataClusterId, the same id the role and ACL tests below use as their
    // cluster scope.
    String metadataClusterId = rbacRestApi.getMetadataClusterId().execute().body();

    Assert.assertNotNull(metadataClusterId);
    Assert.assertEquals("StubMetadataClusterId", metadataClusterId);
  }

  @Test
  public void getAllFromServiceRegistry() throws Throwable {

    List<ClusterInfo> clusters =
        rbacRestApi.getClusters().execute().body();

    MatcherAssert.assertThat(clusters, CoreMatchers.notNullValue());
    // The unfiltered listing is expected to hold four clusters, the sum of the one-per-type counts
    // in clusterTypes.
    MatcherAssert.assertThat(clusters.size(), CoreMatchers.is(4));
  }


  /**
   * Each row is (cluster type filter, expected count): each specific type matches one stub
   * cluster, and NOT_SPECIFIED matches all four, the same total as getAllFromServiceRegistry.
   */
  @DataProvider
  public Object[][] clusterTypes() {
    return new Object[][] {
        {ClusterType.CONNECT_CLUSTER, 1},
        {ClusterType.KAFKA_CLUSTER, 1},
        {ClusterType.KSQL_CLUSTER, 1},
        {ClusterType.SCHEMA_REGISTRY_CLUSTER, 1},
        {ClusterType.NOT_SPECIFIED, 4}
    };
  }

  /**
   * TestNG runs this once per row of clusterTypes, passing the row's two values as the arguments.
   */
  @Test(dataProvider = "clusterTypes")
  public void getClustersFromServiceRegistryByType(
      ClusterType clusterType,
      int expectedNumClusters)
      throws Throwable {

    List<ClusterInfo> clusters =
        rbacRestApi.getClusters(clusterType).execute().body();

    MatcherAssert.assertThat(clusters, CoreMatchers.notNullValue());
    MatcherAssert.assertThat(clusters.size(), CoreMatchers.is(expectedNumClusters));
  }

  @Test
  public void verifySwaggerIsAvailableTest() throws Throwable {

    // A plain JAX-RS client fetches the swagger page as a raw HTTP GET on a path under
    // /security/openapi, outside the retrofit client.
    Client client = ClientBuilder.newClient();
    Response response = client
            .target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
            .path("/security/openapi/swagger-ui/index.html")
        .request()
        .get();

    // JUnit resolves this to assertEquals(long, long), so the int status is widened; only an exact
    // 200 passes.
    Assert.assertEquals(200L, response.getStatus());
    client.close();
  }

  @Test
  public void authorizeSmokeTest() throws IOException {
    String testUserPrincipal = "User:Bob";
    // A single action is sent, so exactly one result comes back and index 0 is its verdict.
    List<Action> testActions = Collections.singletonList(new Action(Scope.kafkaClusterScope("scopeA"),
        new ResourceType("Cluster"), "Topic-Clicks", new Operation("Read")));

    AuthorizeRequest topicReadAuthorizeRequest = new AuthorizeRequest(testUserPrincipal, testActions);

    List<AuthorizeResult> resultList = rbacRestApi.authorize(topicReadAuthorizeRequest).execute().body();

    Assert.assertNotNull(resultList);
    Assert.assertEquals(1, resultList.size());
    // ALLOWED is the answer the stub is expected to give User:Bob for this action.
    Assert.assertEquals(AuthorizeResult.ALLOWED, resultList.get(0));
  }

  @Test
  public void activeNodeUrlTest() throws IOException {
    // The expected URL is fixed at localhost:2020 and does not depend on actualMdsPort, so it
    // reflects what the stub reports, not where it listens.
    List<String> resultList = rbacRestApi.activeNodes("http").execute().body();

    Assert.assertNotNull(resultList);
    Assert.assertEquals(1, resultList.size());
    Assert.assertEquals("http://localhost:2020", resultList.get(0));
  }

  @Test
  public void rolesSmokeTest() throws IOException {

    // The raw retrofit2.Response is kept so the status code can be checked without reading a body.
    retrofit2.Response response = rbacRestApi.getRoles().execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(200, response.code());
  }

  @Test
  public void usersRoleNamesTest() throws IOException {

    // Role names depend on the principal: Alice is expected to hold one role and Bob two. Indexes
    // are checked, so the stub must return Bob's roles in this fixed order.
    List<String> rolesForUser = rbacRestApi.getRoleNamesForPrincipal("User:Alice",
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId"))).execute().body();

    Assert.assertNotNull(rolesForUser);
    Assert.assertEquals(1, rolesForUser.size());
    Assert.assertEquals("ClusterAdmin", rolesForUser.get(0));


    List<String> rolesForUser1 = rbacRestApi.getRoleNamesForPrincipal("User:Bob",
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId"))).execute().body();

    Assert.assertNotNull(rolesForUser1);
    Assert.assertEquals(2, rolesForUser1.size());
    Assert.assertEquals("DeveloperRead", rolesForUser1.get(0));
    Assert.assertEquals("ResourceOwner", rolesForUser1.get(1));
  }

  @Test
  public void testAclAPI() throws IOException {

    ResourcePattern topic1Resource =
        new ResourcePattern(new ResourceType("Topic"), "topic1", PatternType.LITERAL);
    ResourcePattern topic2Resource =
        new ResourcePattern(new ResourceType("Topic"), "topic2", PatternType.LITERAL);

    KafkaPrincipal user1 = new KafkaPrincipal("User", "User1");
    KafkaPrincipal user2 = new KafkaPrincipal("User", "User2");

    // Each AclRule is converted to a Kafka AccessControlEntry and paired with a literal topic
    // pattern to form the binding the endpoint receives.
    AclRule user1AllRule = new AclRule(user1,
        PermissionType.ALLOW, "", Operation.ALL);
    AclBinding aclBinding1 = new AclBinding(ResourcePattern.to(topic1Resource), user1AllRule.toAccessControlEntry());
    CreateAclRequest createAclRequest = new CreateAclRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBinding1);
    retrofit2.Response response = rbacRestApi.createAcls(createAclRequest).execute();

    // A single-binding create answers 204 No Content, unlike the batch create in testAclBatchAPI,
    // which answers 200.
    Assert.assertEquals(204, response.code());

    AclRule user2DenyRule = new AclRule(user2,
        PermissionType.DENY, "", Operation.ALL);
    // Same topic1 resource as aclBinding1 but a DENY entry for User2, so topic1 ends up with two
    // bindings.
    AclBinding aclBinding2 = new AclBinding(ResourcePattern.to(topic1Resource), user2DenyRule.toAccessControlEntry());
    createAclRequest = new CreateAclRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBinding2);
    response = rbacRestApi.createAcls(createAclRequest).execute();

    Assert.assertEquals(204, response.code());

    AclRule user2TopicRule = new AclRule(user2,
        PermissionType.ALLOW, "", Operation.ALL);
    AclBinding aclBinding3 = new AclBinding(ResourcePattern.to(topic2Resource), user2TopicRule.toAccessControlEntry());
    createAclRequest = new CreateAclRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBinding3);
    response = rbacRestApi.createAcls(createAclRequest).execute();

    Assert.assertEquals(204, response.code());

    // Compared as sets, so describe may return bindings in any order; exactly these three must be
    // present, which needs the store to start empty.
    List<AclBinding> allBindings = allBindings();
    Set<AclBinding> expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings));

    // aclBinding1.toFilter() matches only that exact binding, so the delete response should list
    // aclBinding1 alone even though aclBinding2 shares its resource.
    AclFilter deleteAclRequest = new AclFilter(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBinding1.toFilter());
    Collection<AclBinding> deletedAcl1 = rbacRestApi.deleteAcls(deleteAclRequest).execute().body();
    Assert.assertEquals(Collections.singleton(aclBinding1), new HashSet<>(deletedAcl1));

    // The topic1 pattern with AccessControlEntryFilter.ANY matches every entry on topic1; after
    // the delete above, only aclBinding2 remains there.
    AclFilter describeAclRequest = new AclFilter(Scope.kafkaClusterScope("StubMetadataClusterId"),
        new AclBindingFilter(ResourcePattern.to(topic1Resource).toFilter(), AccessControlEntryFilter.ANY));
    List<AclBinding> topic1Bindings = rbacRestApi.describeAcls(describeAclRequest).execute().body();
    Assert.assertEquals(Collections.singleton(aclBinding2), new HashSet<>(topic1Bindings));

    allBindings = allBindings();
    expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings));

    // Recreating the deleted binding checks that a removed ACL can be added again and shows up in
    // listings.
    createAclRequest = new CreateAclRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBinding1);
    response = rbacRestApi.createAcls(createAclRequest).execute();

    Assert.assertEquals(204, response.code());

    allBindings = allBindings();
    expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings));

    // AclBindingFilter.ANY matches every binding in the scope, so the response lists all three and
    // the store is left empty for the other ACL tests.
    deleteAclRequest = new AclFilter(Scope.kafkaClusterScope("StubMetadataClusterId"), AclBindingFilter.ANY);
    Collection<AclBinding> allDeleted = rbacRestApi.deleteAcls(deleteAclRequest).execute().body();
    Assert.assertEquals(expectedBindings, new HashSet<>(allDeleted));
    Assert.assertTrue(allBindings().isEmpty());
  }

  @Test
  public void testAclCreatedTwiceIsDeletedOnce() throws IOException {
    ResourcePattern topic = new ResourcePattern(new ResourceType("Topic"), "t", PatternType.LITERAL);
    AclBinding aclE = new AclBinding(ResourcePattern.to(topic), new AclRule(new KafkaPrincipal("User", "e"),
        PermissionType.ALLOW, "", new Operation("Read")).toAccessControlEntry());
    AclBinding aclF = new AclBinding(ResourcePattern.to(topic), new AclRule(new KafkaPrincipal("User", "f"),
        PermissionType.ALLOW, "", new Operation("Read")).toAccessControlEntry());
    Scope scope = Scope.kafkaClusterScope("StubMetadataClusterId");
    // aclE is sent twice before aclF, to check how a duplicate create interacts with a later exact
    // delete.
    rbacRestApi.createAcls(new CreateAclRequest(scope, aclE)).execute();
    rbacRestApi.createAcls(new CreateAclRequest(scope, aclE)).execute();
    rbacRestApi.createAcls(new CreateAclRequest(scope, aclF)).execute();

    // Deleting by aclE's exact filter must remove it completely even though it was created twice.
    // Comparing with a one-element list also requires aclF to appear exactly once.
    rbacRestApi.deleteAcls(new AclFilter(scope, aclE.toFilter())).execute();
    Assert.assertEquals(Collections.singletonList(aclF), allBindings());

    // Deletes everything so later ACL tests that compare full listings start from an empty store.
    rbacRestApi.deleteAcls(new AclFilter(scope, AclBindingFilter.ANY)).execute();
  }

  @Test
  public void testAclBatchAPI() throws IOException {
    ResourcePattern topic1Resource =
        new ResourcePattern(new ResourceType("Topic"), "topic1", PatternType.LITERAL);
    ResourcePattern topic2Resource =
        new ResourcePattern(new ResourceType("Topic"), "topic2", PatternType.LITERAL);

    KafkaPrincipal user1 = new KafkaPrincipal("User", "User1");
    KafkaPrincipal user2 = new KafkaPrincipal("User", "User2");

    AclRule user1AllRule = new AclRule(user1,
        PermissionType.ALLOW, "", Operation.ALL);
    AclBinding aclBinding1 = new AclBinding(ResourcePattern.to(topic1Resource), user1AllRule.toAccessControlEntry());

    AclRule user2DenyRule = new AclRule(user2,
        PermissionType.DENY, "", Operation.ALL);
    AclBinding aclBinding2 = new AclBinding(ResourcePattern.to(topic1Resource), user2DenyRule.toAccessControlEntry());

    AclRule user2TopicRule = new AclRule(user2,
        PermissionType.ALLOW, "", Operation.ALL);
    AclBinding aclBinding3 = new AclBinding(ResourcePattern.to(topic2Resource), user2TopicRule.toAccessControlEntry());

    List<AclBinding> aclBindings = new ArrayList<>();
    aclBindings.add(aclBinding1);
    aclBindings.add(aclBinding2);
    aclBindings.add(aclBinding3);
    // All three bindings go in one CreateAclsRequest; this batch endpoint answers 200 rather than
    // the 204 of single creates.
    CreateAclsRequest createAclsRequest = new CreateAclsRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), aclBindings);
    retrofit2.Response response = rbacRestApi.createAcls(createAclsRequest).execute();

    Assert.assertEquals(200, response.code());

    List<AclBinding> allBindings = allBindings();
    Set<AclBinding> expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings));

    // Two filters, one per binding to remove; aclBinding3 on topic2 is left in place.
    Collection<AclBindingFilter> toDelete = new ArrayList<>();
    toDelete.add(aclBinding1.toFilter());
    toDelete.add(aclBinding2.toFilter());

    DeleteAclsRequest deleteAclsRequest = new DeleteAclsRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), toDelete);
    // The result maps each sent filter to an entry holding a success flag and the bindings it
    // removed, so entries are looked up with filters equal to the ones sent.
    DeleteAclsResult deleteAclsResult = rbacRestApi.deleteAcls(deleteAclsRequest).execute().body();
    // Fails if any filter's entry reports success false.
    Assert.assertFalse(deleteAclsResult.resultMap.values().stream().anyMatch(r -> !r.success));
    Assert.assertEquals(Collections.singleton(aclBinding1),
        new HashSet<>(deleteAclsResult.resultMap.get(aclBinding1.toFilter()).aclBindings));
    Assert.assertEquals(Collections.singleton(aclBinding2),
        new HashSet<>(deleteAclsResult.resultMap.get(aclBinding2.toFilter()).aclBindings));


    AclFilter describeAclRequest = new AclFilter(Scope.kafkaClusterScope("StubMetadataClusterId"),
        new AclBindingFilter(ResourcePattern.to(topic2Resource).toFilter(), AccessControlEntryFilter.ANY));
    List<AclBinding> topic2Bindings = rbacRestApi.describeAcls(describeAclRequest).execute().body();
    Assert.assertEquals(Collections.singleton(aclBinding3), new HashSet<>(topic2Bindings));

    // A batch of one ANY filter; its entry should hold only aclBinding3, the last binding left.
    deleteAclsRequest = new DeleteAclsRequest(Scope.kafkaClusterScope("StubMetadataClusterId"), Collections.singleton(AclBindingFilter.ANY));
    deleteAclsResult = rbacRestApi.deleteAcls(deleteAclsRequest).execute().body();
    Assert.assertFalse(deleteAclsResult.resultMap.values().stream().anyMatch(r -> !r.success));
    Assert.assertEquals(Collections.singleton(aclBinding3),
        new HashSet<>(deleteAclsResult.resultMap.get(AclBindingFilter.ANY).aclBindings));

    Assert.assertTrue(allBindings().isEmpty());
  }

  /**
   * Lists every ACL binding in the StubMetadataClusterId scope by describing with
   * AclBindingFilter.ANY; the ACL tests use it to compare the whole store against an expected set.
   */
  private List<AclBinding> allBindings() throws IOException {
    AclFilter describeAclRequest = new AclFilter(Scope.kafkaClusterScope("StubMetadataClusterId"),
        AclBindingFilter.ANY);
    return rbacRestApi.describeAcls(describeAclRequest).execute().body();
  }

}
