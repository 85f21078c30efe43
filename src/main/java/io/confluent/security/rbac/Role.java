package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A role of a role policy: its name, its namespace and its access policies keyed by the
 * binding scope (the level of scope the role is bound at). In JSON the policies are a
 * "policies" array, or a single "policy" in the policy files.
 */
public class Role {

  private final String name;
  private final String namespace;
  private final Map<String, AccessPolicy> accessPolicies;

  public Role(String name, String namespace, AccessPolicy policy,
              Map<String, AccessPolicy> policies) {
    this.name = name;
    this.namespace = namespace;
    Map<String, AccessPolicy> accessPolicies = new LinkedHashMap<>();
    if (policies != null) {
      accessPolicies.putAll(policies);
    }
    if (policy != null) {
      accessPolicies.put(policy.bindingScope(), policy);
    }
    this.accessPolicies = Collections.unmodifiableMap(accessPolicies);
  }

  @JsonCreator
  static Role fromJson(@JsonProperty("name") String name,
                       @JsonProperty("namespace") String namespace,
                       @JsonProperty("policy") AccessPolicy policy,
                       @JsonProperty("policies") List<AccessPolicy> policies) {
    Map<String, AccessPolicy> policyMap = new LinkedHashMap<>();
    if (policies != null) {
      policies.forEach(p -> policyMap.put(p.bindingScope(), p));
    }
    return new Role(name, namespace, policy, policyMap);
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String namespace() {
    return namespace;
  }

  public Map<String, AccessPolicy> accessPolicies() {
    return accessPolicies;
  }

  /**
   * The policy that applies where the role is bound at the given scope, or null if the role
   * has none for the level of that scope.
   */
  public AccessPolicy accessPolicy(Scope bindingScope) {
    return accessPolicies.get(bindingScope(bindingScope));
  }

  /**
   * The level of a scope as policies name it: "cluster" for a cluster scope, "root" for the
   * root, otherwise the key of the last path element ("organization" for "organization=acme").
   */
  public static String bindingScope(Scope scope) {
    if (!scope.clusters().isEmpty()) {
      return "cluster";
    } else if (scope.path().isEmpty()) {
      return "root";
    }
    String element = scope.path().get(scope.path().size() - 1);
    int separator = element.indexOf('=');
    return separator < 0 ? element : element.substring(0, separator);
  }

  @JsonProperty("policies")
  Collection<AccessPolicy> policies() {
    return accessPolicies.values();
  }

  public boolean isInNamespace(String namespace) {
    return Objects.equals(this.namespace, namespace);
  }

  @Override
  public String toString() {
    return "Role(name=" + name + ", namespace=" + namespace
        + ", policies=" + accessPolicies.values() + ")";
  }
}
