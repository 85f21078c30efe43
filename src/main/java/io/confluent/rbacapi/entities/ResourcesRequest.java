/*
 * Request body with a scope and the resource patterns to bind a role to. The public final fields
 * are taken as given, with no null checks, so a missing field is simply null.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.List;

/**
 * Resources to bind a role to, at a scope.
 */
public class ResourcesRequest {

  @JsonProperty("scope")
  public final MdsScope scope;
  @JsonProperty("resourcePatterns")
  public final List<ResourcePattern> resourcePatterns;

  @JsonCreator
  public ResourcesRequest(
      @JsonProperty("scope") MdsScope scope,
      @JsonProperty("resourcePatterns") List<ResourcePattern> resourcePatterns) {
    this.scope = scope;
    this.resourcePatterns = resourcePatterns;
  }
}
