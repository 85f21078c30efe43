package io.confluent.security.test.utils;

import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.AclBindingKey;
import io.confluent.security.auth.store.data.AclBindingValue;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;

import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Puts role bindings and ACLs straight into an in-memory metadata cache.
 */
public final class RbacTestUtils {

  private RbacTestUtils() {
  }

  /**
   * Binds the role to the principal at the scope, on these resources only (none for a role
   * bound at cluster level).
   */
  public static void updateRoleBinding(DefaultAuthCache authCache, KafkaPrincipal principal,
                                       String role, Scope scope, Set<ResourcePattern> resources) {
    authCache.put(new RoleBindingKey(principal, role, scope), new RoleBindingValue(resources));
  }

  /**
   * Sets the ACL rules of the resource pattern at the scope.
   */
  public static void updateAclBinding(DefaultAuthCache authCache, ResourcePattern resourcePattern,
                                      Scope scope, Set<AclRule> aclRules) {
    authCache.put(new AclBindingKey(resourcePattern, scope), new AclBindingValue(aclRules));
  }
}
