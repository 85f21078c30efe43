/*
 * Integration tests for the metadata server's cluster registry: they change the registry config at
 * runtime through the Kafka admin client and check that the REST cluster list follows without a
 * restart. setUp starts the clusters with a default registry blob set on the metadata broker, then
 * builds an anonymous REST client and an admin client. Each test alters the cluster-wide default
 * broker config, waits on the returned future, then polls the REST list through
 * verifyOrderAndCountOfVisibleClusters. The tests share one running cluster, so each test must
 * leave the registry at its default, where four clusters are visible.
 */
package integration.rbacapi.api.v1;

import static functional.stubs.StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigOp.OpType;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.ConfigResource.Type;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.awaitility.Awaitility;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.ClusterInfoUtil;
import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;

// Clusters in the registry might be added/updated/removed by administrators and should
// be visible to MDS instances without a need for MDS instance restart.
@Test(groups = "classParallelTests")
public class ClusterRegistryReconfigureTest {

  private RbacClusters rbacClusters;
  private V1RbacRestApi anonAdminMdsApiClient;
  private int actualMdsPort;
  /**
   * A BROKER resource with an empty name addresses Kafka's cluster-wide default broker config, not
   * any single broker, so a dynamic change here reaches every broker.
   */
  private static final ConfigResource mdsClusterResource = new ConfigResource(
      Type.BROKER, "");
  /**
   * Names broker id 100, which is used to read the per-broker view of the registry after a
   * cluster-wide change.
   */
  private static final ConfigResource brokerResource = new ConfigResource(
      Type.BROKER, "100");

  private static final String BROKER_USER = "mds";
  private AdminClient brokerAdminClient;

  /**
   * Single quotes keep the JSON readable inside Java strings, and the replace turns them into the
   * double quotes JSON needs.
   */
  public static final String ONE_CLUSTER_REGISTRY = ("[ {"
      + "    'clusterName': 'theOneCluster',"
      + "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID' } },"
      + "    'hosts': [ { 'host': '10.3.3.3', 'port': 9003 } ],"
      + "    'protocol': 'SASL_PLAINTEXT'"
      + "} ]").replace("'", "\"");

  /**
   * Two entries with different hosts and kafka-cluster ids, so they parse as two separate
   * clusters.
   */
  public static final String TWO_CLUSTER_REGISTRY = ("[ {"
      + "    'clusterName': 'theFirstCluster',"
      + "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID' } },"
      + "    'hosts': [ { 'host': '10.3.3.3', 'port': 9003 } ],"
      + "    'protocol': 'SASL_PLAINTEXT'"
      + "},{"
      + "    'clusterName': 'theSecondCluster',"
      + "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID2' } },"
      + "    'hosts': [ { 'host': '10.3.3.4', 'port': 9003 } ],"
      + "    'protocol': 'SASL_PLAINTEXT'"
      + "} ]").replace("'", "\"");

  @BeforeClass
  public void setUp() throws Exception {
    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.noAuth(BROKER_USER);
    // Places the registry blob on the metadata broker's own startup config, so describing that
    // broker shows it while the cluster-wide default resource starts with no entry.
    rbacClustersConfig.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
    rbacClusters = new RbacClusters(rbacClustersConfig);
    // The REST port is looked up after start and freed again in tearDown.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    anonAdminMdsApiClient = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
    brokerAdminClient = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();
  }

  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Disabled so TestNG does not run it as a test; it is a parameterised helper that other tests
   * call.
   */
  @Test(enabled = false)
  public static void verifyOrderAndCountOfVisibleClusters(final V1RbacRestApi userApiClient,
      final int expectedNumberOfClustersInRegistry) {

    // Registry changes reach the REST layer asynchronously, so the check is retried for up to 15
    // seconds before the assertion fails.
    Awaitility.await().atMost(15, TimeUnit.SECONDS).untilAsserted(() -> {
      final List<ClusterInfo> clusters = userApiClient.getClusters().execute().body();
      assertNotNull(clusters);
      assertEquals(clusters.size(), expectedNumberOfClustersInRegistry);
      // ensure full clusters come first, followed by redacted clusters
      // ensure each group is sorted
      assertEquals(clusters, Stream.concat(
          ClusterInfoUtil.getFullClusters(clusters).stream().sorted(),
          ClusterInfoUtil.getRedactedClusters(clusters).stream().sorted()).collect(Collectors.toList()));
    });
  }

  /**
   * Builds a one-entry request for incrementalAlterConfigs that sets or deletes only the registry
   * key on the given resource.
   */
  public static Map<ConfigResource, Collection<AlterConfigOp>> buildClusterRegAlterConfigsRequest(
      ConfigResource brokerResource, final String configVal,
      final OpType opType) {

    return ImmutableMap.of(
        brokerResource, Collections.singleton(new AlterConfigOp(
        new ConfigEntry("confluent.metadata.server.cluster.registry.clusters", configVal), opType))
    );
  }

  @Test
  public void clusterJsonDataSanityTest() throws IOException {
    // Checks offline that both registry constants parse into the expected number of ClusterInfo
    // entries before they are sent to a live broker.
    List<ClusterInfo> oneCluster = MdsJsonUtil.deserializeJson(ONE_CLUSTER_REGISTRY,
        new TypeReference<List<ClusterInfo>>() {});
    assertThat(oneCluster.size(), is(1));

    List<ClusterInfo> twoClusters = MdsJsonUtil.deserializeJson(TWO_CLUSTER_REGISTRY,
        new TypeReference<List<ClusterInfo>>() {});
    assertThat(twoClusters.size(), is(2));
  }

