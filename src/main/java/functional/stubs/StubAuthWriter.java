/*
 * Applies ACL creates and deletes directly to a DefaultAuthCache, so tests can change ACLs without
 * a backing store; every result is an already-completed future. The single-binding createAcls and
 * the filter-based deleteAcls do the cache edits. The list overloads pass each element through
 * createAcls(scope, binding) or deleteAcls(scope, filter, predicate) and wrap the outcome in
 * Kafka's AclCreateResult or AclDeleteResult. Every shown cache edit runs while holding this
 * object's monitor, so concurrent calls apply one at a time.
 */
package functional.stubs;

import com.google.common.collect.Maps;

import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.AclBindingKey;
import io.confluent.security.auth.store.data.AclBindingValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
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
 * AuthWriter stub that applies ACL changes directly to the backing DefaultAuthCache.
 * Role binding operations are not supported and return null.
 *
 * access data structures via methods so they can be updated consistently
 */
public class StubAuthWriter implements AuthWriter {

  /**
   * Same cluster id as the root scope of the stub auth cache.
   */
  public static final Scope STUB_ROOT_SCOPE = Scope.kafkaClusterScope("StubMetadataClusterId");

  private DefaultAuthCache authCache;

  public StubAuthWriter(DefaultAuthCache authCache) {
    this.authCache = authCache;
  }
  

  @Override
  public CompletionStage<Void> addClusterRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal kafkaPrincipal, String roleName, Scope scope) {

    return null;
  }

  @Override
  public CompletionStage<Void> addResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal kafkaPrincipal, String roleName, Scope scope,
      Collection<ResourcePattern> resourcePatterns) {

    return null;
  }

  @Override
  public CompletionStage<Void> removeRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal kafkaPrincipal, String roleName, Scope scope) {

    return null;
  }

  @Override
  public CompletionStage<Void> removeResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal kafkaPrincipal, String roleName, Scope scope,
      Collection<ResourcePatternFilter> resourcePatternFilters) {

    return null;
  }

  @Override
  public CompletionStage<Void> replaceResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal kafkaPrincipal, String roleName, Scope scope,
      Collection<ResourcePattern> resourcePatterns) {

    return null;
  }

  @Override
  public CompletionStage<Void> createAcls(Optional<KafkaPrincipal> callingPrincipal,
      Scope scope, AclBinding aclBinding) {

    // Rules are keyed by resource pattern plus scope. A new key starts a one-rule list; for an
    // existing key the rule is appended to its current rules and the value replaced. For example,
    // two ALLOW rules on topicA leave one key holding both.
    synchronized (this) {
      ResourcePattern resourcePattern = ResourcePattern.from(aclBinding.pattern());
      AclRule accessRule = AclRule.from(aclBinding);
      AclBindingKey key = new AclBindingKey(resourcePattern, scope);
      AclBindingValue oldValue = (AclBindingValue) authCache.get(key);
      if (oldValue == null) {
        AclBindingValue value = new AclBindingValue(Collections.singletonList(accessRule));
        authCache.put(key, value);
      } else {
        Collection<AclRule> updatedRules = oldValue.aclRules();
        updatedRules.add(accessRule);
        AclBindingValue value = new AclBindingValue(updatedRules);
        authCache.put(key, value);
      }
    }
    return CompletableFuture.completedFuture(null);
  }

  @Override
  synchronized public Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(
      Optional<KafkaPrincipal> callingPrincipal,
      Scope scope,
      List<AclBinding> aclBindings) {

    // Guava Maps.toMap keys the result by the distinct bindings, so a binding listed twice is
    // created once. Each applied binding reports SUCCESS, and the whole batch runs under the same
    // monitor as the single-binding calls it triggers.
    return Maps.toMap(aclBindings, binding -> {
      if (binding == null) {
        CompletableFuture<AclCreateResult> failure = new CompletableFuture<>();
        failure.completeExceptionally(new NullPointerException());
        return failure;
      } else {
        createAcls(scope, binding);
        return CompletableFuture.completedFuture(AclCreateResult.SUCCESS);
      }
    });
  }

  @Override
  public CompletionStage<Collection<AclBinding>> deleteAcls(
      Optional<KafkaPrincipal> callingPrincipal,
      Scope scope,
      AclBindingFilter aclBindingFilter,
      Predicate<ResourcePattern> predicate) {

    // Works in two passes. The first collects every stored binding in this scope whose resource
    // pattern passes the predicate and whose rule matches the filter. The second removes each one
    // from the cache, so the rules map is not changed while it is being iterated.
    synchronized (this) {
      Set<AclBinding> aclBindings = new HashSet<>();
      Map<ResourcePattern, Set<AccessRule>> rules = authCache.aclRules(scope);
      // A scope with no rules gives an empty result.
      if (rules != null) {
        for (Map.Entry<ResourcePattern, Set<AccessRule>> e : rules.entrySet()) {
          ResourcePattern resourcePattern = e.getKey();
          if (!predicate.test(resourcePattern)) {
            continue;
          }
          Set<AccessRule> accessRules = e.getValue();
          for (AccessRule accessRule : accessRules) {
            // Each cached rule is turned back into a Kafka AclBinding, so the filter's own
            // matching logic decides which rules are removed.
            AclBinding binding = new AclBinding(ResourcePattern.to(resourcePattern),
                AclRule.accessControlEntry(accessRule));
            if (aclBindingFilter.matches(binding)) {
              aclBindings.add(binding);
            }
          }
        }
      }
      aclBindings.forEach(aclBinding -> {
        ResourcePattern resourcePattern = ResourcePattern.from(aclBinding.pattern());
        AclBindingKey key = new AclBindingKey(resourcePattern, scope);
        AclBindingValue oldValue = (AclBindingValue) authCache.get(key);
        if (oldValue != null) {
          Collection<AclRule> updatedRules = oldValue.aclRules();
          // The rule to drop is found by rebuilding an AclRule from the binding. The key stays in
          // the cache with the remaining rules, which may be none.
          updatedRules.remove(AclRule.from(aclBinding));
          AclBindingValue value = new AclBindingValue(updatedRules);
          authCache.put(key, value);
        }
      });

      // The result is the set of bindings that matched. For example, a filter on topicA with any
      // principal returns every rule on topicA in this scope.
      return CompletableFuture.completedFuture(aclBindings);
    }
  }

  @Override
  public synchronized Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(
      Optional<KafkaPrincipal> callingPrincipal,
      Scope scope,
      List<AclBindingFilter> aclBindingFilters,
      Predicate<ResourcePattern> predicate) {
    // Each distinct filter maps to an AclDeleteResult that lists the bindings it removed, each
    // wrapped with no error. A filter that matches nothing gets an empty list.
    return Maps.toMap(aclBindingFilters, filter -> {
      if (filter == null) {
        CompletableFuture<AclDeleteResult> failure = new CompletableFuture<>();
        failure.completeExceptionally(new NullPointerException());
        return failure;
      } else {
        return deleteAcls(scope, filter, predicate)
            .thenApply(bindings -> new AclDeleteResult(
              bindings.stream()
                .map(AclDeleteResult.AclBindingDeleteResult::new)
                .collect(Collectors.toList()))
            );
      }
    });
  }
}
