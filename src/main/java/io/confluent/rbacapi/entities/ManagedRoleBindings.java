/*
 * Collects the role bindings visible at one scope, grouped by principal in two maps: roles bound
 * to the whole scope and roles bound to resource patterns, each with whether the caller may change
 * it. A builder creates it with just a scope and calls add for each binding. Each add appends to
 * that principal's list and creates the list on first use. Both maps keep insertion order, so
 * principals appear in JSON in the order they were first added. The nested binding types are
 * written as flat fields.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The role bindings at a scope that the caller may see, by principal: roles bound to the whole
 * scope and roles bound to resources, each with whether the caller may change it.
 */
@JsonPropertyOrder({"scope", "cluster_role_bindings", "resource_role_bindings"})
public class ManagedRoleBindings {

  private final Scope scope;
  // These maps are mutable and the getters return them as they are, so a getter's caller sees
  // later adds and can change the contents.
  private final Map<KafkaPrincipal, List<ManagedClusterBinding>> clusterRoleBindings;
  private final Map<KafkaPrincipal, List<ManagedResourceBinding>> resourceRoleBindings;

  public ManagedRoleBindings(Scope scope) {
    this(scope, null, null);
  }

  @JsonCreator
  public ManagedRoleBindings(
      @JsonProperty("scope") Scope scope,
      @JsonProperty("cluster_role_bindings")
          Map<KafkaPrincipal, List<ManagedClusterBinding>> clusterRoleBindings,
      @JsonProperty("resource_role_bindings")
          Map<KafkaPrincipal, List<ManagedResourceBinding>> resourceRoleBindings) {
    this.scope = scope;
    // Copies into a LinkedHashMap so that add can change the map even when the given one is
    // unmodifiable, and so that the caller's map is left alone. The per-principal lists are kept
    // as given, so add appends into those same lists.
    this.clusterRoleBindings = clusterRoleBindings == null ? new LinkedHashMap<>()
        : new LinkedHashMap<>(clusterRoleBindings);
    this.resourceRoleBindings = resourceRoleBindings == null ? new LinkedHashMap<>()
        : new LinkedHashMap<>(resourceRoleBindings);
  }

  public void add(KafkaPrincipal principal, ManagedClusterBinding binding) {
    // Duplicates are not merged: adding the same binding twice lists it twice for that principal.
    clusterRoleBindings.computeIfAbsent(principal, p -> new ArrayList<>()).add(binding);
  }

  public void add(KafkaPrincipal principal, ManagedResourceBinding binding) {
    resourceRoleBindings.computeIfAbsent(principal, p -> new ArrayList<>()).add(binding);
  }

  @JsonProperty("scope")
  public Scope getScope() {
    return scope;
  }

  @JsonProperty("cluster_role_bindings")
  public Map<KafkaPrincipal, List<ManagedClusterBinding>> getClusterRoleBindings() {
    return clusterRoleBindings;
  }

  @JsonProperty("resource_role_bindings")
  public Map<KafkaPrincipal, List<ManagedResourceBinding>> getResourceRoleBindings() {
    return resourceRoleBindings;
  }

  /**
   * A role bound to the whole scope.
   */
  @JsonPropertyOrder({"role", "alterAccess"})
  public static class ManagedClusterBinding {

    private final String role;
    private final boolean alterAccess;

    @JsonCreator
    public ManagedClusterBinding(@JsonProperty("role") String role,
                                 @JsonProperty("alterAccess") boolean alterAccess) {
      this.role = role;
      this.alterAccess = alterAccess;
    }

    @JsonProperty("role")
    public String getRole() {
      return role;
    }

    // The getter is named alterAccess rather than isAlterAccess, and the annotation keeps the JSON
    // name "alterAccess".
    @JsonProperty("alterAccess")
    public boolean alterAccess() {
      return alterAccess;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ManagedClusterBinding)) {
        return false;
      }
      ManagedClusterBinding that = (ManagedClusterBinding) o;
      // Same role with a different alterAccess flag is a different value.
      return alterAccess == that.alterAccess && Objects.equals(role, that.role);
    }

    @Override
    public int hashCode() {
      return Objects.hash(role, alterAccess);
    }

    @Override
    public String toString() {
      return "ManagedClusterBinding(role=" + role + ", alterAccess=" + alterAccess + ")";
    }
  }

  /**
   * A role bound to resources; "resourcePattern" holds the pattern type of the binding.
   */
  @JsonPropertyOrder({"role", "resourceType", "resourceName", "resourcePattern", "alterAccess"})
  public static class ManagedResourceBinding {

    private final String role;
    private final ResourcePattern pattern;
    private final boolean alterAccess;

    // For code that already holds a pattern; JSON reading goes through the other constructor,
    // which takes the three parts as flat fields.
    public ManagedResourceBinding(String role, ResourcePattern pattern, boolean alterAccess) {
      this.role = role;
      this.pattern = pattern;
      this.alterAccess = alterAccess;
    }

    @JsonCreator
    public ManagedResourceBinding(@JsonProperty("role") String role,
                                  @JsonProperty("resourceType") String resourceType,
                                  @JsonProperty("resourceName") String resourceName,
                                  @JsonProperty("resourcePattern") PatternType patternType,
                                  @JsonProperty("alterAccess") boolean alterAccess) {
      // The three flat JSON fields become one ResourcePattern, so reading and writing use the same
      // form; for example, resourceType "Topic", resourceName "orders" and resourcePattern
      // PREFIXED become one prefixed pattern.
      this(role, new ResourcePattern(resourceType, resourceName, patternType), alterAccess);
    }

    @JsonProperty("role")
    public String getRole() {
      return role;
    }

    @JsonProperty("resourceType")
    public String resourceType() {
      // Writes the type's name, which is the string the JSON constructor takes back in.
      return pattern.resourceType().name();
    }

    @JsonProperty("resourceName")
    public String resourceName() {
      return pattern.name();
    }

    // The JSON field is named resourcePattern although it holds only the pattern type, such as
    // LITERAL or PREFIXED.
    @JsonProperty("resourcePattern")
    public PatternType patternType() {
      return pattern.patternType();
    }

    @JsonProperty("alterAccess")
    public boolean alterAccess() {
      return alterAccess;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ManagedResourceBinding)) {
        return false;
      }
      ManagedResourceBinding that = (ManagedResourceBinding) o;
      // Compares the whole pattern, so the same name with LITERAL and with PREFIXED gives two
      // different bindings.
      return alterAccess == that.alterAccess && Objects.equals(role, that.role)
          && Objects.equals(pattern, that.pattern);
    }

    @Override
    public int hashCode() {
      return Objects.hash(role, pattern, alterAccess);
    }

    @Override
    public String toString() {
      return "ManagedResourceBinding(role=" + role + ", pattern=" + pattern + ", alterAccess="
          + alterAccess + ")";
    }
  }
}
