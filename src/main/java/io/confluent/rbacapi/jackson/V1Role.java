package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.util.List;

/**
 * A role as the v1 API shows it: its name and its one access policy, whose scope type says
 * whether the role is bound to a whole cluster or to resources.
 */
@JsonPropertyOrder({"name", "accessPolicy"})
public class V1Role {

  private final String name;
  private final V1AccessPolicy accessPolicy;

  @JsonCreator
  public V1Role(@JsonProperty("name") String name,
                @JsonProperty("accessPolicy") V1AccessPolicy accessPolicy) {
    this.name = name;
    this.accessPolicy = accessPolicy;
  }

  public static V1Role of(Role role) {
    return new V1Role(role.name(), role.accessPolicies().values().stream()
        .findFirst()
        .map(policy -> new V1AccessPolicy(policy.bindWithResource() ? V1AccessPolicy.RESOURCE
            : V1AccessPolicy.CLUSTER, policy.allowedOperations()))
        .orElse(null));
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public V1AccessPolicy accessPolicy() {
    return accessPolicy;
  }

  /**
   * The operations a role allows, by resource type, and where it is bound: "Cluster" or
   * "Resource".
   */
  @JsonPropertyOrder({"scopeType", "allowedOperations"})
  public static class V1AccessPolicy {

    public static final String CLUSTER = "Cluster";
    public static final String RESOURCE = "Resource";

    private final String scopeType;
    private final List<AccessPolicy.ResourceOperations> allowedOperations;

    @JsonCreator
    public V1AccessPolicy(@JsonProperty("scopeType") String scopeType,
                          @JsonProperty("allowedOperations")
                              List<AccessPolicy.ResourceOperations> allowedOperations) {
      this.scopeType = scopeType;
      this.allowedOperations = allowedOperations;
    }

    @JsonProperty
    public String scopeType() {
      return scopeType;
    }

    @JsonProperty
    public List<AccessPolicy.ResourceOperations> allowedOperations() {
      return allowedOperations;
    }
  }
}
