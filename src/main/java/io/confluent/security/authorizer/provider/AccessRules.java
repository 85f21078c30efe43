package io.confluent.security.authorizer.provider;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Matching of granted resource patterns and ACL rules against a requested resource.
 */
public final class AccessRules {

  private AccessRules() {
  }

  /**
   * True if a grant on the pattern covers the requested resource or pattern: a literal grant
   * covers that name (any name if it is "*"), a prefixed grant every name and prefix it starts.
   * A request without a name (every resource of the type) is covered by no pattern.
   */
  public static boolean covers(ResourcePattern grant, ResourcePattern requested) {
    String name = requested.name();
    if (name == null || !sameType(grant.resourceType(), requested.resourceType())) {
      return false;
    }
    if (grant.patternType() == PatternType.LITERAL) {
      return ResourcePattern.WILDCARD_RESOURCE.equals(grant.name())
          || requested.patternType() == PatternType.LITERAL && grant.name().equals(name);
    }
    return grant.patternType() == PatternType.PREFIXED && name.startsWith(grant.name());
  }

  /**
   * True if both name the same type, in policy ("Cluster") or Kafka ("CLUSTER") spelling.
   */
  public static boolean sameType(ResourceType type, ResourceType other) {
    if (type == null || other == null) {
      return false;
    }
    org.apache.kafka.common.resource.ResourceType kafkaType = type.toKafka();
    return type.equals(other)
        || kafkaType != org.apache.kafka.common.resource.ResourceType.UNKNOWN
        && kafkaType == other.toKafka();
  }

  /**
   * The ACL rules of patterns covering the resource that name one of the principals or every
   * user ("User:*").
   */
  public static List<AccessRule> aclRules(Map<ResourcePattern, Set<AccessRule>> acls,
                                          Set<KafkaPrincipal> principals,
                                          ResourcePattern resource) {
    List<AccessRule> rules = new ArrayList<>();
    acls.forEach((pattern, patternRules) -> {
      if (covers(pattern, resource)) {
        patternRules.stream()
            .filter(rule -> principals.contains(rule.principal()) || isWildcard(rule.principal()))
            .forEach(rules::add);
      }
    });
    return rules;
  }

  private static boolean isWildcard(KafkaPrincipal principal) {
    return KafkaPrincipal.USER_TYPE.equals(principal.getPrincipalType())
        && ResourcePattern.WILDCARD_RESOURCE.equals(principal.getName());
  }
}
