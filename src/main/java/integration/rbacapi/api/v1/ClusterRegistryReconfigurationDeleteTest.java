/*
 * Checks that deleting the dynamic cluster registry config on the cluster-wide broker resource
 * returns the metadata service to the registry it was booted with. Each test boots its own RBAC
 * clusters through bootRbac, optionally seeding the registry as a static broker override. It then
 * builds an MDS REST client and a Kafka AdminClient as "mds" and applies a sequence of incremental
 * config changes. After every change it waits for the broker to accept it and calls the shared
 * visibility helper with the cluster count expected at that step. Every test ends with a DELETE
 * and expects the boot-time count again; clusters and port are released in finally.
 */
package integration.rbacapi.api.v1;

import com.google.common.collect.ImmutableList;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Optional;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.common.config.ConfigResource;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

import static functional.stubs.StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB;
import static integration.rbacapi.api.v1.ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest;
import static integration.rbacapi.api.v1.ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters;

/**
 * Checks that deleting the dynamic cluster registry config brings back the registry the broker booted with.
 */
@Test(groups = "classParallelTests")
public class ClusterRegistryReconfigurationDeleteTest {
  private static final String BROKER_USER = "mds";
  /**
   * An empty broker name targets the cluster-wide default dynamic broker config rather than a
   * single broker id.
   */
  private static final ConfigResource mdsClusterResource = new ConfigResource(ConfigResource.Type.BROKER, "");

  private RbacClusters bootRbac(final Optional<String> crConfig) throws Exception {
    // Hash-based login config; "mds" is both in the user list and the broker user, giving the
    // clients below an account to authenticate with.
    final RbacClusters.Config rbacClustersConfig = KafkaConfigTool.justHash(BROKER_USER, ImmutableList.of("mds", BROKER_USER));
    if (crConfig.isPresent()) {
      // The registry goes in as a boot-time broker override, not a dynamic config, so it is the
      // value the DELETE steps expect to fall back to.
      rbacClustersConfig.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters", crConfig.get());
    }
    return new RbacClusters(rbacClustersConfig);
  }

  /**
   * Rows run concurrently; each test method boots its own clusters and keeps everything in locals,
   * with no instance fields, so parallel rows share no state.
   */
  @DataProvider(parallel = true)
  public static Object[][] crConfigs() {
    // Each row holds a name, the optional boot registry and the cluster count that registry
    // yields: nothing seeded gives 0, the shared default blob gives 4.
    return new Object[][] {
        new Object[] { "empty initial config",
            Optional.<String>empty(),
            0
        },
        new Object[] { "populated initial config",
            Optional.of(TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB),
            4
        },
    };
  }

  /**
   * Boot into each cluster registry state, then DELETE the registry config right away.
   */
  @Test(dataProvider = "crConfigs")
  public void bootAndImmediatelyDelete(final String testCaseName, final Optional<String> crConfig, final int initialExpectedClusters) throws Exception {
    // Null and 0 let the finally block run even when boot or port lookup throws part way through.
    RbacClusters rbacClusters = null;
    int actualMdsPort = 0;
    try {
      rbacClusters = bootRbac(crConfig);
      actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
      final V1RbacRestApi brokerMdsApiClient = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);
      final AdminClient brokerAdminClient = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();
      // Baseline check before any change, so the final check compares against a state actually
      // seen at boot.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);

      final AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(mdsClusterResource, "pants", AlterConfigOp.OpType.DELETE)
      );
      // Blocks on the per-resource future until the broker accepts the change; checking visibility
      // earlier could see the old registry. A rejected change surfaces here as an
      // ExecutionException and fails the test.
      alterConfigsResult.values().get(mdsClusterResource).get();
      // Deleting when no dynamic value was ever set must leave the boot registry in place: 0 stays
      // 0, and 4 stays 4.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);
    } finally {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
      MdsTestUtil.releasePort(actualMdsPort);
    }
  }

  /**
   * Test the whole boot -> update (to something that isn't the boot value) -> delete path
   */
  @Test(dataProvider = "crConfigs")
  public void bootUpdateDelete(final String testCaseName, final Optional<String> crConfig, final int initialExpectedClusters) throws Exception {
    RbacClusters rbacClusters = null;
    int actualMdsPort = 0;
    try {
      rbacClusters = bootRbac(crConfig);
      actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
      final V1RbacRestApi brokerMdsApiClient = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);
      final AdminClient brokerAdminClient = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);

      final AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(mdsClusterResource, ClusterRegistryReconfigureTest.ONE_CLUSTER_REGISTRY, AlterConfigOp.OpType.SET)
      );
      alterConfigsResult.values().get(mdsClusterResource).get();
      // The one-cluster registry now replaces the boot one in both rows, including the 4-cluster
      // row, so the dynamic value takes precedence over the static override.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 1);

      final AlterConfigsResult alterConfigsResult2 = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(mdsClusterResource, "pants", AlterConfigOp.OpType.DELETE)
      );
      alterConfigsResult2.values().get(mdsClusterResource).get();
      // After DELETE the count returns to the boot value, 0 or 4, not the 1 from the dynamic
      // update.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);
    } finally {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
      MdsTestUtil.releasePort(actualMdsPort);
    }
  }

  /**
   * Test the whole boot -> update -> update to different -> delete path
   */
  @Test(dataProvider = "crConfigs")
  public void bootUpdateUpdateDelete(final String testCaseName, final Optional<String> crConfig, final int initialExpectedClusters) throws Exception {
    RbacClusters rbacClusters = null;
    int actualMdsPort = 0;
    try {
      rbacClusters = bootRbac(crConfig);
      actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
      final V1RbacRestApi brokerMdsApiClient = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER);
      final AdminClient brokerAdminClient = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);

      final AlterConfigsResult alterConfigsResult1 = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(mdsClusterResource, ClusterRegistryReconfigureTest.ONE_CLUSTER_REGISTRY, AlterConfigOp.OpType.SET)
      );
      alterConfigsResult1.values().get(mdsClusterResource).get();
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 1);

      final AlterConfigsResult alterConfigsResult2 = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(mdsClusterResource, ClusterRegistryReconfigureTest.TWO_CLUSTER_REGISTRY, AlterConfigOp.OpType.SET)
      );
      alterConfigsResult2.values().get(mdsClusterResource).get();
      // The second SET swaps one registry for another, so visibility must move from 1 to 2 rather
      // than add up to 3.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 2);

      final AlterConfigsResult alterConfigsResult3 = brokerAdminClient.incrementalAlterConfigs(
          buildClusterRegAlterConfigsRequest(mdsClusterResource, "pants", AlterConfigOp.OpType.DELETE)
      );
      alterConfigsResult3.values().get(mdsClusterResource).get();
      // DELETE restores only the boot value; neither intermediate dynamic registry (1 or 2
      // clusters) is expected.
      verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);
    } finally {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
      MdsTestUtil.releasePort(actualMdsPort);
    }
  }
}
