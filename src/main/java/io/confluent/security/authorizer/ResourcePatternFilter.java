package io.confluent.security.authorizer;

import org.apache.kafka.common.resource.PatternType;

/**
 * Selects resource patterns: by type, by name (null for any) and by pattern type, where
 * ANY takes every pattern type with that name and MATCH every pattern that covers that name.
 */
public class ResourcePatternFilter {

  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePatternFilter(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
  }

  public ResourceType resourceType() {
    return resourceType;
  }

  public String name() {
    return name;
  }

  public PatternType patternType() {
    return patternType;
  }

  public boolean matches(ResourcePattern pattern) {
    if (resourceType != null && !resourceType.equals(pattern.resourceType())) {
      return false;
    }
    if (patternType == PatternType.MATCH) {
      return name == null || pattern.matches(pattern.resourceType(), name);
    }
    if (patternType != PatternType.ANY && patternType != pattern.patternType()) {
      return false;
    }
    return name == null || name.equals(pattern.name());
  }
}
