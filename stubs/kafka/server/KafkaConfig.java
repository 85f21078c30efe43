// Stands in for Apache Kafka's broker config (kafka.server.KafkaConfig, Scala): the keys the
// stand-in broker reads, with their defaults, and the Scala-style static key accessors.
package kafka.server;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class KafkaConfig extends AbstractConfig {

  static final String BROKER_ID = "broker.id";
  static final String ZK_CONNECT = "zookeeper.connect";
  static final String LISTENERS = "listeners";
  static final String LISTENER_SECURITY_PROTOCOL_MAP = "listener.security.protocol.map";
  static final String INTER_BROKER_LISTENER_NAME = "inter.broker.listener.name";
  static final String AUTHORIZER_CLASS_NAME = "authorizer.class.name";
  static final String BACKGROUND_THREADS = "background.threads";

  /**
   * Only seven keys, far fewer than Kafka's broker config; broker.id defaults to 0 here, not
   * Kafka's -1.
   */
  static final ConfigDef CONFIG = new ConfigDef()
      .define(BROKER_ID, Type.INT, 0, Importance.HIGH, "The broker's id")
      .define(ZK_CONNECT, Type.STRING, Importance.HIGH, "Connect string of the cluster's ZooKeeper")
      .define(LISTENERS, Type.LIST, "PLAINTEXT://localhost:0", Importance.HIGH,
          "Listeners as NAME://host:port; port 0 picks a free one")
      .define(LISTENER_SECURITY_PROTOCOL_MAP, Type.STRING,
          "PLAINTEXT:PLAINTEXT,SSL:SSL,SASL_PLAINTEXT:SASL_PLAINTEXT,SASL_SSL:SASL_SSL",
          Importance.LOW, "Security protocol of each listener name")
      .define(INTER_BROKER_LISTENER_NAME, Type.STRING, null, Importance.MEDIUM,
          "The listener brokers and the broker's own clients use; the first listener when unset")
      .define(AUTHORIZER_CLASS_NAME, Type.STRING, "", Importance.LOW,
          "The broker's authorizer; empty for none")
      .define(BACKGROUND_THREADS, Type.INT, 10, ConfigDef.Range.atLeast(1), Importance.MEDIUM,
          "Threads of background tasks; may change while the broker runs");

  public KafkaConfig(Map<?, ?> props) {
    // Passes doLog false, so the values are not logged at construction, whereas Kafka's
    // one-argument constructor logs them.
    super(CONFIG, props, false);
  }

  public int brokerId() {
    return getInt(BROKER_ID);
  }

  public static String ZkConnectProp() {
    return ZK_CONNECT;
  }
}
