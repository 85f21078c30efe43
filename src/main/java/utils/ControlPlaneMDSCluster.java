package utils;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;

import java.time.Duration;
import java.util.Map;

/**
 * A metadata cluster alone, whose broker hosts the Metadata Service on the store its config
 * names (e.g. the control plane database).
 */
public class ControlPlaneMDSCluster {

  private static final Duration START_TIMEOUT = Duration.ofMinutes(2);

  public final EmbeddedKafkaCluster metadataCluster;
  public final Map<String, RbacClusters.User> users;
  private final RbacClusters clusters;

  public ControlPlaneMDSCluster(RbacClusters.Config config) throws Exception {
    clusters = new RbacClusters(config, false);
    metadataCluster = clusters.metadataCluster;
    users = clusters.users;
    clusters.startMetadataCluster(START_TIMEOUT);
  }

  public void shutdown() {
    clusters.shutdown();
  }
}
