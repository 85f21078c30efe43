package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Collection;
import java.util.Map;

/**
 * The role bindings at one scope: by principal, the roles bound and, for each role, the resources
 * it is bound to (none for a role bound to the whole scope).
 */
public class ScopeRoleBindingMapping {

  private final MdsScope scope;
  private final Map<String, Map<String, Collection<ResourcePattern>>> rolebindings;

  @JsonCreator
  public ScopeRoleBindingMapping(
      @JsonProperty("scope") MdsScope scope,
      @JsonProperty("rolebindings")
          Map<String, Map<String, Collection<ResourcePattern>>> rolebindings) {
    this.scope = scope;
    this.rolebindings = rolebindings;
  }

  @JsonProperty
  public MdsScope scope() {
    return scope;
  }

  @JsonProperty
  public Map<String, Map<String, Collection<ResourcePattern>>> rolebindings() {
    return rolebindings;
  }
}
