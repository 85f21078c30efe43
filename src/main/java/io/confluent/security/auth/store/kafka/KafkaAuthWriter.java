/*
 * Turns role binding and ACL requests into puts and removals on the metadata cache, running each
 * change on the calling thread before returning. The helper applied wraps a change so that a
 * runtime failure becomes an exceptionally completed stage instead of a throw, and success becomes
 * a completed stage carrying the result. Every change that reads a cache value and writes back a
 * new one holds this writer's monitor, so two such changes on the same key cannot lose each
 * other's updates. The list forms of createAcls and deleteAcls apply their items one by one and
 * give each its own stage.
 */
package io.confluent.security.auth.store.kafka;

import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.AclBindingKey;
import io.confluent.security.auth.store.data.AclBindingValue;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;

/**
 * Applies role binding and ACL changes to the metadata store's cache, one at a time; a change
 * is visible to readers when its stage completes.
 */
public class KafkaAuthWriter implements AuthWriter {

  private final DefaultAuthCache authCache;

  public KafkaAuthWriter(DefaultAuthCache authCache) {
    this.authCache = authCache;
  }

  /**
   * Only RuntimeException becomes a failed stage; an Error still reaches the caller. Because
   * change runs before the stage is built, a result filled by the change, such as deleteAcls' set,
   * is complete when returned.
   */
  private static <T> CompletionStage<T> applied(Runnable change, T result) {
    try {
      change.run();
      return CompletableFuture.completedFuture(result);
    } catch (RuntimeException e) {
      CompletableFuture<T> failed = new CompletableFuture<>();
      failed.completeExceptionally(e);
      return failed;
    }
  }

  /**
   * Returns a mutable copy, empty when the key has no binding, so callers can edit it before
   * putting a new value.
   */
  private Set<ResourcePattern> resources(RoleBindingKey key) {
    RoleBindingValue value = (RoleBindingValue) authCache.get(key);
    return value == null ? new HashSet<>() : new HashSet<>(value.resources());
  }

