/*
 * Holds one visibility query as Jackson reads it from JSON: a Kafka cluster id plus lists of
 * connect, schema registry and ksql cluster ids. A missing list becomes an empty one, so callers
 * can stream each list without a null check.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * A Kafka cluster and the connect, schema registry and ksql clusters under it, whose visibility
 * to a principal is asked for.
 */
public class VisibilityRequest {

  @JsonProperty("kafka-cluster")
  public final String kafkaClusterId;
  @JsonProperty("connect-clusters")
  public final List<String> connectClusterIds;
  @JsonProperty("schema-registry-clusters")
  public final List<String> schemaRegistryClusterIds;
  @JsonProperty("ksql-clusters")
  public final List<String> ksqlClusterIds;

  @JsonCreator
  public VisibilityRequest(
      @JsonProperty("kafka-cluster") String kafkaClusterId,
      @JsonProperty("connect-clusters") List<String> connectClusterIds,
      @JsonProperty("schema-registry-clusters") List<String> schemaRegistryClusterIds,
      @JsonProperty("ksql-clusters") List<String> ksqlClusterIds) {
    // The Kafka cluster id gets no default and stays null when the key is absent.
    this.kafkaClusterId = kafkaClusterId;
    this.connectClusterIds = orEmpty(connectClusterIds);
    this.schemaRegistryClusterIds = orEmpty(schemaRegistryClusterIds);
    this.ksqlClusterIds = orEmpty(ksqlClusterIds);
  }

  /**
   * A null list, as when the JSON omits the key, becomes Collections.emptyList(); a given list is
   * kept as the same reference.
   */
  private static List<String> orEmpty(List<String> ids) {
    return ids == null ? Collections.emptyList() : ids;
  }
}
