/*
 * Names a resource or set of resources by policy-spelled type, name and Kafka pattern type, and
 * tests whether it covers one concrete resource. Jackson builds it from a type string, and from
 * and to translate to Kafka's pattern by converting the type name through ResourceType. Equality
 * and hashing use all three fields, so patterns can key maps of rules.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/**
 * A resource or a set of resources: a type, a name and how the name matches.
 */
public class ResourcePattern {

  public static final String WILDCARD_RESOURCE = "*";

  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  @JsonCreator
  public ResourcePattern(@JsonProperty("resourceType") String resourceType,
                         @JsonProperty("name") String name,
                         @JsonProperty("patternType") PatternType patternType) {
    // A null type string stays null; matches calls equals on the type, so it requires a non-null
    // type.
    this(resourceType == null ? null : new ResourceType(resourceType), name, patternType);
  }

  public ResourcePattern(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourceType;
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public PatternType patternType() {
    return patternType;
  }

  /**
   * True if this pattern covers the resource of the given type and name.
   */
  public boolean matches(ResourceType type, String resourceName) {
    if (!resourceType.equals(type)) {
      return false;
    }
    // A prefixed pattern covers names that start with its name, e.g. "orders-" covers "orders-eu";
    // "*" has no wildcard meaning here.
    if (patternType == PatternType.PREFIXED) {
      return resourceName.startsWith(name);
    }
    // Other pattern types act as literal: "*" covers every name of the type, else the names must
    // be equal.
    return name.equals(WILDCARD_RESOURCE) || name.equals(resourceName);
  }

  public ResourcePatternFilter toFilter() {
    return new ResourcePatternFilter(resourceType, name, patternType);
  }

  /**
   * The type comes back in policy spelling, e.g. TRANSACTIONAL_ID as "TransactionalId".
   */
  public static ResourcePattern from(org.apache.kafka.common.resource.ResourcePattern pattern) {
    return new ResourcePattern(ResourceType.fromKafka(pattern.resourceType()), pattern.name(),
        pattern.patternType());
  }

  public static org.apache.kafka.common.resource.ResourcePattern to(ResourcePattern pattern) {
    return new org.apache.kafka.common.resource.ResourcePattern(pattern.resourceType.toKafka(),
        pattern.name, pattern.patternType);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcePattern)) {
      return false;
    }
    ResourcePattern that = (ResourcePattern) o;
    // Pattern types compare by identity, being enum constants.
    return Objects.equals(resourceType, that.resourceType) && Objects.equals(name, that.name)
        && patternType == that.patternType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, patternType);
  }

  @Override
  public String toString() {
    return resourceType + ":" + patternType + ":" + name;
  }
}
