/*
 * Holds one role binding as an immutable value that Jackson builds from and writes to JSON under
 * the names principal, role, scope and resources. equals and hashCode compare all four fields, so
 * bindings can be kept in sets or used as map keys.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * A role bound to a principal at a scope, on the given resources for roles bound with resources.
 */
public class RoleBinding {

  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final Set<ResourcePattern> resources;

  @JsonCreator
  public RoleBinding(@JsonProperty("principal") KafkaPrincipal principal,
                     @JsonProperty("role") String role,
                     @JsonProperty("scope") Scope scope,
                     @JsonProperty("resources") Collection<ResourcePattern> resources) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    // A null collection becomes an empty set, and any other collection is copied into a HashSet.
    // Duplicate patterns therefore collapse, and later changes to the caller's collection do not
    // reach this binding.
    this.resources = resources == null ? Collections.emptySet()
        : Collections.unmodifiableSet(new HashSet<>(resources));
  }

  @JsonProperty
  public KafkaPrincipal principal() {
    return principal;
  }

  @JsonProperty
  public String role() {
    return role;
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public Set<ResourcePattern> resources() {
    return resources;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBinding)) {
      return false;
    }
    RoleBinding that = (RoleBinding) o;
    // After the constructor resources is never null, so it is compared directly. Because it is a
    // set, two bindings that list the same patterns in a different order are equal.
    return Objects.equals(principal, that.principal) && Objects.equals(role, that.role)
        && Objects.equals(scope, that.scope) && resources.equals(that.resources);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, role, scope, resources);
  }

  @Override
  public String toString() {
    return "RoleBinding(principal=" + principal + ", role=" + role + ", scope=" + scope
        + ", resources=" + resources + ")";
  }
}
