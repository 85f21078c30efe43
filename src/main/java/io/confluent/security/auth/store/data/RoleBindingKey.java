/*
 * Cache key for one principal's role at one scope, while the resources bound by that role live in
 * the RoleBindingValue. A put with an equal key therefore replaces the whole resource set. equals
 * dereferences all three fields, so none of them may be null.
 */
package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.Scope;

import java.util.Objects;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class RoleBindingKey extends AuthKey {

  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;

  public RoleBindingKey(KafkaPrincipal principal, String role, Scope scope) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  public String role() {
    return role;
  }

  public Scope scope() {
    return scope;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBindingKey)) {
      return false;
    }
    RoleBindingKey that = (RoleBindingKey) o;
    return principal.equals(that.principal) && role.equals(that.role) && scope.equals(that.scope);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, role, scope);
  }
}
