/*
 * Starts an RBAC metadata cluster and a Kafka cluster, both seeded with the same eight ZooKeeper
 * ACLs and with ZooKeeper ACL migration switched on. It then checks that the ACLs MDS reports for
 * each cluster's scope converge on what that cluster's admin client reports. setUp records both
 * cluster scopes, grants the admin user ClusterAdmin on both clusters and builds three shared
 * clients, which tearDown closes before shutting the clusters down. aclMigrationTest checks the
 * metadata cluster, then the Kafka cluster, then ACLs written straight to ZooKeeper through an
 * AclAuthorizer, and the last step starts from whatever the Kafka cluster holds by then. MDS is
 * polled with waitForCondition because it may lag each change.
 */
package integration.rbacapi.kafka;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.provider.ConfluentProvider;
import io.confluent.security.auth.provider.MockRbacProvider;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kafka.security.authorizer.AclAuthorizer;
import kafka.server.KafkaConfig;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.test.TestUtils;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.MdsTestUtil;

/**
 * Verifies that ACLs stored in ZooKeeper are migrated to MDS and that later ACL changes
 * are kept in sync with MDS.
 */
@Test(groups = "classParallelTests")
public class AclMigrationClientTest {

  /**
   * Used directly in the plain-HTTP listener URLs; the port that is actually bound is looked up
   * later.
   */
  private static int mdsTestPort = MdsTestUtil.getUniqueishMdsPort();
  private static final String CLUSTER_ADMIN = "clusterAdmin";
  private static final String BROKER_USER = "kafka";

  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  /**
   * Scope under which MDS is queried for the Kafka cluster's ACLs; mdsServerScope does the same
   * for the metadata cluster.
   */
  private static Scope kafkaScope;
  private static Scope mdsServerScope;

  /**
   * Holds only the bootstrap URL, which is enough for the MdsAclClient over plain HTTP.
   */
  private static Map<String, Object> restUtilsConfig = new HashMap<>();

  private static MdsAclClient mdsAclClient;
  /**
   * Runs as CLUSTER_ADMIN against the metadata cluster, while kafkaAdminClient runs against the
   * Kafka cluster.
   */
  private static AdminClient mdsAdminClient;
  private static AdminClient kafkaAdminClient;

