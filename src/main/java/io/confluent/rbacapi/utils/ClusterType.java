/*
 * Names the cluster kinds by their key in a scope's clusters map and works out which kind a scope
 * stands for.
 */
package io.confluent.rbacapi.utils;

import io.confluent.security.authorizer.Scope;

import java.util.Map;

/**
 * The type of a cluster, from the most specific cluster of its scope.
 */
public enum ClusterType {
  CONNECT_CLUSTER("connect-cluster"),
  KAFKA_CLUSTER("kafka-cluster"),
  KSQL_CLUSTER("ksql-cluster"),
  SCHEMA_REGISTRY_CLUSTER("schema-registry-cluster"),
  NOT_SPECIFIED("");

  private final String value;

  ClusterType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Any key other than the Kafka key wins, checked in declaration order; Kafka counts only as the
   * sole key. For example, {kafka-cluster, connect-cluster} gives CONNECT_CLUSTER, {kafka-cluster}
   * gives KAFKA_CLUSTER, and an empty map gives NOT_SPECIFIED.
   */
  public static ClusterType of(Scope scope) {
    Map<String, String> clusters = scope.clusters();
    for (ClusterType type : values()) {
      if (type != KAFKA_CLUSTER && clusters.containsKey(type.value)) {
        return type;
      }
    }
    return clusters.size() == 1 && clusters.containsKey(KAFKA_CLUSTER.value)
        ? KAFKA_CLUSTER : NOT_SPECIFIED;
  }
}
