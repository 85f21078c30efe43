// Stands in for a ZooKeeper ensemble holding one Kafka cluster's state: kept in memory and
// found in-process by its connect string. It holds the cluster id, the SCRAM users, the topics
// and the cluster's metadata (role binding) store, the contents of its auth topic.
package kafka.zk;

import io.confluent.security.auth.metadata.AuthStore;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.kafka.common.Uuid;

public class EmbeddedZookeeper {

  private static final Map<String, EmbeddedZookeeper> RUNNING = new ConcurrentHashMap<>();
  private static final AtomicInteger NEXT_PORT = new AtomicInteger(32000);

  private final String connectString = "localhost:" + NEXT_PORT.incrementAndGet();
  private final String clusterId = Uuid.randomUuid().toString();
  private final Map<String, String> scramUsers = new ConcurrentHashMap<>();
  private final Map<String, Integer> topics = new ConcurrentHashMap<>();
  private AuthStore metadataStore;

  public EmbeddedZookeeper() {
    RUNNING.put(connectString, this);
  }

  /** The running ZooKeeper at the connect string, if any. */
  public static Optional<EmbeddedZookeeper> connect(String connectString) {
    return Optional.ofNullable(RUNNING.get(connectString));
  }

  public String connectString() {
    return connectString;
  }

  public String clusterId() {
    return clusterId;
  }

  public void addScramUser(String user, String password) {
    scramUsers.put(user, password);
  }

  public Optional<String> scramPassword(String user) {
    return Optional.ofNullable(scramUsers.get(user));
  }

  /** Adds the topic; false if it exists already. */
  public boolean createTopic(String topic, int partitions) {
    return topics.putIfAbsent(topic, partitions) == null;
  }

  /** The number of partitions of the topic, if it exists. */
  public Optional<Integer> partitions(String topic) {
    return Optional.ofNullable(topics.get(topic));
  }

  /** The cluster's metadata store, made by the given supplier on first use. */
  public synchronized AuthStore metadataStore(Supplier<AuthStore> create) {
    if (metadataStore == null) {
      metadataStore = create.get();
    }
    return metadataStore;
  }

  public synchronized Optional<AuthStore> metadataStore() {
    return Optional.ofNullable(metadataStore);
  }

  public void shutdown() {
    RUNNING.remove(connectString);
    synchronized (this) {
      if (metadataStore != null) {
        try {
          metadataStore.close();
        } catch (Exception e) {
          // closing on shutdown: nothing more to do
        }
        metadataStore = null;
      }
    }
  }
}