  @BeforeClass
  public static void setUp() throws Throwable {

    // Configure RbacClusters cluster to listen on a port
    RbacClusters.Config rbacConfig = new RbacClusters.Config()
        .users(BROKER_USER, Collections.singletonList(CLUSTER_ADMIN))
        .withLdapGroups()
        .withMetadataBrokerAcls(prepareAclBindings())
        .withBrokerAcls(prepareAclBindings())
        .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "http://0.0.0.0:" + mdsTestPort)
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "http://localhost:" + mdsTestPort)
        .overrideMetadataBrokerConfig("confluent.authorizer.migrate.acls.from.zk", "true")
        .overrideBrokerConfig("confluent.authorizer.migrate.acls.from.zk", "true")
        .overrideBrokerConfig("confluent.authorizer.acl.migration.batch.size","3");

    // Both clusters start with the bindings from prepareAclBindings, so each one's first describe
    // must return exactly those eight.
    rbacClusters = new RbacClusters(rbacConfig);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Each cluster's ACLs are looked up in MDS under a scope built from that cluster's id.
    mdsServerScope = Scope.kafkaClusterScope(rbacClusters.metadataClusterId());
    kafkaScope = Scope.kafkaClusterScope(rbacClusters.kafkaClusterId());

    // Grants ClusterAdmin on both clusters so the admin clients built for this user can describe,
    // create and delete ACLs on either one.
    rbacClusters.assignRole("User", CLUSTER_ADMIN, "ClusterAdmin", rbacClusters.metadataClusterId(), Collections.emptySet());
    rbacClusters.assignRole("User", CLUSTER_ADMIN, "ClusterAdmin", rbacClusters.kafkaClusterId(), Collections.emptySet());

    // Built from the looked-up port, not mdsTestPort, so the client reaches the listener that was
    // actually bound.
    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort);

    mdsAclClient = new MdsAclClient();
    mdsAclClient.configure(restUtilsConfig);

    // mdsClientBuilder targets the metadata cluster and clientBuilder the Kafka cluster, so the
    // two admin clients exercise migration on different clusters.
    KafkaTestUtils.ClientBuilder mdsClientBuilder = rbacClusters.mdsClientBuilder(CLUSTER_ADMIN);
    mdsAdminClient = mdsClientBuilder.buildAdminClient();

    KafkaTestUtils.ClientBuilder clientBuilder = rbacClusters.clientBuilder(CLUSTER_ADMIN);
    kafkaAdminClient = clientBuilder.buildAdminClient();
  }

  @AfterClass
  public static void tearDown() {
    // Each close is quiet, so one failure does not block the cluster shutdown and port release.
    Utils.closeQuietly(kafkaAdminClient, "kafkaAdminClient");
    Utils.closeQuietly(mdsAdminClient, "mdsAdminClient");
    Utils.closeQuietly(mdsAclClient, "mdsAclClient");

    // Shutdown RbacClusters cluster.
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void aclMigrationTest() throws Throwable {
    // Both verifyAclMigration calls require each cluster to start from exactly the seeded eight,
    // which holds because each call touches only its own cluster;
    // verifyZKUpdatesOnMigrationEnabledBroker must run after them because it reuses the Kafka
    // cluster they left.
    verifyAclMigration(mdsAdminClient, mdsServerScope);
    verifyAclMigration(kafkaAdminClient, kafkaScope);
    verifyZKUpdatesOnMigrationEnabledBroker();
  }

  /**
   * Seeded ACLs must reach MDS first; then five ACLs are created and three of them deleted through
   * the admin client, and after each change MDS is polled until it matches the set tracked
   * locally.
   */
  private void verifyAclMigration(AdminClient adminClient, Scope scope) throws Exception {
    //verify initial Acls
    Collection<AclBinding> initialBindings = adminClient.describeAcls(AclBindingFilter.ANY)
        .values()
        .get();
    // Exact equality with the seed list, which holds only while the cluster has seen no other
    // change.
    Assert.assertEquals(new HashSet<>(prepareAclBindings()), new HashSet<>(initialBindings));

    // Local expectation that is updated alongside each change and compared both with the admin
    // client and with MDS.
    Set<AclBinding> expectedBindings = new HashSet<>(initialBindings);

    //verify migration to kafka/md server for ACLs set in zk
    TestUtils.waitForCondition(
        () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))),
        "acls are not updated");

    //add new acls
    List<AclBinding> toCreate = new LinkedList<>();
    // Of these five, user1, user4 and user6 are deleted below, leaving test1/user2 and
    // test3/user5, so the cluster ends with 8 + 2 = 10 bindings.
    toCreate.add(createAclBinding("test1", "user1"));
    toCreate.add(createAclBinding("test1", "user2"));
    toCreate.add(createAclBinding("test2", "user4"));
    toCreate.add(createAclBinding("test3", "user5"));
    toCreate.add(createAclBinding("test3", "user6"));

    // all().get() blocks until every creation has finished or rethrows the first failure.
    adminClient.createAcls(toCreate).all().get();
    expectedBindings.addAll(toCreate);

    Set<AclBinding> actualBindings = new HashSet<>(adminClient.describeAcls(AclBindingFilter.ANY)
        .values()
        .get());
    Assert.assertEquals(expectedBindings, actualBindings);

    //verify recently added acls are updated in MDS
    TestUtils.waitForCondition(
        () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))),
        "acls are not updated");

    // remove acls
    List<AclBinding> toDelete = new LinkedList<>();
    toDelete.add(createAclBinding("test1", "user1"));
    toDelete.add(createAclBinding("test2", "user4"));
    toDelete.add(createAclBinding("test3", "user6"));
    // Each filter comes from an exact binding, so it removes only that binding.
    adminClient.deleteAcls(toDelete.stream().map(b -> b.toFilter()).collect(Collectors.toList())).all().get();
    // removeAll works with fresh instances because createAclBinding builds equal AclBinding values
    // for equal arguments.
    expectedBindings.removeAll(toDelete);

    actualBindings = new HashSet<>(adminClient.describeAcls(AclBindingFilter.ANY)
        .values()
        .get());
    Assert.assertEquals(expectedBindings, actualBindings);

    // verify everything got deleted from MDS
    TestUtils.waitForCondition(
        () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))),
        "acls are not updated");
  }

  /**
   * Starts a MockRbacProvider with migration enabled and only the Kafka cluster's ZooKeeper
   * address; the test passes when start completes, because get() rethrows a failed start, and
   * close runs either way.
   */
  @Test
  public void aclMigrationWithoutWriterTest() throws Exception {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.authorizer.migrate.acls.from.zk", "true");
    configs.put(KafkaConfig.ZkConnectProp(), rbacClusters.kafkaCluster.zkConnect());
    ConfluentProvider provider = new MockRbacProvider();
    provider.configure(configs);
    try {
      provider.start(KafkaTestUtils.serverInfo("clusterA", SecurityProtocol.PLAINTEXT), configs)
          .toCompletableFuture().get();
    } finally {
      provider.close();
    }
  }

  /**
   * Describes every ACL held in MDS for the given scope through the shared MdsAclClient.
   */
  private Collection<AclBinding> bindingsFromMds(Scope scope) {
    AclFilter describeAclRequest = new AclFilter(scope, AclBindingFilter.ANY);
    return mdsAclClient.describeAcls(describeAclRequest);
  }

  /**
   * A literal topic ACL allowing ALL operations from any host, so the same two arguments always
   * produce equal bindings for later lookup and removal.
   */
  private AclBinding createAclBinding(String topicName, String principalName) {
    KafkaPrincipal principal = new KafkaPrincipal("User", principalName);
    return new AclBinding(
        new ResourcePattern(
            ResourceType.TOPIC,
            topicName,
            PatternType.LITERAL),
        new AccessControlEntry(principal.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW));
  }

  /**
   * Static because setUp calls it before any instance exists; each call returns a new list with
   * equal contents, one for each cluster.
   */
  private static List<AclBinding> prepareAclBindings() {
    KafkaPrincipal dev1 = new KafkaPrincipal("User", "dev1");
    KafkaPrincipal dev2 = new KafkaPrincipal("User", "dev2");
    KafkaPrincipal dev3 = new KafkaPrincipal("User", "dev2");

    List<AclBinding> bindings = new LinkedList<>();
    bindings.add(new AclBinding(
        new ResourcePattern(
            ResourceType.TOPIC,
            "topic1",
            PatternType.LITERAL),
        new AccessControlEntry(dev1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(
        new ResourcePattern(
            ResourceType.GROUP,
            "app1",
            PatternType.LITERAL),
        new AccessControlEntry(dev1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(
        new ResourcePattern(
            ResourceType.TOPIC,
            "topic1",
            PatternType.LITERAL),
        new AccessControlEntry(dev1.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(
        new ResourcePattern(
            ResourceType.TOPIC,
            "app2",
            PatternType.PREFIXED),
        new AccessControlEntry(dev2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(
        new ResourcePattern(
            ResourceType.GROUP,
            "app2",
            PatternType.PREFIXED),
        new AccessControlEntry(dev2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(
        new ResourcePattern(
            ResourceType.TOPIC,
            "app2",
            PatternType.PREFIXED),
        new AccessControlEntry(dev2.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(
        new ResourcePattern(
            ResourceType.TOPIC,
            "*",
            PatternType.LITERAL),
        new AccessControlEntry(dev3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)));
    bindings.add(new AclBinding(
        new ResourcePattern(
            ResourceType.GROUP,
            "*",
            PatternType.LITERAL),
        new AccessControlEntry(dev3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)));

    return bindings;
  }

  /**
   * Writes ACLs straight to the Kafka cluster's ZooKeeper with a standalone AclAuthorizer, without
   * going through any admin client, and checks that MDS and the brokers both see those writes.
   */
  private void verifyZKUpdatesOnMigrationEnabledBroker() throws Throwable {
    AclAuthorizer aclAuthorizer = null;
    try {
      //verify initial Acls
      Collection<AclBinding> initialBindings = kafkaAdminClient.describeAcls(AclBindingFilter.ANY)
          .values()
          .get();
      // Starts from the Kafka cluster's current ACLs, the ten left by verifyAclMigration, rather
      // than from the seed list.
      Set<AclBinding> expectedBindings = new HashSet<>(initialBindings);
      TestUtils.waitForCondition(
          () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))),
          "acls are not updated");

      //configure native ACLs on Kafka
      aclAuthorizer = new AclAuthorizer();
      Map<String, Object> authorizerConfigs = new HashMap<>();
      // Given only the ZooKeeper address, the authorizer reads and writes the same ACL store that
      // the Kafka cluster uses.
      authorizerConfigs.put(KafkaConfig.ZkConnectProp(), rbacClusters.kafkaCluster.zkConnect());
      aclAuthorizer.configure(authorizerConfigs);

      //add new acls
      List<AclBinding> toCreate = new LinkedList<>();
      toCreate.add(createAclBinding("test5", "user1"));
      toCreate.add(createAclBinding("test5", "user2"));
      toCreate.add(createAclBinding("test6", "user4"));
      toCreate.add(createAclBinding("test7", "user5"));
      toCreate.add(createAclBinding("test7", "user6"));

      // Passes a null request context.
      aclAuthorizer.createAcls(null, toCreate);
      expectedBindings.addAll(toCreate);

      //verify recently added acls are updated in MDS
      TestUtils.waitForCondition(
          () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))),
          "acls are not updated");

      //verify new acls are updated in ZK
      Set<AclBinding> actualBindings = new HashSet<>(kafkaAdminClient.describeAcls(AclBindingFilter.ANY)
          .values()
          .get());
      // The admin client reports the ZooKeeper-written ACLs, which shows the brokers picked them
      // up too.
      Assert.assertEquals(expectedBindings, actualBindings);

      // remove some subset of Acls
      List<AclBinding> toDelete = new LinkedList<>();
      toDelete.add(createAclBinding("test5", "user1"));
      toDelete.add(createAclBinding("test6", "user4"));
      toDelete.add(createAclBinding("test7", "user6"));
      // As above, three of the five new ACLs are removed by exact filters, leaving test5/user2 and
      // test7/user5.
      aclAuthorizer.deleteAcls(null, toDelete.stream().map(b -> b.toFilter()).collect(Collectors.toList()));
      expectedBindings.removeAll(toDelete);

      //verify recently deleted acls are removed from MDS
      TestUtils.waitForCondition(
          () -> expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))),
          "acls are not updated");

      //verify deleted acls are updated in ZK
      actualBindings = new HashSet<>(kafkaAdminClient.describeAcls(AclBindingFilter.ANY)
          .values()
          .get());
      Assert.assertEquals(expectedBindings, actualBindings);
    } finally {
      // aclAuthorizer stays null if a step fails before it is built; closeQuietly skips a null
      // argument.
      Utils.closeQuietly(aclAuthorizer, "aclAuthorizer");
    }
  }
}
