/*
 * Applies role-binding changes to the store behind RbacOrmService on the calling thread and
 * reports the outcome as a stage that is already complete. Each write goes through run, which
 * turns any RuntimeException into a failed stage instead of throwing. That covers a rejection from
 * RbacRoles.checkBinding and a database error. The resource-binding changes first read the current
 * binding with existingResources and then write a merged or reduced set. They are synchronized, so
 * two of them on this writer cannot interleave their read and write. The ACL methods never touch
 * the database and return failed stages.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;

/**
 * Writes role bindings straight to the database, under the cloud roles; the returned stages are
 * complete when the write is done. ACLs are not kept in the database: the ACL writes fail.
 */
public class DbAuthWriter implements AuthWriter {

  private final RbacOrmService rbacOrmService;
  /**
   * Loaded with the same argument as in DbAuthCache, so writes are checked against the same role
   * policy that reads use.
   */
  private final RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(true);

  public DbAuthWriter(Scope rootScope, DbAuthStoreConfig config, RbacOrmService rbacOrmService,
      Metrics metrics) {
    this.rbacOrmService = rbacOrmService;
  }

  @Override
  public CompletionStage<Void> addClusterRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope) {
    return run(() -> {
      // The check runs before the write, so nothing is stored when it throws.
      rbacRoles.checkBinding(role, scope, false);
      // With the JDBC service this is an upsert on principal, role and scope that also clears any
      // resources the binding had. Repeating the call therefore leaves one binding.
      rbacOrmService.putRoleBinding(new RoleBinding(principal, role, scope,
          Collections.emptySet()));
    });
  }

  @Override
  public synchronized CompletionStage<Void> addResourceRoleBinding(
      Optional<KafkaPrincipal> callingPrincipal, KafkaPrincipal principal, String role,
      Scope scope, Collection<ResourcePattern> resources) {
    return run(() -> {
      rbacRoles.checkBinding(role, scope, true);
      // Merges the requested resources into those already bound. For example, an existing {topic
      // A} plus a requested {topic B} writes {A, B}. With no existing binding, only the requested
      // ones are written.
      Set<ResourcePattern> updated = new HashSet<>(resources);
      existingResources(principal, role, scope).ifPresent(updated::addAll);
      rbacOrmService.putRoleBinding(new RoleBinding(principal, role, scope, updated));
    });
  }

  @Override
  public CompletionStage<Void> removeRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope) {
    // Removing a binding that does not exist still completes normally, because the boolean from
    // the ORM is dropped.
    return run(() -> rbacOrmService.removeRoleBinding(principal, role, scope));
  }

  /**
   * Removes the resources that match any of the filters; a binding left with no resources
   * is removed.
   */
  @Override
  public synchronized CompletionStage<Void> removeResourceRoleBinding(
      Optional<KafkaPrincipal> callingPrincipal, KafkaPrincipal principal, String role,
      Scope scope, Collection<ResourcePatternFilter> resources) {
    // When no binding with this principal, role and scope exists, the stage completes and nothing
    // is written.
    return run(() -> existingResources(principal, role, scope).ifPresent(existing -> {
      // A pattern is kept only if no filter matches it. For example, existing {A, B} with one
      // filter matching A leaves {B}.
      Set<ResourcePattern> remaining = existing.stream()
          .filter(pattern -> resources.stream().noneMatch(filter -> filter.matches(pattern)))
          .collect(Collectors.toSet());
      // The binding is removed rather than written with an empty set, so a resource binding does
      // not stay behind with no resources.
      if (remaining.isEmpty()) {
        rbacOrmService.removeRoleBinding(principal, role, scope);
      } else {
        rbacOrmService.putRoleBinding(new RoleBinding(principal, role, scope, remaining));
      }
    }));
  }

  @Override
  public synchronized CompletionStage<Void> replaceResourceRoleBinding(
      Optional<KafkaPrincipal> callingPrincipal, KafkaPrincipal principal, String role,
      Scope scope, Collection<ResourcePattern> resources) {
    return run(() -> {
      // The role check runs even when the call ends up removing the binding.
      rbacRoles.checkBinding(role, scope, true);
      // An empty collection removes the binding instead of storing one with no resources.
      if (resources.isEmpty()) {
        rbacOrmService.removeRoleBinding(principal, role, scope);
      } else {
        rbacOrmService.putRoleBinding(new RoleBinding(principal, role, scope, resources));
      }
    });
  }

  @Override
  public CompletionStage<Void> createAcls(Optional<KafkaPrincipal> callingPrincipal, Scope scope,
      AclBinding aclBinding) {
    return CompletableFuture.failedFuture(aclsNotSupported());
  }

  @Override
  public Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(
      Optional<KafkaPrincipal> callingPrincipal, Scope scope, List<AclBinding> aclBindings) {
    // The merge function keeps the first stage when the list holds equal bindings twice, so toMap
    // does not throw on the duplicate key.
    return aclBindings.stream().collect(Collectors.toMap(Function.identity(),
        binding -> CompletableFuture.failedFuture(aclsNotSupported()), (a, b) -> a));
  }

  @Override
  public CompletionStage<Collection<AclBinding>> deleteAcls(
      Optional<KafkaPrincipal> callingPrincipal, Scope scope, AclBindingFilter filter,
      Predicate<ResourcePattern> resourceFilter) {
    return CompletableFuture.failedFuture(aclsNotSupported());
  }

  @Override
  public Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(
      Optional<KafkaPrincipal> callingPrincipal, Scope scope, List<AclBindingFilter> filters,
      Predicate<ResourcePattern> resourceFilter) {
    // Same merge rule as in the list form of createAcls, here for filters listed twice.
    return filters.stream().collect(Collectors.toMap(Function.identity(),
        filter -> CompletableFuture.failedFuture(aclsNotSupported()), (a, b) -> a));
  }

  /**
   * Looks up the principal's bindings at exactly this scope and picks the first one with the given
   * role. The result is empty when there is none. With the JDBC service the key is principal, role
   * and scope, so at most one binding matches.
   */
  private Optional<Set<ResourcePattern>> existingResources(KafkaPrincipal principal,
      String role, Scope scope) {
    return rbacOrmService.roleBindings(principal, Collections.singleton(scope)).stream()
        .filter(binding -> binding.role().equals(role)).findFirst().map(RoleBinding::resources);
  }

  /**
   * Runs the write at once, so a caller that waits on the stage sees the write either done or
   * failed. SQL errors reach here as KafkaException from the JDBC service, and that is a
   * RuntimeException.
   */
  private static CompletionStage<Void> run(Runnable write) {
    try {
      write.run();
      return CompletableFuture.completedFuture(null);
    } catch (RuntimeException e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  private static UnsupportedOperationException aclsNotSupported() {
    return new UnsupportedOperationException("ACLs are not kept in the role-binding database");
  }
}