  @Override
  public CompletionStage<Void> addClusterRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope) {
    return applied(() -> {
      // The role check runs before the put, so a binding it rejects throws, fails the stage and
      // leaves the cache unchanged.
      authCache.rbacRoles().checkBinding(role, scope, false);
      authCache.put(new RoleBindingKey(principal, role, scope),
          new RoleBindingValue(Collections.emptySet()));
    }, null);
  }

  @Override
  public CompletionStage<Void> addResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> resources) {
    return applied(() -> {
      // The check stays outside the lock; only the read, merge and put must be atomic against
      // other changes through this writer.
      authCache.rbacRoles().checkBinding(role, scope, true);
      synchronized (this) {
        RoleBindingKey key = new RoleBindingKey(principal, role, scope);
        Set<ResourcePattern> updated = resources(key);
        // Resources merge with those already bound; for example, bound {topic a} plus {topic a,
        // topic b} stores {topic a, topic b}.
        updated.addAll(resources);
        authCache.put(key, new RoleBindingValue(updated));
      }
    }, null);
  }

  @Override
  public synchronized CompletionStage<Void> removeRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope) {
    // Removes the whole binding, whatever resources it holds, and makes no role check.
    return applied(() -> authCache.remove(new RoleBindingKey(principal, role, scope)), null);
  }

  @Override
  public CompletionStage<Void> removeResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope,
      Collection<ResourcePatternFilter> resources) {
    return applied(() -> {
      synchronized (this) {
        RoleBindingKey key = new RoleBindingKey(principal, role, scope);
        Set<ResourcePattern> updated = resources(key);
        // A bound pattern is dropped when any filter matches it; for example, bound {topic a
        // LITERAL, topic b PREFIXED} with filter (TOPIC, b, ANY) leaves {topic a LITERAL}.
        updated.removeIf(pattern -> resources.stream().anyMatch(filter -> filter.matches(pattern)));
        // A binding left with no resources is removed rather than stored empty.
        if (updated.isEmpty()) {
          authCache.remove(key);
        } else {
          authCache.put(key, new RoleBindingValue(updated));
        }
      }
    }, null);
  }

  @Override
  public synchronized CompletionStage<Void> replaceResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> resources) {
    return applied(() -> {
      authCache.rbacRoles().checkBinding(role, scope, true);
      RoleBindingKey key = new RoleBindingKey(principal, role, scope);
      // Unlike addResourceRoleBinding, existing resources are discarded: an empty collection
      // deletes the binding, and any other replaces it whole.
      if (resources.isEmpty()) {
        authCache.remove(key);
      } else {
        authCache.put(key, new RoleBindingValue(resources));
      }
    }, null);
  }

  @Override
  public synchronized CompletionStage<Void> createAcls(Optional<KafkaPrincipal> callingPrincipal,
      Scope scope, AclBinding aclBinding) {
    return applied(() -> {
      AclBindingKey key = new AclBindingKey(ResourcePattern.from(aclBinding.pattern()), scope);
      AclBindingValue value = (AclBindingValue) authCache.get(key);
      // aclRules() returns a copy, so adding to it leaves the cached value untouched until the
      // put.
      Collection<AclRule> rules = value == null ? new ArrayList<>() : value.aclRules();
      rules.add(AclRule.from(aclBinding));
      // AclBindingValue keeps each rule once, so creating the same ACL twice leaves a single rule.
      authCache.put(key, new AclBindingValue(rules));
    }, null);
  }

  @Override
  public Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(
      Optional<KafkaPrincipal> callingPrincipal, Scope scope, List<AclBinding> aclBindings) {
    Map<AclBinding, CompletionStage<AclCreateResult>> results = new LinkedHashMap<>();
    // Bindings are applied in list order and the map keeps that order; a failure fails only that
    // binding's stage while the rest still apply, and equal bindings share one map entry.
    aclBindings.forEach(binding -> results.put(binding,
        createAcls(callingPrincipal, scope, binding).thenApply(v -> AclCreateResult.SUCCESS)));
    return results;
  }

  @Override
  public synchronized CompletionStage<Collection<AclBinding>> deleteAcls(
      Optional<KafkaPrincipal> callingPrincipal, Scope scope, AclBindingFilter filter,
      Predicate<ResourcePattern> resourceFilter) {
    // Filled by the change below before applied builds its stage, so the stage's result already
    // holds every deleted binding.
    Set<AclBinding> deleted = new HashSet<>();
    return applied(() -> authCache.aclRules(scope).forEach((pattern, rules) -> {
      // Patterns the caller's resource predicate rejects keep all their rules.
      if (!resourceFilter.test(pattern)) {
        return;
      }
      List<AclRule> kept = new ArrayList<>();
      for (AccessRule rule : rules) {
        AclBinding binding = new AclBinding(ResourcePattern.to(pattern),
            AclRule.accessControlEntry(rule));
        if (filter.matches(binding)) {
          deleted.add(binding);
        } else {
          kept.add((AclRule) rule);
        }
      }
      AclBindingKey key = new AclBindingKey(pattern, scope);
      // A pattern that loses all its rules has its key removed; otherwise the surviving rules are
      // written back, even when none was deleted.
      if (kept.isEmpty()) {
        authCache.remove(key);
      } else {
        authCache.put(key, new AclBindingValue(kept));
      }
    }), deleted);
  }

  @Override
  public Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(
      Optional<KafkaPrincipal> callingPrincipal, Scope scope, List<AclBindingFilter> filters,
      Predicate<ResourcePattern> resourceFilter) {
    Map<AclBindingFilter, CompletionStage<AclDeleteResult>> results = new LinkedHashMap<>();
    // Filters run one after another against the cache as earlier filters left it, so a binding
    // matched by two filters appears only in the first filter's result.
    filters.forEach(filter -> results.put(filter,
        deleteAcls(callingPrincipal, scope, filter, resourceFilter).thenApply(bindings ->
            new AclDeleteResult(bindings.stream()
                .map(AclDeleteResult.AclBindingDeleteResult::new)
                .collect(Collectors.toList())))));
    return results;
  }
}
