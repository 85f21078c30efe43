/*
 * Checks that the metadata broker refuses to start when the cluster-registry property holds bad
 * input: JSON that does not parse, a cluster name with whitespace, and a scope with an unknown
 * cluster key. Each test builds a no-auth RbacClusters config, overrides that one property, trims
 * background services and expects startMetadataCluster to throw an ExecutionException. The wrapped
 * cause must be a ConfigException whose message names the property, so a maintainer can tell a
 * config rejection from any other startup failure. The rbacClusters field carries the cluster to
 * tearDown, which shuts it down after each test.
 */
package configuration;

import functional.stubs.StubApplicationUtil;

import io.confluent.security.test.utils.RbacClusters;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.config.ConfigException;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

public class InvalidClusterRegistryTest {

  /**
   * Set only once the RbacClusters constructor returns, so it stays null if construction itself
   * throws, and tearDown then skips shutdown.
   */
  private RbacClusters rbacClusters;

  @AfterMethod
  public void tearDown() {
    // A test can fail before the assignment, so the field may still be null here.
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      // TestNG reuses one instance for all methods of the class, so clearing the field stops the
      // next tearDown from shutting down the same cluster twice.
      rbacClusters = null;
    }
  }

  @Test
  public void invalidJSONConfig() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.noAuth();

    // we cheat and cut off the first two characters.
    // no matter where we cut, it will always result in mal formed JSON.
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB.substring(2));
    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      rbacClusters = new RbacClusters(config, false);
      // The ten-minute limit only bounds the wait; a rejected config comes back from this call as
      // an ExecutionException rather than as a timeout.
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      // Reached only if startup succeeded, which would mean the broken registry value was
      // accepted.
      Assert.fail();
    } catch (ExecutionException e) {
      // The config error arrives wrapped, so the cause is checked and not the ExecutionException
      // itself.
      Assert.assertTrue(e.getCause() instanceof ConfigException);
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("Invalid"));
      MatcherAssert.assertThat(e.getCause().getMessage(),
          CoreMatchers.containsString("cluster.registry.clusters"));
    }
  }

  @Test
  public void validJsonButBadConfig_ClusterName() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.noAuth();
    // this time we create a well constructed cluster registry json blog, but have a misspelled
    // cluster name. Cluster names cannot contain whitespace.
    String crConfigStr = ("[ {"
        + "    'clusterName': 'the Mds Connect Cluster',"
        + "    'scope': { 'clusters': { 'kafka-cluster': 'vBmKJkYpSNW+cRw0z4BrBQ', "
        // the following cluster is just wrong.
        + "'connect-cluster': 'default-name' } },"
        + "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]} ]")
        .replace("'", "\"");
    // Single quotes are turned into double quotes first, so the blob is valid JSON, for example
    // 'port': 9005 becomes "port": 9005; only the spaced cluster name is left to be rejected.
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        crConfigStr);
    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
      final String errorMsg = e.getCause().getMessage();
      MatcherAssert.assertThat(errorMsg, CoreMatchers.containsString("Invalid"));
      MatcherAssert.assertThat(errorMsg,
          CoreMatchers.containsString("cluster.registry.clusters"));
      // This phrase separates the whitespace rule from a JSON parse failure, which would also
      // match the two checks above.
      MatcherAssert.assertThat(errorMsg,
          CoreMatchers.containsString("should not contain whitespaces"));
    }
  }

  @Test
  public void validJsonButBadConfig_Scope() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.noAuth();
    // this time we create a well constructed cluster registry json blog, but have a misspelled
    // cluster key in the scope.  '_' should be a '-'.
    String crConfigStr = ("[ {"
        + "    'clusterName': 'theMdsConnectCluster',"
        + "    'scope': { 'clusters': { 'kafka_cluster': 'id' } },"
        // note the above should be kafka-cluster
        + "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]} ]")
        .replace("'", "\"");
    // The cluster name here has no whitespace, so the scope key kafka_cluster is the only thing
    // left to be rejected.
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        crConfigStr);
    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
      final String errorMsg = e.getCause().getMessage();
      MatcherAssert.assertThat(errorMsg, CoreMatchers.containsString("Invalid Scope"));
      MatcherAssert.assertThat(errorMsg,
          CoreMatchers.containsString("cluster.registry.clusters"));
      // The message must name the expected key kafka-cluster, not only report an invalid scope.
      MatcherAssert.assertThat(errorMsg, CoreMatchers.containsString("kafka-cluster"));
    }
  }
}
