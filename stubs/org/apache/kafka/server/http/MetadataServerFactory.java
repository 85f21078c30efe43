// Stands in for Confluent Server's MetadataServerFactory: makes the Metadata Service a broker
// hosts, from the implementation found on the class path, or none.
package org.apache.kafka.server.http;

import io.confluent.kafka.http.server.KafkaHttpServer;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;

import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

public final class MetadataServerFactory {

  public static final String METADATA_SERVER_LISTENERS = "confluent.metadata.server.listeners";

  private static final MetadataServer NONE = new MetadataServer() {
    @Override
    public void configure(Map<String, ?> configs) {
    }

    @Override
    public void start(ConfluentAuthorizerServerInfo serverInfo, Authorizer authorizer,
                      AuthStore authStore, ConfluentAdmin internalAdmin) {
    }

    @Override
    public Optional<KafkaHttpServer> httpServer() {
      return Optional.empty();
    }

    @Override
    public void close() {
    }
  };

  private MetadataServerFactory() {
  }

  /** The Metadata Service of a broker that hosts none. */
  public static MetadataServer none() {
    return NONE;
  }

  /**
   * The configured Metadata Service when the broker's config names its listeners, else none.
   */
  public static MetadataServer create(Map<String, ?> brokerConfigs) {
    Object listeners = brokerConfigs.get(METADATA_SERVER_LISTENERS);
    if (listeners == null || listeners.toString().trim().isEmpty()) {
      return NONE;
    }
    MetadataServer server = ServiceLoader.load(MetadataServer.class).findFirst()
        .orElseThrow(() -> new ConfigException(METADATA_SERVER_LISTENERS, listeners,
            "No Metadata Service implementation on the class path"));
    server.configure(brokerConfigs);
    return server;
  }
}
