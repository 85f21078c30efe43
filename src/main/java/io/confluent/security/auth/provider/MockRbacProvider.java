package io.confluent.security.auth.provider;

import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.ConfluentBuiltInProviders;
import io.confluent.security.rbac.RbacRoles;

import java.util.Map;

import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * RBAC and ACL rules from an in-memory store of the default roles, rooted at the root scope,
 * whose cache tests fill directly.
 */
public class MockRbacProvider extends ConfluentProvider {

  @Override
  public String providerName() {
    return ConfluentBuiltInProviders.AccessRuleProviders.MOCK_RBAC.name();
  }

  @Override
  protected AuthStore createAuthStore(ConfluentAuthorizerServerInfo serverInfo,
                                      Map<String, ?> configs) {
    return new MockAuthStore(RbacRoles.loadDefaultPolicy(false), Scope.ROOT_SCOPE);
  }
}
