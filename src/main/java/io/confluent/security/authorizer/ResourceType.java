/*
 * Names a resource type as role policies spell it, converting to and from Kafka's ResourceType
 * through Names. Equality and hashing use only the name and are case-sensitive, so "Topic" and
 * "TOPIC" differ.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * Type of a resource, named as in role policies ("Topic", "Cluster", "TransactionalId", ..).
 */
public class ResourceType {

  /**
   * A plain name; nothing in this class gives All wildcard matching.
   */
  public static final ResourceType ALL = new ResourceType("All");

  private final String name;

  @JsonCreator
  public ResourceType(String name) {
    this.name = name;
  }

  @JsonValue
  public String name() {
    return name;
  }

  /**
   * The Kafka resource type of this type ("TransactionalId" is TRANSACTIONAL_ID).
   */
  public org.apache.kafka.common.resource.ResourceType toKafka() {
    return org.apache.kafka.common.resource.ResourceType.fromString(Names.toKafka(name));
  }

  public static ResourceType fromKafka(org.apache.kafka.common.resource.ResourceType type) {
    // E.g. CLUSTER becomes "Cluster", the inverse of toKafka.
    return new ResourceType(Names.fromKafka(type.name()));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ResourceType && name.equals(((ResourceType) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
