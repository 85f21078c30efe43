package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The access operations (DescribeAccess, AlterAccess) a principal has at a cluster: on the whole
 * cluster, and on some resources of each resource type.
 */
public class ClusterAccessInfo {

  private final List<String> clusterAccess;
  private final Map<String, List<String>> resourcesAccess;

  @JsonCreator
  public ClusterAccessInfo(@JsonProperty("clusterAccess") List<String> clusterAccess,
                           @JsonProperty("resourcesAccess")
                               Map<String, List<String>> resourcesAccess) {
    this.clusterAccess = clusterAccess == null ? Collections.emptyList() : clusterAccess;
    this.resourcesAccess = resourcesAccess == null ? Collections.emptyMap() : resourcesAccess;
  }

  @JsonProperty("clusterAccess")
  public List<String> getClusterAccess() {
    return clusterAccess;
  }

  @JsonProperty("resourcesAccess")
  public Map<String, List<String>> getResourcesAccess() {
    return resourcesAccess;
  }
}
