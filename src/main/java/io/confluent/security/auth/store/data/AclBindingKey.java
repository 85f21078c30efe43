/*
 * Cache key for the ACL rules of one resource pattern at one scope. Equality and hash use both
 * fields, so the same pattern at two scopes gives two separate entries. Both fields must be
 * non-null, because equals dereferences them.
 */
package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Objects;

public class AclBindingKey extends AuthKey {

  private final ResourcePattern resourcePattern;
  private final Scope scope;

  public AclBindingKey(ResourcePattern resourcePattern, Scope scope) {
    this.resourcePattern = resourcePattern;
    this.scope = scope;
  }

  public ResourcePattern resourcePattern() {
    return resourcePattern;
  }

  public Scope scope() {
    return scope;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AclBindingKey)) {
      return false;
    }
    AclBindingKey that = (AclBindingKey) o;
    return resourcePattern.equals(that.resourcePattern) && scope.equals(that.scope);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourcePattern, scope);
  }
}
