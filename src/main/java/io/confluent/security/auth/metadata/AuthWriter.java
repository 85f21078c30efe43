/*
 * Asynchronous write operations on the metadata store for role bindings and ACLs, each applied at
 * a scope. Every change returns a completion stage that the caller waits on. The list forms of
 * createAcls and deleteAcls return one stage per input binding or filter, so each entry's outcome
 * can be checked on its own. The shorter overloads at the end pass an empty calling principal to
 * the full forms.
 */
package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;

/**
 * Write side of the metadata store. The calling principal, when given, is the one the change
 * is made for.
 */
public interface AuthWriter {

  CompletionStage<Void> addClusterRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope);

  CompletionStage<Void> addResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> resources);

  CompletionStage<Void> removeRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope);

  CompletionStage<Void> removeResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope,
      Collection<ResourcePatternFilter> resources);

  CompletionStage<Void> replaceResourceRoleBinding(Optional<KafkaPrincipal> callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> resources);

  CompletionStage<Void> createAcls(Optional<KafkaPrincipal> callingPrincipal, Scope scope,
      AclBinding aclBinding);

  /**
   * Each binding in the list is a key of the returned map with its own result stage;
   * ZkAclMigration waits on every value and treats an exception inside an AclCreateResult as a
   * failure, just like a failed stage.
   */
  Map<AclBinding, CompletionStage<AclCreateResult>> createAcls(
      Optional<KafkaPrincipal> callingPrincipal, Scope scope, List<AclBinding> aclBindings);

  /**
   * The resource predicate is passed alongside the filter; ZkAclMigration passes one that accepts
   * every pattern.
   */
  CompletionStage<Collection<AclBinding>> deleteAcls(Optional<KafkaPrincipal> callingPrincipal,
      Scope scope, AclBindingFilter filter, Predicate<ResourcePattern> resourceFilter);

  /**
   * Results are keyed by each filter in the list, in the same way as the batch createAcls.
   */
  Map<AclBindingFilter, CompletionStage<AclDeleteResult>> deleteAcls(
      Optional<KafkaPrincipal> callingPrincipal, Scope scope, List<AclBindingFilter> filters,
      Predicate<ResourcePattern> resourceFilter);

  /**
   * Overloads for callers with no calling principal: each delegates with Optional.empty().
   */
  default CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal principal, String role,
      Scope scope) {
    return addClusterRoleBinding(Optional.empty(), principal, role, scope);
  }

  default CompletionStage<Void> removeRoleBinding(KafkaPrincipal principal, String role,
      Scope scope) {
    return removeRoleBinding(Optional.empty(), principal, role, scope);
  }

  default CompletionStage<Void> createAcls(Scope scope, AclBinding aclBinding) {
    return createAcls(Optional.empty(), scope, aclBinding);
  }

  default CompletionStage<Collection<AclBinding>> deleteAcls(Scope scope, AclBindingFilter filter,
      Predicate<ResourcePattern> resourceFilter) {
    return deleteAcls(Optional.empty(), scope, filter, resourceFilter);
  }
}
