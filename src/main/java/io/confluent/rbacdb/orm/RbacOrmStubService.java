/*
 * Keeps role bindings in a concurrent map keyed by principal, role and scope, so a second put for
 * the same triple replaces the earlier binding and its resources, as the interface asks. Each
 * query scans every stored binding through select and collects the matches into a new set. Nothing
 * is indexed, so every lookup takes time linear in the number of bindings.
 */
package io.confluent.rbacdb.orm;

import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Role bindings kept in memory, for use without a database.
 */
public class RbacOrmStubService implements RbacOrmService {

  /**
   * The key holds principal, role and scope. The concurrent map lets puts, removes and scans come
   * from several threads without outside locking.
   */
  private final Map<RoleBindingKey, RoleBinding> bindings = new ConcurrentHashMap<>();

  @Override
  public void putRoleBinding(RoleBinding binding) {
    bindings.put(new RoleBindingKey(binding.principal(), binding.role(), binding.scope()), binding);
  }

  @Override
  public boolean removeRoleBinding(KafkaPrincipal principal, String role, Scope scope) {
    // Map.remove returns the previous value, so a null result means no binding existed for that
    // triple.
    return bindings.remove(new RoleBindingKey(principal, role, scope)) != null;
  }

  @Override
  public Set<RoleBinding> roleBindings(KafkaPrincipal principal) {
    // KafkaPrincipal equality compares both type and name, so User:x and Group:x select different
    // bindings.
    return select(binding -> binding.principal().equals(principal));
  }

  @Override
  public Set<RoleBinding> roleBindings(Set<Scope> scopes) {
    return select(binding -> scopes.contains(binding.scope()));
  }

  @Override
  public Set<RoleBinding> roleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    return select(binding -> binding.principal().equals(principal)
        && scopes.contains(binding.scope()));
  }

  private Set<RoleBinding> select(Predicate<RoleBinding> predicate) {
    return bindings.values().stream().filter(predicate).collect(Collectors.toSet());
  }
}
