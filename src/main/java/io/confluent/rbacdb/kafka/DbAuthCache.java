package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Reads role bindings straight from the database, so every write is seen at once. The cloud
 * roles apply. The database holds neither groups nor ACLs.
 */
public class DbAuthCache implements AuthCache {

  private final RbacOrmService rbacOrmService;
  private final RbacRoles rbacRoles;

  public DbAuthCache(Scope rootScope, DbAuthStoreConfig config, RbacOrmService rbacOrmService,
      Metrics metrics) {
    this.rbacOrmService = rbacOrmService;
    this.rbacRoles = RbacRoles.loadDefaultPolicy(true);
  }

  @Override
  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  @Override
  public Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal) {
    return Collections.emptySet();
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    return rbacOrmService.roleBindings(principal);
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes) {
    return rbacOrmService.roleBindings(scopes);
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    return rbacOrmService.roleBindings(principal, scopes);
  }

  /**
   * The database keeps each organization's role bindings apart: lookups below a scope stay
   * within one organization, so the root scope cannot be looked below.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindingsBelow(KafkaPrincipal principal, Scope scope) {
    if (scope.path().isEmpty()) {
      throw new IllegalStateException("Role binding lookups need an organization: " + scope);
    }
    return AuthCache.super.rbacRoleBindingsBelow(principal, scope);
  }

  @Override
  public Map<ResourcePattern, Set<AccessRule>> aclRules(Scope scope) {
    return Collections.emptyMap();
  }
}
