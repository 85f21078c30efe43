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

  boolean isMasterWriter();

  Integer masterWriterId();

  /**
   * The URL of the writer: the first active node's.
   */
  default URL masterWriterUrl(String protocol) {
    return activeNodeUrls(protocol).stream().findFirst().orElse(null);
  }

  Collection<URL> activeNodeUrls(String protocol);
}
