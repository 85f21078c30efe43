package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * What a role allows when it is bound at a scope of the given level ("cluster", "organization",
 * "environment", ..): the operations per resource type, on the bound resources only if the role
 * binds with resources. The resource type "All" stands for every type.
 */
public class AccessPolicy {

  private final String bindingScope;
  private final boolean bindWithResource;
  private final List<ResourceOperations> allowedOperations;

  @JsonCreator
  public AccessPolicy(@JsonProperty("bindingScope") String bindingScope,
                      @JsonProperty("bindWithResource") boolean bindWithResource,
                      @JsonProperty("allowedOperations")
                          Collection<ResourceOperations> allowedOperations) {
    this.bindingScope = bindingScope;
    this.bindWithResource = bindWithResource;
    this.allowedOperations = allowedOperations == null ? Collections.emptyList()
        : Collections.unmodifiableList(new ArrayList<>(allowedOperations));
  }

  @JsonProperty
  public String bindingScope() {
    return bindingScope;
  }

  @JsonProperty
  public boolean bindWithResource() {
    return bindWithResource;
  }

  @JsonProperty
  public List<ResourceOperations> allowedOperations() {
    return allowedOperations;
  }

  /**
   * The operations allowed on resources of the given type, including those allowed on "All".
   */
  public Set<Operation> allowedOperations(ResourceType resourceType) {
    Set<Operation> operations = new HashSet<>();
    for (ResourceOperations resourceOperations : allowedOperations) {
      ResourceType type = new ResourceType(resourceOperations.resourceType());
      if (type.equals(ResourceType.ALL) || type.equals(resourceType)) {
        resourceOperations.operations().forEach(name -> operations.add(new Operation(name)));
      }
    }
    return operations;
  }

  @Override
  public String toString() {
    return "AccessPolicy(bindingScope=" + bindingScope + ", bindWithResource=" + bindWithResource
        + ", allowedOperations=" + allowedOperations + ")";
  }

  /**
   * The operations allowed on one resource type.
   */
  public static class ResourceOperations {

    private final String resourceType;
    private final List<String> operations;

    @JsonCreator
    public ResourceOperations(@JsonProperty("resourceType") String resourceType,
                              @JsonProperty("operations") Collection<String> operations) {
      this.resourceType = resourceType;
      this.operations = operations == null ? Collections.emptyList()
          : Collections.unmodifiableList(new ArrayList<>(operations));
    }

    @JsonProperty
    public String resourceType() {
      return resourceType;
    }

    @JsonProperty
    public List<String> operations() {
      return operations;
    }

    @Override
    public String toString() {
      return resourceType + operations.stream().collect(Collectors.joining(",", "{", "}"));
    }
  }
}
