/*
 * Carries the answer to one visibility query under the same four JSON keys as the request: one
 * visibility for the Kafka cluster and one list for each other cluster type. Each
 * ClusterVisibility pairs an id with a visible flag and, when set, a cluster name. Null fields of
 * that nested type are left out of the JSON, so a cluster without a name has no clusterName key.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Which clusters of a {@link VisibilityRequest} a principal can see.
 */
public class VisibilityResponse {

  @JsonProperty("kafka-cluster")
  public final ClusterVisibility kafkaCluster;
  @JsonProperty("connect-clusters")
  public final List<ClusterVisibility> connectClusters;
  @JsonProperty("schema-registry-clusters")
  public final List<ClusterVisibility> schemaRegistryClusters;
  @JsonProperty("ksql-clusters")
  public final List<ClusterVisibility> ksqlClusters;

  /**
   * Lists are stored as given, with no empty default for null, unlike the request.
   */
  @JsonCreator
  public VisibilityResponse(
      @JsonProperty("kafka-cluster") ClusterVisibility kafkaCluster,
      @JsonProperty("connect-clusters") List<ClusterVisibility> connectClusters,
      @JsonProperty("schema-registry-clusters") List<ClusterVisibility> schemaRegistryClusters,
      @JsonProperty("ksql-clusters") List<ClusterVisibility> ksqlClusters) {
    this.kafkaCluster = kafkaCluster;
    this.connectClusters = connectClusters;
    this.schemaRegistryClusters = schemaRegistryClusters;
    this.ksqlClusters = ksqlClusters;
  }

  /**
   * A cluster id, whether the principal can see it and, if so, its registered name.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class ClusterVisibility {

    @JsonProperty("id")
    public final String id;
    @JsonProperty("clusterName")
    public final String clusterName;
    /**
     * A primitive, so it is written even when false, while clusterName may be dropped.
     */
    @JsonProperty("visible")
    public final boolean visible;

    @JsonCreator
    public ClusterVisibility(@JsonProperty("id") String id,
                             @JsonProperty("clusterName") String clusterName,
                             @JsonProperty("visible") boolean visible) {
      this.id = id;
      this.clusterName = clusterName;
      this.visible = visible;
    }
  }
}
