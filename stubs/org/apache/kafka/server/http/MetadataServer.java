// Stands in for Confluent Server's MetadataServer: the broker's view of the Metadata Service
// (MDS) it may host. The implementation comes from the security plugin on the class path.
package org.apache.kafka.server.http;

import io.confluent.kafka.http.server.KafkaHttpServer;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;

import java.util.Optional;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.Configurable;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

public interface MetadataServer extends Configurable {

  /**
   * Starts serving, deciding with the broker's authorizer and keeping role bindings in the
   * given store; the internal admin client acts as the broker on its own cluster.
   */
  void start(ConfluentAuthorizerServerInfo serverInfo, Authorizer authorizer, AuthStore authStore,
             ConfluentAdmin internalAdmin);

  /** The HTTP server the service is served on, once started. */
  Optional<KafkaHttpServer> httpServer();

  void close();
}
