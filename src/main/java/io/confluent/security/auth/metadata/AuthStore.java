package io.confluent.security.auth.metadata;

import java.io.Closeable;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.Configurable;

/**
 * The metadata store: a cache that readers use and a writer on the master node.
 */
public interface AuthStore extends Configurable, Closeable {

  CompletionStage<Void> startReader();

  CompletionStage<Void> startService(Collection<URL> nodeUrls);

  AuthCache authCache();

  AuthWriter writer();

  boolean isMasterWriter();

  Integer masterWriterId();

  URL masterWriterUrl(String protocol);

  Collection<URL> activeNodeUrls(String protocol);
}