  /**
   * A negative priority makes TestNG run this before the class's default-priority tests, which
   * need the default four-cluster state that this test restores at its end.
   */
  @Test(priority = -10)
  public void initialClusterConditionsTest() throws Exception {
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);

    // confirm broker scoped cluster registry defaults
    validateDescribeConfigsCall(brokerResource,
        TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
    // null here means the cluster-wide default has no registry entry yet.
    validateDescribeConfigsCall(mdsClusterResource, null);

    // set to a single cluster
    AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
        buildClusterRegAlterConfigsRequest(mdsClusterResource, ONE_CLUSTER_REGISTRY, OpType.SET));

    // wait for the config to be changed
    alterConfigsResult.values().get(mdsClusterResource).get();

    // only the mds cluster should be visible - which is still one
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 1);

    // validate config was updated
    validateDescribeConfigsCall(mdsClusterResource, ONE_CLUSTER_REGISTRY);

    // brokers should get the update eventually
    await().atMost(5, TimeUnit.SECONDS).untilAsserted(
        () -> validateDescribeConfigsCall(brokerResource, ONE_CLUSTER_REGISTRY)
    );

    // blank out the config
    alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
        buildClusterRegAlterConfigsRequest(mdsClusterResource, "pants", OpType.DELETE));

    // wait for the config to be changed
    alterConfigsResult.values().get(mdsClusterResource).get();

    // back to default behavior
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);

    // validate config was blanked out
    validateDescribeConfigsCall(mdsClusterResource, null);

    // brokers should get the update eventually
    await().atMost(5, TimeUnit.SECONDS).untilAsserted(
        () -> validateDescribeConfigsCall(brokerResource,
            TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB)
    );
  }

  /**
   * Describes one resource and checks the registry entry. A non-null expected value must match
   * exactly and be writable and not sensitive. A null expected value means the key must be absent.
   */
  private void validateDescribeConfigsCall(final ConfigResource configResource,
      final String clusterRegData)
      throws Exception {
    final Map<ConfigResource, Config> configs = brokerAdminClient.describeConfigs(
        Collections.singleton(configResource)).all().get();
    assertThat(configs.size(), is(1));
    final Config config = configs.get(configResource);
    // Looks up the entry by the same key that buildClusterRegAlterConfigsRequest writes.
    final ConfigEntry ce = config.get("confluent.metadata.server.cluster.registry.clusters");
    if (clusterRegData != null) {
      assertThat(ce, is(notNullValue()));
      assertThat(ce.isReadOnly(), is(false));
      assertThat(ce.isSensitive(), is(false));
      assertThat(ce.value(), is(clusterRegData));
    } else {
      assertThat(ce, is(nullValue()));
    }
  }

  /**
   * Setting the registry to null should be refused. Either way, the visible count must stay at the
   * default of four.
   */
  @Test
  public void pushNullConfigTest() throws Exception {
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);

    // set to null
    AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
        buildClusterRegAlterConfigsRequest(mdsClusterResource, null, OpType.SET));

    // wait for the config change to complete
    try {
      // When the broker refuses the change, the future fails with an ExecutionException, and its
      // cause is checked below.
      alterConfigsResult.values().get(mdsClusterResource).get();
    } catch (ExecutionException ee) {
      assertTrue(ee.getCause() instanceof InvalidRequestException);
      assertThat(ee.getCause().getMessage(), containsString("Null value not supported for"));
      assertThat(ee.getCause().getMessage(), containsString("cluster.registry.clusters"));
    }

    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);
  }

  /**
   * parallel = true lets TestNG run one test invocation per row at the same time. Each row must
   * fail validation, so none of them changes the shared registry.
   */
  @DataProvider(parallel = true)
  public static Object[][] badConfigs() {
    /* spotless:off */
    return new Object[][]{
        {""},
        {" "},
        {"\t"},
        {"{}"},
        {"pants"},
        {"[ { \"pants\" : \"shoes\" } ]"}
    };
    /* spotless:on */
  }

  /**
   * Each bad value from badConfigs is pushed with SET. A refusal must be an
   * InvalidRequestException naming the key, and the four default clusters must stay visible
   * afterwards.
   */
  @Test(dataProvider = "badConfigs")
  public void pushBadConfigsTest(final String badConfig) throws Exception {

    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);

    // set to a bad config
    AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
        buildClusterRegAlterConfigsRequest(mdsClusterResource, badConfig, OpType.SET));

    // wait for the config change to complete
    try {
      // A ConfigException raised while the registry value is validated comes back to the client
      // inside the InvalidRequestException message checked below.
      alterConfigsResult.values().get(mdsClusterResource).get();
    } catch (ExecutionException ee) {
      assertTrue(ee.getCause() instanceof InvalidRequestException);
      assertThat(ee.getCause().getMessage(), containsString("Invalid config"));
      assertThat(ee.getCause().getMessage(), containsString("ConfigException"));
      assertThat(ee.getCause().getMessage(), containsString("cluster.registry.clusters"));
    }
    // Polls again, so a bad value that was accepted and then changed the visible count within 15
    // seconds fails the test.
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 4);
  }
}
