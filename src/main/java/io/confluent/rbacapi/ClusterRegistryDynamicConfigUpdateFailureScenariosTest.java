/*
 * Exercises ClusterRegistryService.overwriteClusters against a StubDynamicConfigurator, checking
 * which dynamic-config outcomes surface as ClusterRegistryUpdateException, which as
 * ClusterRegistryVerifyException, and which return normally. A single service, stub and mapper are
 * built in setup and shared by every test through static fields. The per-method reset must
 * therefore run before each test, clearing both the registry and the stub's entries. The failure
 * tests differ only in the cluster name passed to overwriteClusters, so that name is what
 * separates their expected outcomes. The retry test calls reconfigure directly, using JSON from
 * the same mapper, to show a later overwrite succeeding.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import functional.stubs.StubAuthCache;
import functional.stubs.StubAuthorizer;
import functional.stubs.StubDynamicConfigurator;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.exceptions.ClusterRegistryUpdateException;
import io.confluent.rbacapi.exceptions.ClusterRegistryVerifyException;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.services.ClusterRegistryGatekeeper;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.AssertJUnit;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import utils.ScopeBuilder;

public class ClusterRegistryDynamicConfigUpdateFailureScenariosTest {
  private static ClusterRegistryService clusterRegistryService;
  private static StubDynamicConfigurator stubDynamicConfigurator;
  private static ObjectMapper objectMapper;
  /**
   * Passed to setDynamicConfigUpdateTimeoutMs, so it is read as 50 milliseconds for the shared
   * service.
   */
  private static final long DYNAMIC_CONFIG_UPDATE_TIMEOUT = 50;
  /**
   * The same principal is the caller for every overwriteClusters and getClusters call in these
   * tests.
   */
  private static final KafkaPrincipal BOB = new KafkaPrincipal("User", "Bob");

  @BeforeClass
  public static void setup() {

    // The default role policy backs the stub auth cache. The gatekeeper is built from the stub
    // authorizer, this cache and the name "mds", and the service then takes the gatekeeper, the
    // mapper and the stub configurator.
    RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(false);

    AuthCache stubAuthCache = new StubAuthCache(rbacRoles);
    Authorizer stubAuthorizer = new StubAuthorizer();

    objectMapper = MdsObjectMapperProvider.getObjectMapper();

    stubDynamicConfigurator = new StubDynamicConfigurator();

    ClusterRegistryGatekeeper clusterRegistryGatekeeper = new ClusterRegistryGatekeeper(
        stubAuthorizer, stubAuthCache, "mds");

    clusterRegistryService = new ClusterRegistryService(objectMapper, clusterRegistryGatekeeper,
        stubDynamicConfigurator);
    clusterRegistryService.setDynamicConfigUpdateTimeoutMs(DYNAMIC_CONFIG_UPDATE_TIMEOUT);

  }

  /**
   * Needed before each test because the service and stub are static and would otherwise carry
   * clusters and entries from one test into the next. The size assertion confirms resetClusters
   * emptied the registry before the stub is touched.
   */
  @BeforeMethod
  public void cleanupClusterRegistry() {
    clusterRegistryService.resetClusters();
    AssertJUnit.assertEquals(clusterRegistryService.getAllClusters().size(), 0);
    stubDynamicConfigurator.resetEntries();
    // Hands the shared service to the stub as its reconfigurable target, after the stub's entries
    // have been cleared.
    stubDynamicConfigurator.setReconfigurable(clusterRegistryService);
  }

  //Sanity Test, if this doesn't work then the others surely will fail
  @Test
  public void sanityTestHappyPath() {
    ClusterInfo testCluster = new ClusterInfo(
        "cluster-name",
        ScopeBuilder.withKafka("kafka")
            .build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL);

    // Expected to return normally and leave one cluster visible to Bob through getClusters with
    // ClusterType.NOT_SPECIFIED.
    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
    AssertJUnit.assertEquals(clusterRegistryService.getClusters(BOB, ClusterType.NOT_SPECIFIED).size(), 1);
  }

  /**
   * The name "NetworkPartition" is the only input that differs from the sanity test, and here
   * overwriteClusters must throw ClusterRegistryUpdateException.
   */
  @Test(expectedExceptions = ClusterRegistryUpdateException.class)
  public void testZKUnavailable() {
    ClusterInfo testCluster = new ClusterInfo(
        "NetworkPartition",
        ScopeBuilder.withKafka("kafka")
            .build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL);
    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
    //Exception is thrown before reconfigure is or isn't called and before ClusterRegistryVerifyException could be thrown
  }

  /**
   * With the name "LostAck", overwriteClusters is expected to return without throwing; the test
   * asserts nothing beyond that.
   */
  @Test
  public void testZKFutureNeverReturnedButReconfigureHappened() {
    ClusterInfo testCluster = new ClusterInfo(
        "LostAck",
        ScopeBuilder.withKafka("kafka")
            .build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL);
    //We don't throw an exception in this case because ZK recorded it but ACK never got to client
    //Having the source of truth in ZK allows us to record this even though the reconfigure happens after this test
    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
  }

  /**
   * The name "ReconfigureThreadDied" must end in ClusterRegistryVerifyException;
   * testZKFailureRetry reuses this name to get the same first failure.
   */
  @Test(expectedExceptions = ClusterRegistryVerifyException.class)
  public void testZKFutureSuccessfulButNoReconfigure() {
    ClusterInfo testCluster = new ClusterInfo(
        "ReconfigureThreadDied",
        ScopeBuilder.withKafka("kafka")
            .build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL);

    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
    //Verify should have failed because there was no reconfigure call
  }

  /**
   * The name "ReplaceMe" must also end in ClusterRegistryVerifyException.
   */
  @Test(expectedExceptions = ClusterRegistryVerifyException.class)
  public void testZKInconsistent() {
    ClusterInfo testCluster = new ClusterInfo(
        "ReplaceMe",
        ScopeBuilder.withKafka("kafka")
            .build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL);

    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
    //Verify should have failed because the instance given to reconfigure was not the instance currently in ZK
  }

  @Test
  public void testZKFailureRetry() throws JsonProcessingException {
    ClusterInfo testCluster = new ClusterInfo(
        "ReconfigureThreadDied",
        ScopeBuilder.withKafka("kafka")
            .build().scope(),
        Collections.singletonList(new HostInfo("apple.com", 10000)),
        Protocol.SASL_SSL);

    //Add cluster to list but fail to call reconfigure
    try {
      // This first overwrite must throw ClusterRegistryVerifyException, which the empty catch
      // absorbs; returning normally reaches fail().
      clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
      AssertJUnit.fail();
    } catch (ClusterRegistryVerifyException e) {
    }

    // Supplies the reconfigure call by hand, with the same single-cluster list that the next
    // overwrite sends.
    reconfigureClusterRegistryService(Collections.singletonList(testCluster));
    //This overwrite should succeed now that reconfigure is called with this cluster's config
    clusterRegistryService.overwriteClusters(BOB, Collections.singletonList(testCluster));
    // Counted through getAllClusters, which takes no principal, so the check does not depend on
    // Bob's view of the registry.
    AssertJUnit.assertEquals(clusterRegistryService.getAllClusters().size(), 1);
  }

  /**
   * Builds the map that reconfigure takes: the cluster list serialised to JSON, under the registry
   * clusters key. The mapper is the same instance the service was constructed with, so both sides
   * use one JSON form.
   */
  private void reconfigureClusterRegistryService(List<ClusterInfo> clusters) throws JsonProcessingException {
    String configVal = objectMapper.writeValueAsString(clusters);
    Map<String, String> configs =
        ImmutableMap.of(
            "confluent.metadata.server.cluster.registry.clusters",
            configVal);
    clusterRegistryService.reconfigure(configs);
  }
}
