package io.confluent.security.authorizer.provider;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The provider of a multi-tenant broker's own ACLs. The brokers here hand it none, so it adds
 * no rules of its own to those of the other providers.
 */
public class MultiTenantProvider implements AccessRuleProvider {

  @Override
  public String providerName() {
    return ConfluentBuiltInProviders.AccessRuleProviders.MULTI_TENANT.name();
  }

  @Override
  public Collection<AccessRule> accessRules(Set<KafkaPrincipal> principals, Action action) {
    return Collections.emptyList();
  }
}
