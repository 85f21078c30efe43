/*
 * A scope as carried in requests and responses: a registered cluster name, an explicit scope, or
 * both. JSON reading takes the scope's path and clusters as two fields and rebuilds the scope from
 * them. Writing splits it the same way, leaving out null fields and an empty path.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A scope in a request or a response: the scope's path and clusters, or the name of a
 * registered cluster, or both.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MdsScope {

  private final String clusterName;
  private final Scope scope;

  public MdsScope(Scope scope) {
    this(null, scope);
  }

  public MdsScope(String clusterName) {
    this(clusterName, null);
  }

  public MdsScope(String clusterName, Scope scope) {
    this.clusterName = clusterName;
    this.scope = scope;
  }

  @JsonCreator
  public MdsScope(@JsonProperty("clusterName") String clusterName,
                  @JsonProperty("path") List<String> path,
                  @JsonProperty("clusters") Map<String, String> clusters) {
    // With neither path nor clusters, the scope stays null, so a body naming only a cluster gives
    // a name-only value. If just one of them is present, the other is passed to Scope as null.
    this(clusterName, path == null && clusters == null ? null : new Scope(path, clusters));
  }

  public static MdsScope of(Scope scope) {
    return new MdsScope(scope);
  }

  @JsonProperty
  public String clusterName() {
    return clusterName;
  }

  /**
   * Not annotated and not named like a getter, so the Scope object is not written itself; its
   * parts go out through path and clusters.
   */
  public Scope scope() {
    return scope;
  }

  @JsonProperty("path")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public List<String> path() {
    // Returns an empty list rather than null, and the NON_EMPTY rule then leaves it out of the
    // JSON.
    return scope == null ? Collections.emptyList() : scope.path();
  }

  @JsonProperty("clusters")
  public Map<String, String> clusters() {
    return scope == null ? null : scope.clusters();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MdsScope)) {
      return false;
    }
    MdsScope that = (MdsScope) o;
    return Objects.equals(clusterName, that.clusterName) && Objects.equals(scope, that.scope);
  }

  @Override
  public int hashCode() {
    return Objects.hash(clusterName, scope);
  }

  @Override
  public String toString() {
    return "MdsScope(clusterName=" + clusterName + ", scope=" + scope + ")";
  }
}
