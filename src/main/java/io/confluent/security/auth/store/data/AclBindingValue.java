package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.acl.AclRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The ACL rules of a resource pattern at a scope, each held once.
 */
public class AclBindingValue extends AuthValue {

  private final Collection<AclRule> aclRules;

  public AclBindingValue(Collection<AclRule> aclRules) {
    this.aclRules = new LinkedHashSet<>(aclRules);
  }

  /**
   * A copy of the rules, free to change.
   */
  public Collection<AclRule> aclRules() {
    return new ArrayList<>(aclRules);
  }
}
