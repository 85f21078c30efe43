package io.confluent.security.auth.provider;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AccessRuleProvider;
import io.confluent.security.authorizer.provider.AccessRules;
import io.confluent.security.authorizer.provider.ConfluentBuiltInProviders;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * Rules from the metadata store: the role bindings of a principal and its groups at the
 * action's scope or any scope above it, and the ACLs at the action's scope.
 *
 * <p>The broker hands over its store with {@link #setAuthStore} before the authorizer starts,
 * and starts and closes it itself. A provider without a store creates one on start
 * ({@link #createAuthStore}), and then starts and closes it.
 */
public class ConfluentProvider implements AccessRuleProvider {

  private volatile AuthStore authStore;
  private volatile boolean ownsStore;
  private volatile Map<String, ?> configs;
  private volatile ZkAclMigration aclMigration;

  @Override
  public String providerName() {
    return ConfluentBuiltInProviders.AccessRuleProviders.CONFLUENT.name();
  }

  public void setAuthStore(AuthStore authStore) {
    // A store handed over by the broker is never started or closed here.
    this.authStore = authStore;
    this.ownsStore = false;
  }

  public AuthStore authStore() {
    return authStore;
  }

  @Override
  public void configure(Map<String, ?> configs) {
    this.configs = configs;
  }

  /**
   * Starts the store if the provider owns it, then, with
   * {@code confluent.authorizer.migrate.acls.from.zk} and a store that has a writer, the
   * migration of the broker's ZooKeeper ACLs into it.
   */
  @Override
  public CompletionStage<Void> start(ConfluentAuthorizerServerInfo serverInfo,
                                     Map<String, ?> interBrokerListenerConfigs) {
    CompletionStage<Void> started = CompletableFuture.completedFuture(null);
    // Only a provider that was given no store creates one, starts it and later closes it.
    if (authStore == null) {
      authStore = createAuthStore(serverInfo, interBrokerListenerConfigs);
      ownsStore = true;
      started = authStore.startReader();
    }
    // Migration needs a writer, so a store that only reads skips it.
    if (!ZkAclMigration.enabled(configs) || authStore.writer() == null) {
      return started;
    }
    // The migration begins only once the store has started. If starting fails, it does not begin.
    return started.thenRun(() -> {
      aclMigration = new ZkAclMigration(configs, authStore.writer(),
          Scope.kafkaClusterScope(serverInfo.clusterResource().clusterId()));
      aclMigration.start();
    });
  }

  /**
   * The store of a provider that was given none.
   */
  protected AuthStore createAuthStore(ConfluentAuthorizerServerInfo serverInfo,
                                      Map<String, ?> configs) {
    // Subclasses that can build a store override this. Here, starting without a store fails.
    throw new IllegalStateException(providerName() + " provider has no metadata store");
  }

  @Override
  public Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal) {
    AuthStore store = authStore;
    // Before a store is set or created, there are no groups and no rules.
    return store == null ? Collections.emptySet() : store.authCache().groups(userPrincipal);
  }

  @Override
  public Collection<AccessRule> accessRules(Set<KafkaPrincipal> principals, Action action) {
    AuthStore store = authStore;
    if (store == null) {
      return Collections.emptyList();
    }
    AuthCache authCache = store.authCache();
    Set<Scope> scopes = new HashSet<>();
    // The action's scope and each parent up to the root are collected, so role bindings on any
    // enclosing scope apply.
    for (Scope scope = action.scope(); scope != null; scope = scope.parent()) {
      scopes.add(scope);
    }
    List<AccessRule> rules = new ArrayList<>();
    for (KafkaPrincipal principal : principals) {
      for (RoleBinding binding : authCache.rbacRoleBindings(principal, scopes)) {
        Role role = authCache.rbacRoles().role(binding.role());
        AccessPolicy policy = role == null ? null : role.accessPolicy(binding.scope());
        // A binding is skipped when its role is unknown or has no policy at the binding's scope.
        // It is also skipped when the policy is bound to resources and none of the binding's
        // resources covers the action's; && binds tighter than ||.
        if (policy == null || policy.bindWithResource() && binding.resources().stream()
            .noneMatch(resource -> AccessRules.covers(resource, action.resourcePattern()))) {
          continue;
        }
        // Role bindings only allow, from any host, for the principal named in the binding, which
        // may be a group.
        policy.allowedOperations(action.resourceType()).forEach(operation -> rules.add(
            new AccessRule(binding.principal(), PermissionType.ALLOW, AccessRule.WILDCARD_HOST,
                operation)));
      }
    }
    // ACLs come from the action's own scope only, not from its parents.
    rules.addAll(AccessRules.aclRules(authCache.aclRules(action.scope()), principals,
        action.resourcePattern()));
    return rules;
  }

  @Override
  public void close() {
    // Migration stops before the store it writes into is closed.
    if (aclMigration != null) {
      aclMigration.close();
    }
    if (ownsStore) {
      Utils.closeQuietly(authStore, "metadata store");
    }
  }
}
