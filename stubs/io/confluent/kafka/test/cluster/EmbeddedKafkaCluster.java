// Stands in for Confluent's test harness EmbeddedKafkaCluster: a ZooKeeper and brokers, here
// the in-memory stand-ins of both, started in this JVM.
package io.confluent.kafka.test.cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import kafka.zk.EmbeddedZookeeper;

public class EmbeddedKafkaCluster {

  private final List<KafkaServer> brokers = Collections.synchronizedList(new ArrayList<>());
  private EmbeddedZookeeper zookeeper;

  public void startZooKeeper() {
    zookeeper = new EmbeddedZookeeper();
  }

  public String zkConnect() {
    return zookeeper.connectString();
  }

  /** Adds a SCRAM user, which may log in to the cluster's SASL listeners. */
  public void createScramUser(String user, String password) {
    zookeeper.addScramUser(user, password);
  }

  /**
   * Starts the brokers with the given config overrides; with a broker.id override the brokers
   * get that id and the ones after it.
   */
  public void startBrokers(int numBrokers, Properties overrides) {
    int firstId = Integer.parseInt(overrides.getProperty("broker.id", "0"));
    for (int i = 0; i < numBrokers; i++) {
      Properties props = new Properties();
      props.putAll(overrides);
      props.put(KafkaConfig.ZkConnectProp(), zkConnect());
      props.put("broker.id", String.valueOf(firstId + i));
      KafkaServer broker = new KafkaServer(new KafkaConfig(props));
      broker.startup();
      brokers.add(broker);
    }
  }

  public List<KafkaServer> brokers() {
    return new ArrayList<>(brokers);
  }

  /** The addresses of the brokers' listeners of the given name. */
  public String bootstrapServers(String listenerName) {
    return brokers().stream()
        .map(broker -> broker.endpoint(listenerName))
        .flatMap(Optional::stream)
        .map(endpoint -> endpoint.host() + ":" + endpoint.port())
        .collect(Collectors.joining(","));
  }

  public void shutdown() {
    brokers().forEach(KafkaServer::shutdown);
    brokers.clear();
    if (zookeeper != null) {
      zookeeper.shutdown();
    }
  }
}
