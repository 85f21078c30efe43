/*
 * Describes what is to be authorized: a resource pattern and an operation within a scope. In JSON
 * the pattern is split into resourceType and resourceName, and the JSON constructor always
 * rebuilds it as a LITERAL pattern. The pattern type is therefore not serialized, and a
 * deserialized action is always literal. Equality and hash cover all three fields.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/**
 * An operation on a named resource in a scope, to be authorized.
 */
public class Action {

  private final Scope scope;
  private final ResourcePattern resourcePattern;
  private final Operation operation;

  @JsonCreator
  public Action(@JsonProperty("scope") Scope scope,
                @JsonProperty("resourceType") ResourceType resourceType,
                @JsonProperty("resourceName") String resourceName,
                @JsonProperty("operation") Operation operation) {
    // The JSON form has no pattern type, so LITERAL is always used.
    this(scope, new ResourcePattern(resourceType, resourceName, PatternType.LITERAL), operation);
  }

  public Action(Scope scope, ResourcePattern resourcePattern, Operation operation) {
    this.scope = scope;
    this.resourcePattern = resourcePattern;
    this.operation = operation;
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public ResourceType resourceType() {
    // Read from the pattern, which must be non-null for serialization to work.
    return resourcePattern.resourceType();
  }

  @JsonProperty
  public String resourceName() {
    return resourcePattern.name();
  }

  @JsonProperty
  public Operation operation() {
    return operation;
  }

  public ResourcePattern resourcePattern() {
    return resourcePattern;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Action)) {
      return false;
    }
    Action that = (Action) o;
    return Objects.equals(scope, that.scope) && Objects.equals(resourcePattern, that.resourcePattern)
        && Objects.equals(operation, that.operation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, resourcePattern, operation);
  }

  @Override
  public String toString() {
    return "Action(scope=" + scope + ", resource=" + resourcePattern + ", operation=" + operation + ")";
  }
}
