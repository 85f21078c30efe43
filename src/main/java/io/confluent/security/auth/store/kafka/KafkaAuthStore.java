package io.confluent.security.auth.store.kafka;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.ConfluentBuiltInProviders.AccessRuleProviders;
import io.confluent.security.rbac.RbacRoles;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The metadata store of a metadata cluster: role bindings, ACLs and users' groups, kept in one
 * cache that every broker using the store reads, changed through a writer that applies each
 * change to it. The MDS nodes are those that the metadata servers hand to startService.
 */
public class KafkaAuthStore implements AuthStore {

  /**
   * Copy-on-write so activeNodeUrls can stream the list while startService adds to it; URLs are
   * not deduplicated, so handing the same node twice lists it twice.
   */
  private final List<URL> nodeUrls = new CopyOnWriteArrayList<>();
  private DefaultAuthCache authCache;
  private KafkaAuthWriter writer;

  @Override
  public void configure(Map<String, ?> configs) {
    Object providers = configs.get(EmbeddedAuthorizer.ACCESS_RULE_PROVIDERS_CONFIG);
    // Any value whose text holds the MULTI_TENANT name counts, whether a list or a comma-separated
    // string; no value means the non-tenant policy.
    boolean multiTenant = providers != null
        && providers.toString().contains(AccessRuleProviders.MULTI_TENANT.name());
    // Each call builds a new cache and writer, so a writer or cache taken before a later configure
    // no longer sees that store's changes.
    authCache = new DefaultAuthCache(RbacRoles.loadDefaultPolicy(multiTenant), Scope.ROOT_SCOPE);
    writer = new KafkaAuthWriter(authCache);
  }

  @Override
  public CompletionStage<Void> startService(Collection<URL> nodeUrls) {
    this.nodeUrls.addAll(nodeUrls);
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
    // The scheme compares ignoring case, so "HTTPS" also selects https URLs.
    return nodeUrls.stream()
        .filter(url -> url.getProtocol().equalsIgnoreCase(protocol))
        .collect(Collectors.toList());
  }

  @Override
  public void close() {
  }
}
