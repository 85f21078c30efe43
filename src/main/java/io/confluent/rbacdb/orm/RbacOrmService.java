package io.confluent.rbacdb.orm;

import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.io.Closeable;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Storage of role bindings. A principal has at most one binding of a role at a scope; the
 * binding's resources are empty for cluster role bindings.
 */
public interface RbacOrmService extends Closeable {

  /**
   * Stores the binding, replacing the resources of the principal's binding of that role at
   * that scope if there is one.
   */
  void putRoleBinding(RoleBinding binding);

  /**
   * Removes the principal's binding of the role at the scope, with its resources.
   * Returns false if there was none.
   */
  boolean removeRoleBinding(KafkaPrincipal principal, String role, Scope scope);

  /**
   * The principal's bindings at every scope.
   */
  Set<RoleBinding> roleBindings(KafkaPrincipal principal);

  /**
   * The bindings of every principal at exactly the given scopes.
   */
  Set<RoleBinding> roleBindings(Set<Scope> scopes);

  /**
   * The principal's bindings at exactly the given scopes.
   */
  Set<RoleBinding> roleBindings(KafkaPrincipal principal, Set<Scope> scopes);

  @Override
  default void close() {
  }
}
