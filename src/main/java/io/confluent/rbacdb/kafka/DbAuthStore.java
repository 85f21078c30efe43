package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.authorizer.Scope;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.apache.kafka.common.metrics.Metrics;

/**
 * Metadata store whose role bindings live in PostgreSQL. Every node reads and writes the
 * database itself, so each node is a writer and nothing needs to be loaded at start.
 */
public class DbAuthStore implements AuthStore {

  private final RbacOrmService rbacOrmService;
  private final DbAuthCache authCache;
  private final DbAuthWriter writer;
  private volatile Collection<URL> nodeUrls = Collections.emptyList();

  public DbAuthStore(Scope rootScope, DbAuthStoreConfig config,
      RbacOrmService rbacOrmService, Metrics metrics) {
    this.rbacOrmService = rbacOrmService;
    this.authCache = new DbAuthCache(rootScope, config, rbacOrmService, metrics);
    this.writer = new DbAuthWriter(rootScope, config, rbacOrmService, metrics);
  }

  /**
   * Nothing to do: the settings come with the constructor.
   */
  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  public CompletionStage<Void> startService(Collection<URL> nodeUrls) {
    this.nodeUrls = nodeUrls;
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public AuthCache authCache() {
    return authCache;
  }

  @Override
  public AuthWriter writer() {
    return writer;
  }

  @Override
  public Collection<URL> activeNodeUrls(String protocol) {
    return nodeUrls.stream().filter(url -> url.getProtocol().equals(protocol))
        .collect(Collectors.toList());
  }

  @Override
  public void close() {
    rbacOrmService.close();
  }
}
