package io.confluent.security.auth.metadata;

import java.io.Closeable;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.Configurable;

/**
 * The metadata store: a cache that readers use and a writer on the master node.
 */
public interface AuthStore extends Configurable, Closeable {

  /**
   * Loads the cache; a store whose cache reads through to its storage has nothing to load.
   */
  default CompletionStage<Void> startReader() {
    return CompletableFuture.completedFuture(null);
  }

  CompletionStage<Void> startService(Collection<URL> nodeUrls);

  AuthCache authCache();

  AuthWriter writer();

  /**
   * Whether this node writes to the store: stores with a writer write on every node.
   */
  default boolean isMasterWriter() {
    return writer() != null;
  }

  /**
   * The id of the writing node, when the store knows it.
   */
  default Integer masterWriterId() {
    return null;
  }

  /**
   * The URL of the writer: the first active node's.
   */
  default URL masterWriterUrl(String protocol) {
    return activeNodeUrls(protocol).stream().findFirst().orElse(null);
  }

  Collection<URL> activeNodeUrls(String protocol);
}
