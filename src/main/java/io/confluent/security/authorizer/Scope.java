package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Scope of a role binding or an ACL: a path of parent scopes (e.g. organization=..,
 * environment=..) and a map of cluster ids by cluster type (kafka-cluster, connect-cluster, ..).
 */
public class Scope {

  public static final String KAFKA_CLUSTER_TYPE = "kafka-cluster";
  public static final Scope ROOT_SCOPE = new Scope(Collections.emptyList(), Collections.emptyMap());

  private final List<String> path;
  private final Map<String, String> clusters;

  @JsonCreator
  public Scope(@JsonProperty("path") List<String> path,
               @JsonProperty("clusters") Map<String, String> clusters) {
    this.path = path == null ? Collections.emptyList()
        : Collections.unmodifiableList(new ArrayList<>(path));
    this.clusters = clusters == null ? Collections.emptyMap()
        : Collections.unmodifiableMap(new TreeMap<>(clusters));
  }

  public static Scope kafkaClusterScope(String kafkaClusterId) {
    return new Builder().withKafkaCluster(kafkaClusterId).build();
  }

  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public List<String> path() {
    return path;
  }

  @JsonProperty
  public Map<String, String> clusters() {
    return clusters;
  }

  /**
   * The scope directly above this one: a cluster scope's path without its clusters (a Kafka
   * cluster does not contain the connect, ksql or schema registry clusters bound to it), then
   * the path without its last element. The root scope has no parent.
   */
  public Scope parent() {
    if (!clusters.isEmpty()) {
      return new Scope(path, Collections.emptyMap());
    } else if (!path.isEmpty()) {
      return new Scope(path.subList(0, path.size() - 1), Collections.emptyMap());
    } else {
      return null;
    }
  }

  /**
   * True if the given scope is this scope or one below it.
   */
  public boolean containsScope(Scope other) {
    for (Scope scope = other; scope != null; scope = scope.parent()) {
      if (this.equals(scope)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Scope)) {
      return false;
    }
    Scope that = (Scope) o;
    return path.equals(that.path) && clusters.equals(that.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, clusters);
  }

  @Override
  public String toString() {
    return "Scope(path='" + path + "', clusters='" + clusters + "')";
  }

  public static class Builder {
    private final List<String> path;
    private final Map<String, String> clusters = new TreeMap<>();

    public Builder(String... path) {
      this.path = new ArrayList<>(Arrays.asList(path));
    }

    public Builder addPath(String pathElement) {
      path.add(pathElement);
      return this;
    }

    public Builder withKafkaCluster(String kafkaClusterId) {
      return withCluster(KAFKA_CLUSTER_TYPE, kafkaClusterId);
    }

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      return new Scope(path, clusters);
    }
  }
}
