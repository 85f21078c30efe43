/*
 * A cluster entry of a registry, read from and written as JSON: name, scope, host list and
 * protocol. Hosts are required, while name, scope and protocol may be null. redact keeps the name
 * and scope but empties the hosts and drops the protocol. Ordering uses the name alone, while
 * equality compares all four fields.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A cluster of the cluster registry: its name, scope, hosts and protocol.
 */
public class ClusterInfo implements Comparable<ClusterInfo> {

  private final String clusterName;
  private final Scope scope;
  private final List<HostInfo> hosts;
  private final Protocol protocol;

  @JsonCreator
  public ClusterInfo(@JsonProperty("clusterName") String clusterName,
                     @JsonProperty("scope") Scope scope,
                     @JsonProperty("hosts") List<HostInfo> hosts,
                     @JsonProperty("protocol") Protocol protocol) {
    // A JSON body without "hosts", or with an explicit null, is refused here; an empty list
    // passes.
    if (hosts == null) {
      throw new IllegalArgumentException("Cluster hosts should be included");
    }
    this.clusterName = clusterName;
    this.scope = scope;
    this.hosts = hosts;
    this.protocol = protocol;
  }

  /**
   * The cluster as a caller who may not see its details is shown it.
   */
  public ClusterInfo redact() {
    // Goes through the checking constructor, and the empty list satisfies the hosts rule.
    return new ClusterInfo(clusterName, scope, Collections.emptyList(), null);
  }

  @JsonProperty
  public String getClusterName() {
    return clusterName;
  }

  @JsonProperty
  public Scope getScope() {
    return scope;
  }

  @JsonProperty
  public List<HostInfo> getHosts() {
    return hosts;
  }

  @JsonProperty
  public Protocol getProtocol() {
    return protocol;
  }

  @Override
  public int compareTo(ClusterInfo other) {
    // A null name throws here. Two entries with the same name but different hosts compare as 0
    // although they are not equal, so a sorted set keeps only one of them.
    return clusterName.compareTo(other.clusterName);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ClusterInfo)) {
      return false;
    }
    ClusterInfo that = (ClusterInfo) o;
    return Objects.equals(clusterName, that.clusterName) && Objects.equals(scope, that.scope)
        && Objects.equals(hosts, that.hosts) && protocol == that.protocol;
  }

  @Override
  public int hashCode() {
    return Objects.hash(clusterName, scope, hosts, protocol);
  }

  @Override
  public String toString() {
    return "ClusterInfo{clusterName='" + clusterName + "', scope=" + scope + ", hosts=" + hosts
        + ", protocol=" + protocol + "}";
  }
}
