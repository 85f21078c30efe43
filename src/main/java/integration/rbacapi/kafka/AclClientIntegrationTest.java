/*
 * Starts an RBAC cluster whose metadata server listens over HTTPS, then drives ACL create,
 * describe and delete calls through an MdsAclClient and checks their effect with a
 * RestAuthorizer's authorize call. setUp builds the cluster, looks up the port it actually bound,
 * and configures both clients against that port. The clients are static state shared by the test
 * methods, and tearDown closes them before shutting the cluster down and releasing the port.
 * aclRestClientTest is one ordered sequence in which each step relies on the ACLs left by the step
 * before. testWithBadClientCertificate swaps the shared aclClient for one holding untrusted client
 * certificates and expects a RuntimeException.
 */
package integration.rbacapi.kafka;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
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
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.apache.kafka.common.utils.Utils;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.MdsTestUtil;
import utils.SslConfigs;

/**
 * Test wrapping the MDS ACL client REST calls of {@link MdsAclClient},  specifically createAcls, describeAcls,
 * and deleteAcls.
 */
@Test(groups = "classParallelTests")
public class AclClientIntegrationTest {

  /**
   * Chosen once when the class loads; setUp passes it to acquirePort to get the port string
   * written into the listener settings.
   */
  private static int mdsTestPort = MdsTestUtil.getUniqueishMdsPort();

  private static final String CLUSTER = "testCluster";
  private static final String BROKER_USER = "kafka";
  private static final String GROUP_1 = "testGroup1";
  private static final String GROUP_2 = "testGroup2";

  /**
   * Owns the metadata and Kafka clusters for the whole class and is shut down in tearDown.
   */
  private static RbacClusters rbacClusters;
  /**
   * The port the metadata server really listens on, which can differ from mdsTestPort; every
   * client URL and the release in tearDown use this value.
   */
  private static int actualMdsPort;

  private static SslConfigs sslConfigs;
  /**
   * Used only to check authorization outcomes, so each ACL change is tested by its effect and not
   * just by describeAcls.
   */
  private static RestAuthorizer restAuthorizer;
  private static MdsAclClient aclClient;

