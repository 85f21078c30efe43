// Stands in for a ZooKeeper ensemble holding one Kafka cluster's state: kept in memory and
// found in-process by its connect string. It holds the cluster id, the SCRAM users, the topics
// and the cluster's metadata (role binding) store, the contents of its auth topic, and the
// dynamic broker configs, whose changes it tells the brokers watching them.
package kafka.zk;

import io.confluent.security.auth.metadata.AuthStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.apache.kafka.common.Uuid;

public class EmbeddedZookeeper {

  private static final Map<String, EmbeddedZookeeper> RUNNING = new ConcurrentHashMap<>();
  private static final AtomicInteger NEXT_PORT = new AtomicInteger(32000);

  private final String connectString = "localhost:" + NEXT_PORT.incrementAndGet();
  private final String clusterId = Uuid.randomUuid().toString();
  private final Map<String, String> scramUsers = new ConcurrentHashMap<>();
  private final Map<String, Integer> topics = new ConcurrentHashMap<>();
  private final Map<String, Map<String, String>> brokerConfigs = new HashMap<>();
  private final List<Runnable> brokerConfigWatchers = new CopyOnWriteArrayList<>();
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

  /** The dynamic configs of a broker id, or of "" for the cluster-wide default. */
  public synchronized Map<String, String> brokerConfig(String entity) {
    return Collections.unmodifiableMap(
        new HashMap<>(brokerConfigs.getOrDefault(entity, Collections.emptyMap())));
  }

  /**
   * Replaces the dynamic configs of the entity with the update of the current ones, then tells
   * the watchers; one change at a time, so that concurrent changes lose nothing. The update may
   * throw to refuse the change.
   */
  public synchronized void updateBrokerConfig(String entity,
                                              UnaryOperator<Map<String, String>> update) {
    Map<String, String> updated = update.apply(brokerConfig(entity));
    brokerConfigs.put(entity, new HashMap<>(updated));
    brokerConfigWatchers.forEach(Runnable::run);
  }

  public void watchBrokerConfigs(Runnable watcher) {
    brokerConfigWatchers.add(watcher);
  }

  public void unwatchBrokerConfigs(Runnable watcher) {
    brokerConfigWatchers.remove(watcher);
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
