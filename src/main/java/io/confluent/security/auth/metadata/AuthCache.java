package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Read side of the metadata store: role bindings, ACLs and the groups of users.
 */
public interface AuthCache {

  RbacRoles rbacRoles();

  /**
   * The groups (as Group principals) the user belongs to.
   */
  Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal);

  /**
   * All role bindings of the principal, at every scope.
   */
  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal);

  /**
   * The role bindings of every principal at exactly the given scopes.
   */
  Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes);

  /**
   * The role bindings of the principal at exactly the given scopes.
   */
  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes);

  /**
   * The role bindings of the principal at the scope and at the scopes below it.
   */
  default Set<RoleBinding> rbacRoleBindingsBelow(KafkaPrincipal principal, Scope scope) {
    return rbacRoleBindings(principal).stream()
        .filter(binding -> scope.containsScope(binding.scope()))
        .collect(Collectors.toSet());
  }

  /**
   * ACL rules by resource pattern at exactly the given scope.
   */
  Map<ResourcePattern, Set<AccessRule>> aclRules(Scope scope);
}
