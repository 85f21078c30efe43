package io.confluent.security.authorizer.provider;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * The ACLs that a (multi-tenant) broker keeps for its own cluster. The broker hands over its
 * ACLs with {@link #aclSource}; they apply to actions at the broker's cluster scope.
 */
public class MultiTenantProvider implements AccessRuleProvider {

  private volatile Scope clusterScope;
  private volatile Supplier<Map<ResourcePattern, Set<AccessRule>>> aclSource =
      Collections::emptyMap;

  @Override
  public String providerName() {
    return ConfluentBuiltInProviders.AccessRuleProviders.MULTI_TENANT.name();
  }

  @Override
  public CompletionStage<Void> start(ConfluentAuthorizerServerInfo serverInfo,
                                     Map<String, ?> interBrokerListenerConfigs) {
    clusterScope = Scope.kafkaClusterScope(serverInfo.clusterResource().clusterId());
    return CompletableFuture.completedFuture(null);
  }

  /**
   * The broker's ACLs by resource pattern, read at each authorization.
   */
  public void aclSource(Supplier<Map<ResourcePattern, Set<AccessRule>>> aclSource) {
    this.aclSource = aclSource;
  }

  @Override
  public Collection<AccessRule> accessRules(Set<KafkaPrincipal> principals, Action action) {
    if (!action.scope().equals(clusterScope)) {
      return Collections.emptyList();
    }
    return AccessRules.aclRules(aclSource.get(), principals, action.resourcePattern());
  }
}
