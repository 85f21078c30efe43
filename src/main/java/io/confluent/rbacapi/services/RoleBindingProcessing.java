package io.confluent.rbacapi.services;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Role-binding lookups: what a principal's role bindings let it do.
 */
public class RoleBindingProcessing {

  /**
   * On which resources of a type an operation is allowed: any, some or none.
   */
  public enum OperationsResult {
    ANY,
    SOME,
    NONE
  }

  /**
   * Where an operation is allowed: everywhere (ANY), on the listed patterns only (SOME) or nowhere
   * (NONE).
   */
  public static class OperationGuidelines {

    @JsonProperty("result")
    public final OperationsResult operationsResult;
    @JsonProperty("resourcePatterns")
    public final List<ResourcePattern> resourcePatterns;

    @JsonCreator
    public OperationGuidelines(@JsonProperty("result") OperationsResult operationsResult,
                               @JsonProperty("resourcePatterns")
                                   List<ResourcePattern> resourcePatterns) {
      this.operationsResult = operationsResult;
      this.resourcePatterns = resourcePatterns == null ? Collections.emptyList()
          : resourcePatterns;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof OperationGuidelines)) {
        return false;
      }
      OperationGuidelines that = (OperationGuidelines) o;
      return operationsResult == that.operationsResult
          && Objects.equals(resourcePatterns, that.resourcePatterns);
    }

    @Override
    public int hashCode() {
      return Objects.hash(operationsResult, resourcePatterns);
    }

    @Override
    public String toString() {
      return "OperationGuidelines(" + operationsResult + ", " + resourcePatterns + ")";
    }
  }
}
