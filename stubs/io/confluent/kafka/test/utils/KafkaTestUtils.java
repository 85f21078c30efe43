// Stands in for Confluent's test harness KafkaTestUtils: Kafka clients of the stand-in brokers
// (found in-process by their addresses, logged in as the client's principal) and helpers.
package io.confluent.kafka.test.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kafka.server.KafkaServer;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.InProcessAdminClient;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

public class KafkaTestUtils {

  private static final List<String> CLIENT_THREAD_PREFIXES = List.of(
      "kafka-admin-client-thread", "kafka-producer-network-thread",
      "kafka-coordinator-heartbeat-thread");

  public static class ClientBuilder {
    private final String bootstrapServers;
    private final String saslMechanism;
    private final String jaasConfig;

    /**
     * The security protocol is dropped because the stub finds the broker in this JVM by its
     * address, whereas Kafka clients use security.protocol to choose plaintext or TLS and whether
     * to use SASL.
     */
    public ClientBuilder(String bootstrapServers, SecurityProtocol securityProtocol,
                         String saslMechanism, String jaasConfig) {
      this.bootstrapServers = bootstrapServers;
      this.saslMechanism = saslMechanism;
      this.jaasConfig = jaasConfig;
    }

    /** An admin client of the broker at the bootstrap servers, logged in as the builder says. */
    public AdminClient buildAdminClient() {
      KafkaServer.Listener listener = KafkaServer.listenerAt(bootstrapServers).orElseThrow(() ->
          new KafkaException("No broker is listening at " + bootstrapServers));
      try {
        return new InProcessAdminClient(listener.broker(),
            listener.broker().authenticate(listener.endpoint(), saslMechanism, jaasConfig));
      } catch (KafkaException e) {
        return new InProcessAdminClient(listener.broker(), e);
      }
    }
  }

  public static AdminClient createAdminClient(String bootstrapServers,
                                              SecurityProtocol securityProtocol,
                                              String saslMechanism, String jaasConfig) {
    return new ClientBuilder(bootstrapServers, securityProtocol, saslMechanism, jaasConfig)
        .buildAdminClient();
  }

  /** The description of a broker of the given cluster with one listener of the protocol. */
  public static ConfluentAuthorizerServerInfo serverInfo(String clusterId,
                                                         SecurityProtocol securityProtocol) {
    Endpoint endpoint = new Endpoint(securityProtocol.name, securityProtocol, "localhost", 9092);
    Metrics metrics = new Metrics();
    return new ConfluentAuthorizerServerInfo() {
      @Override
      public ClusterResource clusterResource() {
        return new ClusterResource(clusterId);
      }

      @Override
      public int brokerId() {
        return 0;
      }

      @Override
      public Collection<Endpoint> endpoints() {
        return Collections.singletonList(endpoint);
      }

      @Override
      public Endpoint interBrokerEndpoint() {
        return endpoint;
      }

      @Override
      public Metrics metrics() {
        return metrics;
      }
    };
  }

  /** Fails if threads of Kafka clients are still running. */
  public static void verifyThreadCleanup() {
    List<String> leftOver = Thread.getAllStackTraces().keySet().stream()
        .filter(Thread::isAlive)
        .map(Thread::getName)
        .filter(name -> CLIENT_THREAD_PREFIXES.stream().anyMatch(name::startsWith))
        .collect(Collectors.toList());
    if (!leftOver.isEmpty()) {
      throw new AssertionError("Threads left running: " + leftOver);
    }
  }
}
