/*
 * Checks how a single broker wires up its authorizer and metadata server depending on its listener
 * settings. The first three tests start an EmbeddedKafkaCluster with ZooKeeper and one broker,
 * with an empty authorizer class name and different HTTP and metadata listeners. In each case they
 * expect no authorizer and the metadata server returned by MetadataServerFactory.none(), so
 * setting listeners alone never brings up a metadata server. The last two build an RbacClusters
 * config for user "kafka" and expect the constructor to fail with an ExecutionException whose
 * cause is a ConfigException. tearDown shuts down whichever of the two fields was set.
 */
package configuration;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import kafka.server.KafkaServer;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.server.http.MetadataServerFactory;
import org.junit.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class MetadataServerConfigurationTest {

  /**
   * Stays null in every test of this class, because the RbacClusters tests never keep the instance
   * they construct.
   */
  private RbacClusters rbacClusters;
  private EmbeddedKafkaCluster cluster;

  @AfterMethod
  public void tearDown() {
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      rbacClusters = null;
    }
    if (cluster != null) {
      cluster.shutdown();
      cluster = null;
    }
  }

  @Test
  public void noAuthorizer_noHttpOrMetadataServer() {
    // The field is assigned before ZooKeeper starts, so tearDown can stop ZooKeeper even if broker
    // startup throws.
    cluster = new EmbeddedKafkaCluster();
    cluster.startZooKeeper();

    Properties properties = new Properties();
    // An empty class name leaves the broker without an authorizer, which the assertions below
    // depend on.
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "");
    properties.put("confluent.metadata.server.listeners", "");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);
    // The cast gives access to authorizer() and metadataServer(), which the checks read.
    KafkaServer broker = (KafkaServer) cluster.brokers().get(0);
    Assert.assertTrue(broker.authorizer().isEmpty());
    // assertSame passes only if metadataServer() is the very object that none() returns, not
    // merely an equal one.
    Assert.assertSame(MetadataServerFactory.none(), broker.metadataServer());
  }

  @Test
  public void noAuthorizer_confluentMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();
    cluster.startZooKeeper();

    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "");
    // Port 0 lets the operating system pick a free port; even with this metadata listener, the
    // broker is expected to build no metadata server without an authorizer.
    properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);
    KafkaServer broker = (KafkaServer) cluster.brokers().get(0);
    Assert.assertTrue(broker.authorizer().isEmpty());
    Assert.assertSame(MetadataServerFactory.none(), broker.metadataServer());
  }

  @Test
  public void noAuthorizer_confluentHttpAndMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();
    cluster.startZooKeeper();

    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);
    KafkaServer broker = (KafkaServer) cluster.brokers().get(0);
    Assert.assertTrue(broker.authorizer().isEmpty());
    // Same result with both the HTTP and metadata listeners set.
    Assert.assertSame(MetadataServerFactory.none(), broker.metadataServer());
  }

  @Test
  public void confluentAuthorizer_noHttpOrMetadataServer_noBootstrapServers() throws Exception {
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");
    try {
      // The constructor is expected to throw, so its result is discarded and there is nothing for
      // tearDown to shut down.
      new RbacClusters(config);
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
    }
  }

  @Test
  public void confluentAuthorizer_confluentHttpServer_noBootstrapServers() throws Exception {
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "http://127.0.0.1:0")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");
    try {
      new RbacClusters(config);
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
    }
  }

}
