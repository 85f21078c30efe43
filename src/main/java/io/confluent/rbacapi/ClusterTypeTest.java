/*
 * Checks how ClusterType.of classifies a Scope by the cluster keys it holds, and the string each
 * ClusterType returns from value(). Scopes come from ScopeBuilder, except in the unknown case.
 * That case builds a Scope directly, with an empty path and a single key that no builder method
 * produces. Unlike the other test files, this one uses JUnit's Test and Assert.
 */
package io.confluent.rbacapi;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

import utils.ScopeBuilder;

public class ClusterTypeTest {

  @Test
  public void shouldReturnClusterKafkaType() {
    Scope scope = ScopeBuilder.withKafka("kafka1")
        .build()
        .scope();

    ClusterType clusterType = ClusterType.of(scope);

    Assert.assertEquals(ClusterType.KAFKA_CLUSTER, clusterType);
    Assert.assertEquals("kafka-cluster", clusterType.value());
  }

  /**
   * A scope with both Kafka and KSQL keys yields KSQL_CLUSTER, not KAFKA_CLUSTER, so the added
   * cluster key decides the type over the Kafka one. The connect and Schema Registry tests show
   * the same rule.
   */
  @Test
  public void shouldReturnClusterKsqlType() {
    Scope scope = ScopeBuilder.withKafka("kafka1")
        .withKSQL("ksql1")
        .build()
        .scope();

    ClusterType clusterType = ClusterType.of(scope);

    Assert.assertEquals(ClusterType.KSQL_CLUSTER, clusterType);
    Assert.assertEquals("ksql-cluster", clusterType.value());
  }

  @Test
  public void shouldReturnClusterConnectType() {
    Scope scope = ScopeBuilder.withKafka("kafka1")
        .withConnect("connect1")
        .build()
        .scope();

    ClusterType clusterType = ClusterType.of(scope);

    Assert.assertEquals(ClusterType.CONNECT_CLUSTER, clusterType);
    Assert.assertEquals("connect-cluster", clusterType.value());
  }

  @Test
  public void shouldReturnClusterSchemaRegistryType() {
    Scope scope = ScopeBuilder.withKafka("kafka1")
        .withSR("sr1")
        .build()
        .scope();

    ClusterType clusterType = ClusterType.of(scope);

    Assert.assertEquals(ClusterType.SCHEMA_REGISTRY_CLUSTER, clusterType);
    Assert.assertEquals("schema-registry-cluster", clusterType.value());
  }

  /**
   * The unrecognised key "lol-cluster" falls back to NOT_SPECIFIED, and the test expects its
   * value() to be an empty string.
   */
  @Test
  public void shouldReturnUnknownClusterType() {
    Scope scope = new Scope(Collections.emptyList(),
        ImmutableMap.of("lol-cluster", "")
    );

    ClusterType clusterType = ClusterType.of(scope);

    Assert.assertEquals(ClusterType.NOT_SPECIFIED, clusterType);
    Assert.assertEquals("", clusterType.value());
  }

}
