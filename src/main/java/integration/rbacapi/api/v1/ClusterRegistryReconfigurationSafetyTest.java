/*
 * Checks that changing an unrelated dynamic broker setting leaves the metadata service's cluster
 * registry unaffected. One RBAC cluster set with no authentication is started for the class. An
 * anonymous MDS REST client reads the visible clusters, and an AdminClient as "mds" reads and
 * alters broker "100"'s config. The test confirms 0 visible clusters, raises background.threads
 * from 10 to 20, waits until describeConfigs reports the new value, and then confirms the registry
 * still shows 0.
 */
package integration.rbacapi.api.v1;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;
import org.awaitility.Awaitility;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

import static integration.rbacapi.api.v1.ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters;
import static java.util.Collections.singleton;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;

/**
 * Changes an unrelated dynamic broker config (on broker "100") and checks that the cluster registry is left untouched.
 */
@Test(groups = "classParallelTests")
public class ClusterRegistryReconfigurationSafetyTest {
  /**
   * Per-broker resource with id "100"; only this broker's config is read and changed, unlike the
   * cluster-wide resource used for registry changes.
   */
  private static final ConfigResource brokerResource = new ConfigResource(ConfigResource.Type.BROKER, "100");
  private static final String BROKER_USER = "mds";

  private RbacClusters rbacClusters;
  private V1RbacRestApi anonAdminMdsApiClient;
  private int actualMdsPort;
  private AdminClient brokerAdminClient;

  @BeforeClass
  public void setUp() throws Exception {
    final RbacClusters.Config rbacClustersConfig = KafkaConfigTool.noAuth(BROKER_USER);

    rbacClusters = new RbacClusters(rbacClustersConfig);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // No credentials are supplied; this relies on the clusters being configured through noAuth
    // above.
    anonAdminMdsApiClient = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
    brokerAdminClient = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();
  }

  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void clusterRegistryIsGoodDynamicConfigCitizen() throws Exception {
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 0);
    final Map<ConfigResource, Config> configs = brokerAdminClient.describeConfigs(singleton(brokerResource)).all().get();
    assertThat(configs.size(), is(1));
    final Config config = configs.get(brokerResource);
    final ConfigEntry ce = config.get("background.threads");
    assertThat(ce, is(notNullValue()));
    // The starting value is asserted first, so a later "20" can only come from the SET below.
    assertThat(ce.value(), is("10"));

    final Map<ConfigResource, Collection<AlterConfigOp>> alterConfigOps = ImmutableMap.of(
        brokerResource,
        Collections.singleton(new AlterConfigOp(new ConfigEntry("background.threads", "20"),
                                                AlterConfigOp.OpType.SET))
    );
    final AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(alterConfigOps);
    // Waits for the broker to accept the change; the value may not yet show in describeConfigs,
    // hence the polling below.
    alterConfigsResult.values().get(brokerResource).get();

    // Retries the whole block until it passes or 5 seconds elapse, so slow config propagation does
    // not fail the test.
    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(() -> {
      final Map<ConfigResource, Config> innerConfigs = brokerAdminClient.describeConfigs(singleton(brokerResource)).all().get();
      assertThat(innerConfigs.size(), is(1));
      final Config innerConfig = innerConfigs.get(brokerResource);
      final ConfigEntry innerCe = innerConfig.get("background.threads");
      assertThat(innerCe, is(notNullValue()));
      assertThat(innerCe.value(), is("20"));
    });

    // Runs only after the new value is observed, so the reconfiguration of broker "100" has taken
    // effect before the registry is checked again.
    verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 0);
  }
}