  @BeforeClass
  public static void setUp() throws Throwable {
    // Returns the port as a string so it can be concatenated straight into both listener URLs.
    String mdsConfigPort = MdsTestUtil.acquirePort(mdsTestPort);
    // Configure RbacClusters cluster to listen on a port
    RbacClusters.Config rbacConfig = new RbacClusters.Config()
        .users(BROKER_USER, Collections.emptyList())
        .withLdapGroups()
        .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "https://0.0.0.0:" + mdsConfigPort)
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "https://localhost:" + mdsConfigPort);

    // One SslConfigs supplies matching server and client settings, so the clients trust the
    // certificate that the metadata server presents.
    sslConfigs = new SslConfigs();
    Map<String, String> sslServerConfigs = sslConfigs.serverConfigs();
    // Each server SSL key gets the "confluent.metadata.server." prefix so that it applies to the
    // metadata server's HTTPS listener.
    sslServerConfigs.forEach((key, value) -> rbacConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server." + key, value));

    rbacClusters = new RbacClusters(rbacConfig);
    // Looked up after the cluster starts, because the clients below must target the bound port.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // Adds each user to a group in the cluster's LDAP group store.
    rbacClusters.updateUserGroup("Alice", GROUP_1);
    rbacClusters.updateUserGroup("Bob", GROUP_2);

    Map<String, Object> restAuthorizerConfig = new HashMap<>();
    restAuthorizerConfig.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    // The RestAuthorizer takes the client SSL keys as they are, while the ACL client below needs
    // them prefixed with "confluent.metadata.".
    restAuthorizerConfig.putAll(sslClientConfigs);

    restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(restAuthorizerConfig);

    Map<String, Object> aclClientConfig = new HashMap<>();
    aclClientConfig.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    // Reads a fresh client SSL map for the ACL client.
    sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach((key, value) -> aclClientConfig.put("confluent.metadata." + key, value));
    aclClient = new MdsAclClient();
    aclClient.configure(aclClientConfig);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // Closed quietly, so an error closing one client does not stop the cluster shutdown and port
    // release.
    Utils.closeQuietly(restAuthorizer, "restAuthorizer");
    Utils.closeQuietly(aclClient, "aclClient");
    // Shutdown RbacClusters cluster.
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void aclRestClientTest() {
    // A unique integer suffix gives each principal a distinct name.
    KafkaPrincipal testPrincipal1 = new KafkaPrincipal(
        "User", "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    KafkaPrincipal testPrincipal2 = new KafkaPrincipal(
        "User", "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope scope = Scope.kafkaClusterScope(CLUSTER);

    // Check that the first principal can't read the topic yet
    AuthorizeRequest topicReadAuthorizeRequest1 = new AuthorizeRequest(
        testPrincipal1.toString(),
        "192.168.9.1",
        Collections.singletonList(new Action(Scope.kafkaClusterScope(CLUSTER),
                                                new ResourceType("Topic"),
                                                "TopicA",
                                                new Operation("Read"))));
    // Baseline before any ACL exists: the authorizer must answer DENIED, or the ALLOWED checks
    // below would prove nothing.
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.DENIED);

    // Allow the first principal to read one topic with createAcls
    // Create the AclBinding to create
    ResourcePattern topicAResource = new ResourcePattern(new ResourceType("Topic"),
                                                     "TopicA",
                                                     PatternType.LITERAL);
    AclRule readRule = new AclRule(testPrincipal1,
                                   PermissionType.ALLOW,
                                   "192.168.9.1",
                                   new Operation("Read"));

    AclBinding aclBinding1 = new AclBinding(ResourcePattern.to(topicAResource),
                                           readRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest1 = new CreateAclsRequest(scope, Collections.singletonList(aclBinding1));
    aclClient.createAcls(createAclRequest1);

    // The same request that was denied above is now allowed, which shows createAcls reached the
    // server.
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.ALLOWED);

    // Allow the second principal to read all topics with the "Topic" prefix
    ResourcePattern prefixResource = new ResourcePattern(new ResourceType("Topic"),
                                                     "Topic",
                                                     PatternType.PREFIXED);
    // A PREFIXED pattern "Topic" matches "TopicA", and host "*" matches any host, so principal 2
    // is allowed although no ACL names TopicA for it.
    AclRule prefixReadRule = new AclRule(testPrincipal2,
                                         PermissionType.ALLOW,
                                         "*",
                                         new Operation("Read"));
    AclBinding aclBinding2 = new AclBinding(ResourcePattern.to(prefixResource), prefixReadRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest2 = new CreateAclsRequest(scope, Collections.singletonList(aclBinding2));
    aclClient.createAcls(createAclRequest2);

    AuthorizeRequest topicReadAuthorizeRequest2 = new AuthorizeRequest(
        testPrincipal2.toString(),
        "192.168.9.1",
        Collections.singletonList(new Action(Scope.kafkaClusterScope(CLUSTER),
                                             new ResourceType("Topic"),
                                             "TopicA",
                                             new Operation("Read"))));
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest2, AuthorizeResult.ALLOWED);

    ResourcePattern clusterResource = new ResourcePattern(new ResourceType("Cluster"),
                                                          "kafka-cluster",
                                                          PatternType.LITERAL);
    // This cluster-level rule is never checked through the authorizer; it only adds a third
    // binding for describeAcls to return.
    AclRule clusterRule = new AclRule(testPrincipal2,
                                      PermissionType.ALLOW,
                                      "*",
                                      new Operation("All"));
    AclBinding aclBinding3 = new AclBinding(ResourcePattern.to(clusterResource), clusterRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest3 = new CreateAclsRequest(scope, Collections.singletonList(aclBinding3));
    aclClient.createAcls(createAclRequest3);

    // use describeAcls to check that these three ACLs are in MDS.
    Set<AclBinding> expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    // Compared as sets, because describeAcls gives no order guarantee here.
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings(scope)));

    // use deleteAcls to remove the first of these ACLs
    DeleteAclsRequest deleteAclRequest1 = new DeleteAclsRequest(scope, Collections.singletonList(aclBinding1.toFilter()));
    // resultMap is keyed by the filter that was sent; aclBinding1.toFilter() matches only that
    // exact binding, so exactly that one binding is reported as deleted.
    DeleteAclsResult deleteAclsResult = aclClient.deleteAcls(deleteAclRequest1);
    Assert.assertEquals(Collections.singleton(aclBinding1), new HashSet<>(deleteAclsResult.resultMap.get(
        aclBinding1.toFilter()).aclBindings));

    // use describeAcls to verify that only aclBinding2 and aclBinding3 remain.
    Set<AclBinding> expectedBindings2 = new HashSet<>();
    expectedBindings2.add(aclBinding2);
    expectedBindings2.add(aclBinding3);
    Assert.assertEquals(expectedBindings2, new HashSet<>(allBindings(scope)));

    // The ANY filter matches every ACL left in the scope, here aclBinding2 and aclBinding3, and
    // the result lists them under the ANY key.
    DeleteAclsRequest deleteAclRequest2 = new DeleteAclsRequest(scope, Collections.singletonList(AclBindingFilter.ANY));
    DeleteAclsResult deleteAclsResult2 = aclClient.deleteAcls(deleteAclRequest2);
    Assert.assertEquals(expectedBindings2, new HashSet<>(deleteAclsResult2.resultMap.get(
        AclBindingFilter.ANY).aclBindings));

    // now there shouldn't be any ACLs left for testCluster.
    Assert.assertTrue(allBindings(scope).isEmpty());
  }

  // A client with an untrusted certificate must fail to talk to MDS.
  @Test(expectedExceptions = RuntimeException.class)
  public void testWithBadClientCertificate() throws Exception {
    // Short request timeouts make the failed TLS connection surface quickly instead of waiting on
    // default timeouts.
    Map<String, Object> aclClientConfig = new HashMap<>();
    aclClientConfig.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    aclClientConfig.put("confluent.metadata.request.timeout.ms", 200);
    aclClientConfig.put("confluent.metadata.http.request.timeout.ms", 600);
    Map<String, String> sslClientConfigs = sslConfigs.untrustedClientConfigs();
    aclClientConfig.putAll(sslClientConfigs);
    // Overwrites the shared static client with the one that uses untrusted certificates.
    aclClient = new MdsAclClient();
    aclClient.configure(aclClientConfig);

    Scope scope = Scope.kafkaClusterScope(CLUSTER);
    // allBindings reads through the field just reassigned, so the describe call is already the
    // first request over the untrusted connection and may throw before createAcls runs.
    CreateAclsRequest createAclRequest = new CreateAclsRequest(scope, allBindings(scope));
    aclClient.createAcls(createAclRequest);
  }

  /**
   * Describes every ACL in the given scope by pairing it with AclBindingFilter.ANY.
   */
  private Collection<AclBinding> allBindings(Scope scope) {
    AclFilter describeAclRequest = new AclFilter(scope, AclBindingFilter.ANY);
    return aclClient.describeAcls(describeAclRequest);
  }

  /**
   * Each request built in this class holds exactly one action, so exactly one result is expected,
   * and it must equal expectedResult.
   */
  private void verifySingletonAuthorizeCall(AuthorizeRequest authorizeRequest,
                                              AuthorizeResult expectedResult) {
    // The request stores the principal as a string such as "User:TestUser-5", so it is parsed back
    // into a KafkaPrincipal for the authorizer.
    List<AuthorizeResult> results = restAuthorizer.authorize(SecurityUtils.parseKafkaPrincipal(authorizeRequest.userPrincipal),
                                                                             authorizeRequest.host,
                                                                             authorizeRequest.actions);
    Assert.assertEquals(1, results.size());
    Assert.assertEquals(expectedResult, results.get(0));
  }
}
