/*
 * Keeps every entry in one concurrent map keyed by AuthKey subtypes. The key type fixes the value
 * type: RoleBindingKey maps to RoleBindingValue, AclBindingKey to AclBindingValue, and UserKey to
 * UserValue. Callers of put must keep that pairing, because the queries cast values by their key
 * type. Every query scans the whole map and builds a new result. The scan is weakly consistent, so
 * it may or may not see changes made while it runs.
 */
package io.confluent.security.auth.store.cache;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.store.data.AclBindingKey;
import io.confluent.security.auth.store.data.AclBindingValue;
import io.confluent.security.auth.store.data.AuthKey;
import io.confluent.security.auth.store.data.AuthValue;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.auth.store.data.UserKey;
import io.confluent.security.auth.store.data.UserValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * In-memory metadata cache: role bindings, ACL bindings and users with their groups,
 * changed only through put and remove.
 */
public class DefaultAuthCache implements AuthCache {

  private final RbacRoles rbacRoles;
  /**
   * A value of the wrong type for its key makes the next query that reaches it throw
   * ClassCastException.
   */
  private final Map<AuthKey, AuthValue> entries = new ConcurrentHashMap<>();

  public DefaultAuthCache(RbacRoles rbacRoles, Scope rootScope) {
    this.rbacRoles = rbacRoles;
  }

  public AuthValue get(AuthKey key) {
    return entries.get(key);
  }

  /**
   * Returns the value previously held under the key, or null if there was none.
   */
  public AuthValue put(AuthKey key, AuthValue value) {
    return entries.put(key, value);
  }

  public AuthValue remove(AuthKey key) {
    return entries.remove(key);
  }

  @Override
  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  @Override
  public Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal) {
    AuthValue value = entries.get(new UserKey(userPrincipal));
    // An unknown user has no groups, so the result is an empty set rather than null.
    return value == null ? Collections.emptySet() : ((UserValue) value).groups();
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    return roleBindings(key -> key.principal().equals(principal));
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes) {
    // Scopes match by exact set membership; a binding at a parent scope is left out unless that
    // scope is itself in the set.
    return roleBindings(key -> scopes.contains(key.scope()));
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    return roleBindings(key -> key.principal().equals(principal) && scopes.contains(key.scope()));
  }

  private Set<RoleBinding> roleBindings(Predicate<RoleBindingKey> predicate) {
    Set<RoleBinding> bindings = new HashSet<>();
    entries.forEach((key, value) -> {
      if (key instanceof RoleBindingKey && predicate.test((RoleBindingKey) key)) {
        RoleBindingKey bindingKey = (RoleBindingKey) key;
        // Each matching key yields one RoleBinding carrying the resource set held in its value.
        bindings.add(new RoleBinding(bindingKey.principal(), bindingKey.role(), bindingKey.scope(),
            ((RoleBindingValue) value).resources()));
      }
    });
    return bindings;
  }

  @Override
  public Map<ResourcePattern, Set<AccessRule>> aclRules(Scope scope) {
    Map<ResourcePattern, Set<AccessRule>> rules = new HashMap<>();
    entries.forEach((key, value) -> {
      // Only ACL keys at exactly this scope are included.
      if (key instanceof AclBindingKey && ((AclBindingKey) key).scope().equals(scope)) {
        Set<AccessRule> accessRules = ((AclBindingValue) value).aclRules().stream()
            .collect(Collectors.toSet());
        // Patterns left with no rules are skipped, so each pattern in the result has at least one
        // rule.
        if (!accessRules.isEmpty()) {
          rules.put(((AclBindingKey) key).resourcePattern(), accessRules);
        }
      }
    });
    return rules;
  }
}
