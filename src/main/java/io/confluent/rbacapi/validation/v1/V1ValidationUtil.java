/*
 * Checks request values of the v1 API one rule at a time. Each static Error method returns a
 * readable message for the first problem it finds, or null when the value passes. Composite checks
 * for scopes, resource requests, authorize requests and cluster lists call the simpler ones in a
 * fixed order, so the reported message comes from the earliest failing check. Role names, resource
 * types and operations are judged against the default role policy, which a holder class loads on
 * first use. The Holder classes pair a value with a V1Valid annotation so that validate can apply
 * a rule through Bean Validation to values built inside a handler.
 */
package io.confluent.rbacapi.validation.v1;

import com.google.common.net.InetAddresses;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.kafka.common.resource.PatternType;

/**
 * The validation rules of requests to the v1 API. Each rule is a method that gives the error
 * message of a value, or null if the value is valid; {@link V1Valid} applies them to request
 * parameters and to the holder classes here, which {@link #validate} checks inside a request.
 * Roles, resource types and operations are those of the default role policy.
 */
public final class V1ValidationUtil {

  /**
   * Prefix of every scope error message; MISSING_SCOPE extends it.
   */
  public static final String INVALID_SCOPE = "Invalid Scope : ";
  public static final String MISSING_SCOPE = INVALID_SCOPE
      + "either 'clusters' map or 'clusterName' should be included in the request body";

  /**
   * Counted in UTF-8 bytes, not characters: 80 ASCII letters pass, but 41 two-byte letters (82
   * bytes) fail.
   */
  private static final int MAX_CLUSTER_NAME_BYTES = 80;
  /**
   * One or more Unicode letters, digits or combining marks, or any of the listed punctuation;
   * whitespace is refused by an earlier, separate check.
   */
  private static final Pattern CLUSTER_NAME =
      Pattern.compile("[\\p{L}\\p{N}\\p{M}.,&_+|\\[\\]/-]+");
  /**
   * A DNS-style name. The lookahead limits the whole string to 1 to 253 characters, and each
   * dot-separated label is 1 to 63 letters, digits or hyphens that starts and ends with a letter
   * or digit; for example, a-1.b matches, while -a and a..b do not.
   */
  private static final Pattern HOST_NAME = Pattern.compile(
      "(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?"
          + "(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
  /**
   * The text before the first colon of a principal must be one of these, matched case-sensitively.
   */
  private static final Set<String> PRINCIPAL_TYPES = new HashSet<>(Arrays.asList("User", "Group"));
  /**
   * Only LITERAL and PREFIXED pass; other Kafka pattern types such as MATCH or ANY are refused.
   */
  private static final Set<PatternType> PATTERN_TYPES =
      EnumSet.of(PatternType.LITERAL, PatternType.PREFIXED);
  /**
   * Kafka clusters must use a SASL protocol, and every other cluster type HTTP or HTTPS.
   */
  private static final Set<Protocol> KAFKA_PROTOCOLS =
      EnumSet.of(Protocol.SASL_PLAINTEXT, Protocol.SASL_SSL);
  private static final Set<Protocol> HTTP_PROTOCOLS = EnumSet.of(Protocol.HTTP, Protocol.HTTPS);
  /**
   * Name of the resource type that a role policy lists to cover every type; roleResourceTypeError
   * accepts it for any requested type.
   */
  private static final String ALL = ResourceType.ALL.name();

  // the resources that are a cluster themselves have a fixed name
  private static final Map<String, String> CLUSTER_RESOURCE_NAMES = new HashMap<>();
  // the resource types of clusters other than Kafka clusters
  private static final Map<String, ClusterType> RESOURCE_CLUSTER_TYPES = new HashMap<>();

  static {
    // A Cluster resource must be the LITERAL pattern named kafka-cluster, and a KsqlCluster
    // resource the one named ksql-cluster.
    CLUSTER_RESOURCE_NAMES.put("Cluster", ClusterType.KAFKA_CLUSTER.value());
    CLUSTER_RESOURCE_NAMES.put("KsqlCluster", ClusterType.KSQL_CLUSTER.value());
    // Types missing from this map belong to Kafka clusters, because scopeResourceTypeError
    // defaults to KAFKA_CLUSTER.
    RESOURCE_CLUSTER_TYPES.put("Connector", ClusterType.CONNECT_CLUSTER);
    RESOURCE_CLUSTER_TYPES.put("Subject", ClusterType.SCHEMA_REGISTRY_CLUSTER);
    // KsqlCluster is in both maps: its name is fixed, and it also needs a scope whose cluster type
    // is KSQL.
    RESOURCE_CLUSTER_TYPES.put("KsqlCluster", ClusterType.KSQL_CLUSTER);
  }

  // the default role policy, loaded on first use
  private static final class Policy {
    /**
     * The static fields of Policy are set when the class is first used, so the policy is read only
     * when a role, type or operation check first runs; JVM class initialization makes that happen
     * once.
     */
    static final RbacRoles ROLES = RbacRoles.loadDefaultPolicy(false);
    static final Set<String> RESOURCE_TYPES = new HashSet<>();
    static final Set<String> OPERATIONS = new HashSet<>();

    static {
      // Collects every resource type and operation name that any role of the policy grants,
      // walking roles, their access policies and their per-type operations.
      for (Role role : ROLES.roles()) {
        for (AccessPolicy policy : role.accessPolicies().values()) {
          for (AccessPolicy.ResourceOperations operations : policy.allowedOperations()) {
            RESOURCE_TYPES.add(operations.resourceType());
            OPERATIONS.addAll(operations.operations());
          }
        }
      }
    }
  }

  // built on first use
  private static final class Validators {
    /**
     * The same lazy holder idiom: the validator factory is built on the first call to validate.
     */
    static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();
  }

  private V1ValidationUtil() {
  }

  /**
   * Validates the holders in turn; the first one with a broken rule fails the request.
   */
  public static void validate(Object... holders) {
    // Holders are checked in argument order, and the first one with violations throws, so the
    // holders after it are not validated.
    for (Object holder : holders) {
      Set<ConstraintViolation<Object>> violations = Validators.VALIDATOR.validate(holder);
      if (!violations.isEmpty()) {
        // All violations of that one holder travel in the exception.
        throw new ConstraintViolationException(violations);
      }
    }
  }

  /**
   * Needs a type from PRINCIPAL_TYPES before the first colon and at least one character after it.
   * User:alice passes; :alice (colon at 0) and User: (colon last) fail; User:a:b passes with the
   * name a:b. A null principal gives a colon index of -1 and fails.
   */
  public static String principalError(String principal) {
    int colon = principal == null ? -1 : principal.indexOf(':');
    return colon > 0 && colon < principal.length() - 1
        && PRINCIPAL_TYPES.contains(principal.substring(0, colon))
        ? null : "Invalid principal : " + principal;
  }

  public static String roleNameError(String roleName) {
    // Only roles defined in the default policy count; a null name fails without a lookup.
    return roleName != null && Policy.ROLES.role(roleName) != null
        ? null : "Invalid role name : " + roleName;
  }

  public static String operationError(Operation operation) {
    // The operation is matched by name against every operation that any role of the policy grants.
    return operation != null && Policy.OPERATIONS.contains(operation.name())
        ? null : "Invalid operation : " + (operation == null ? null : operation.name());
  }

  public static String resourceTypeError(ResourceType resourceType) {
    return resourceType != null && Policy.RESOURCE_TYPES.contains(resourceType.name())
        ? null : "Invalid resource type : " + (resourceType == null ? null : resourceType.name());
  }

  public static String patternTypeError(PatternType patternType) {
    // EnumSet.contains returns false for null, so a missing pattern type also fails here, with the
    // text null.
    return PATTERN_TYPES.contains(patternType) ? null : "Invalid pattern type : " + patternType;
  }

  /**
   * A v1 scope is a Kafka cluster, or a cluster of another type within a Kafka cluster.
   */
  public static String scopeError(Scope scope) {
    if (scope == null) {
      return INVALID_SCOPE + "the scope should be included";
    }
    // v1 scopes are flat, so any path element fails.
    if (!scope.path().isEmpty()) {
      return INVALID_SCOPE + "path is not supported, found path " + scope.path();
    }
    Map<String, String> clusters = scope.clusters();
    // One key for a Kafka cluster alone, or two for a Kafka cluster plus one cluster inside it.
    if (clusters.isEmpty() || clusters.size() > 2) {
      return INVALID_SCOPE + "clusters should only contain one or two cluster id keys";
    }
    // Checked before the key names, so {connect-cluster: c} reports the missing Kafka key.
    if (!clusters.containsKey(ClusterType.KAFKA_CLUSTER.value())) {
      return INVALID_SCOPE + ClusterType.KAFKA_CLUSTER.value() + " should always be defined";
    }
    for (Map.Entry<String, String> cluster : clusters.entrySet()) {
      // An unknown key fails. For example, {kafka-cluster: k1, connect-cluster: c1} passes every
      // check in this method.
      ClusterType type = clusterType(cluster.getKey());
      if (type == null) {
        return INVALID_SCOPE + "invalid cluster key " + cluster.getKey();
      }
      // An id made only of spaces counts as blank.
      if (cluster.getValue() == null || cluster.getValue().trim().isEmpty()) {
        return INVALID_SCOPE + "the id of " + cluster.getKey() + " should not be blank";
      }
    }
    return null;
  }

  public static String mdsScopeError(MdsScope scope) {
    // The v1 form: a scope, if given, must pass the v1 scopeError.
    return mdsScopeError(scope, V1ValidationUtil::scopeError);
  }

  /**
   * A scope or a cluster name, not both; a scope that follows the given scope rule.
   */
  public static String mdsScopeError(MdsScope scope, Function<Scope, String> scopeRule) {
    // && binds tighter than ||, so this rejects a null MdsScope or one that has neither a scope
    // nor a cluster name.
    if (scope == null || scope.scope() == null && scope.clusterName() == null) {
      return MISSING_SCOPE;
    }
    if (scope.scope() != null && scope.clusterName() != null) {
      return MISSING_SCOPE + ", not both";
    }
    // A cluster name alone passes here; this method does not check whether it names a known
    // cluster.
    return scope.scope() == null ? null : scopeRule.apply(scope.scope());
  }

  /**
   * A valid resource type and pattern type; resources that are clusters only by their fixed name.
   */
  public static String resourcePatternError(ResourcePattern pattern) {
    if (pattern == null) {
      return "Invalid resource pattern : null";
    }
    // The resource type is checked before the pattern type, and only the first error is returned.
    String error = resourceTypeError(pattern.resourceType());
    if (error == null) {
      error = patternTypeError(pattern.patternType());
    }
    if (error != null) {
      return error;
    }
    // Null for types that are not clusters, which skip the name check.
    String clusterName = CLUSTER_RESOURCE_NAMES.get(pattern.resourceType().name());
    // For example, Cluster with PREFIXED kafka or LITERAL my-cluster fails, while Cluster LITERAL
    // kafka-cluster passes.
    if (clusterName != null && (pattern.patternType() != PatternType.LITERAL
        || !clusterName.equals(pattern.name()))) {
      return "Invalid resource pattern : a resource of type " + pattern.resourceType()
          + " is the LITERAL name " + clusterName + ", not " + pattern.patternType() + " "
          + pattern.name();
    }
    return null;
  }

  /**
   * The role is bound with resources, resources of this type among them.
   */
  public static String roleResourceTypeError(RoleResourceTypeHolder holder) {
    // A null role name, or one missing from the default policy, leaves role null and leads to the
    // error.
    Role role = holder.role == null ? null : Policy.ROLES.role(holder.role);
    // Only policies bound with a resource count, and one that lists ALL accepts any resource type.
    boolean bindable = role != null && role.accessPolicies().values().stream()
        .filter(AccessPolicy::bindWithResource)
        .flatMap(policy -> policy.allowedOperations().stream())
        .anyMatch(ops -> ops.resourceType().equals(holder.resourceType)
            || ops.resourceType().equals(ALL));
    return bindable ? null : "Invalid role resource type binding : role " + holder.role
        + " can not be bound to resources of type " + holder.resourceType;
  }

  /**
   * Resources belong to a cluster of their type: connectors to a connect cluster, and so on.
   */
  public static String scopeResourceTypeError(ScopeResourceTypeHolder holder) {
    Scope scope = holder.scope == null ? null : holder.scope.scope();
    // With no scope (for example, a cluster name given instead) or no type there is nothing to
    // compare, so this rule passes and other rules decide.
    if (scope == null || holder.resourceType == null) {
      return null;
    }
    // Types with no entry belong to Kafka clusters.
    ClusterType clusterType = RESOURCE_CLUSTER_TYPES.getOrDefault(holder.resourceType.name(),
        ClusterType.KAFKA_CLUSTER);
    // For example, Connector in {kafka-cluster, connect-cluster} passes because ClusterType.of
    // gives CONNECT_CLUSTER, while Topic in that scope expects KAFKA_CLUSTER and fails.
    return ClusterType.of(scope) == clusterType ? null : "Invalid resource type for scope : "
        + "resources of type " + holder.resourceType + " belong to a " + clusterType.value()
        + " scope, not to " + scope;
  }

  public static String resourcesRequestError(ResourcesRequest request) {
    // The v1 form, which judges the scope by the v1 scopeError.
    return resourcesRequestError(request, V1ValidationUtil::scopeError);
  }

  public static String resourcesRequestError(ResourcesRequest request,
                                             Function<Scope, String> scopeRule) {
    if (request == null) {
      return "ResourcesRequest should be included in the request body";
    }
    // The scope is checked first, then the pattern list; only the first failure is reported.
    String error = mdsScopeError(request.scope, scopeRule);
    if (error != null) {
      return error;
    }
    if (request.resourcePatterns == null || request.resourcePatterns.isEmpty()) {
      return "No resourcePatterns defined";
    }
    // Each pattern must pass resourcePatternError, and the first bad one ends the check.
    for (ResourcePattern pattern : request.resourcePatterns) {
      error = resourcePatternError(pattern);
      if (error != null) {
        return error;
      }
    }
    return null;
  }

  /**
   * A principal and actions, each with a valid scope (checked first), resource type and operation.
   */
  public static String authorizeRequestError(AuthorizeRequest request) {
    return authorizeRequestError(request, V1ValidationUtil::scopeError);
  }

  public static String authorizeRequestError(AuthorizeRequest request,
                                             Function<Scope, String> scopeRule) {
    if (request == null) {
      return "AuthorizeRequest should be included in the request body";
    }
    // Checked on its own so that a missing principal gets its own message instead of Invalid
    // principal : null.
    if (request.userPrincipal == null) {
      return "No userPrincipal defined";
    }
    String error = principalError(request.userPrincipal);
    if (error != null) {
      return error;
    }
    if (request.actions == null || request.actions.isEmpty()) {
      return "No actions defined";
    }
    // For each action, the scope, resource type and operation are checked in that order, so a bad
    // scope hides a bad type in the same action.
    for (Action action : request.actions) {
      if (action == null) {
        return "Invalid action : null";
      }
      error = scopeRule.apply(action.scope());
      if (error == null) {
        error = resourceTypeError(action.resourceType());
      }
      if (error == null) {
        error = operationError(action.operation());
      }
      if (error != null) {
        return error;
      }
    }
    return null;
  }

  public static String visibilityRequestsError(List<VisibilityRequest> requests) {
    // A null list fails; an empty list passes.
    if (requests == null) {
      return "VisibilityRequest List should be included in the request body";
    }
    for (VisibilityRequest request : requests) {
      // Each request needs a Kafka cluster id that is not blank after trimming.
      if (request == null || request.kafkaClusterId == null
          || request.kafkaClusterId.trim().isEmpty()) {
        return "Invalid VisibilityRequest : kafka-cluster should be defined";
      }
    }
    return null;
  }

  /**
   * Valid clusters with distinct names and scopes.
   */
  public static String clusterInfosError(List<ClusterInfo> clusters) {
    if (clusters == null) {
      return "ClusterInfo List should be included in the request body";
    }
    Set<String> names = new HashSet<>();
    Set<Scope> scopes = new HashSet<>();
    for (ClusterInfo cluster : clusters) {
      // Each cluster is validated fully before the duplicate checks, so a bad entry is reported as
      // invalid even if it also repeats a name.
      String error = clusterInfoError(cluster);
      if (error != null) {
        return "Invalid ClusterInfo List => " + error;
      }
      // Set.add returns false on a repeat, so the later of two clusters with the same name or
      // scope fails; scopes are compared by Scope's equals.
      if (!names.add(cluster.getClusterName())) {
        return "Invalid ClusterInfo List: Duplicate cluster name " + cluster.getClusterName();
      }
      if (!scopes.add(cluster.getScope())) {
        return "Invalid ClusterInfo List: Duplicate cluster scope " + cluster.getScope();
      }
    }
    return null;
  }

  public static String clusterInfoError(ClusterInfo cluster) {
    String invalid = "Invalid ClusterInfo: ";
    if (cluster == null) {
      return invalid + "ClusterInfo can not be null.";
    }
    String name = cluster.getClusterName();
    if (name == null || name.isEmpty()) {
      return invalid + "Cluster name should not be empty.";
    }
    // Checked per code point, before the length and pattern checks, so a name with a space gets
    // this message rather than the pattern one.
    if (name.codePoints().anyMatch(Character::isWhitespace)) {
      return invalid + "Cluster name should not contain whitespaces.";
    }
    if (name.getBytes(StandardCharsets.UTF_8).length > MAX_CLUSTER_NAME_BYTES) {
      return invalid + "Cluster name should not be longer than " + MAX_CLUSTER_NAME_BYTES
          + " bytes.";
    }
    if (!CLUSTER_NAME.matcher(name).matches()) {
      return invalid + "Cluster name should contain only Unicode Letters, Numbers, Marker or "
          + ".,&_+|[]/- special characters.";
    }
    // The scope must be a valid v1 scope before the protocol is judged against the cluster type.
    String error = scopeError(cluster.getScope());
    if (error != null) {
      return "Invalid ClusterInfo => " + error;
    }
    Protocol protocol = cluster.getProtocol();
    // Checked before the cluster type, so a missing protocol gets its own message.
    if (protocol == null) {
      return invalid + "Protocol can not be empty.";
    }
    // Only a scope whose single key is kafka-cluster counts as a Kafka cluster; {kafka-cluster,
    // connect-cluster} is a connect cluster and needs HTTP or HTTPS.
    if (ClusterType.of(cluster.getScope()) == ClusterType.KAFKA_CLUSTER) {
      if (!KAFKA_PROTOCOLS.contains(protocol)) {
        return invalid + "Protocol for kafka-cluster must be either SASL_PLAINTEXT or SASL_SSL.";
      }
    } else if (!HTTP_PROTOCOLS.contains(protocol)) {
      return invalid + "Protocol for non kafka clusters must be either HTTP or HTTPS.";
    }
    // An empty host list fails here, before the host loop runs.
    if (cluster.getHosts().isEmpty()) {
      return invalid + "Cluster should have at least one host.";
    }
    // Duplicates are judged by HostInfo's equals, and each host is validated before its duplicate
    // check.
    Set<HostInfo> hosts = new HashSet<>();
    for (HostInfo host : cluster.getHosts()) {
      error = hostError(host);
      if (error != null) {
        return "Invalid ClusterInfo => Invalid HostInfo: " + error;
      }
      if (!hosts.add(host)) {
        return invalid + "Duplicate host entry " + host;
      }
    }
    return null;
  }

  // a host name or an IP address (not resolved) and a port number
  private static String hostError(HostInfo host) {
    if (host == null) {
      return "HostInfo can not be null";
    }
    String name = host.getHost();
    // Passes a name that matches HOST_NAME or an IP address literal; Guava's isInetAddress parses
    // the text without any DNS lookup.
    if (name == null || !HOST_NAME.matcher(name).matches() && !InetAddresses.isInetAddress(name)) {
      return "Invalid host " + name;
    }
    // The port must be 1 to 65535, so 0 and negative values fail.
    return host.getPort() > 0 && host.getPort() <= 65535 ? null : "Invalid port " + host.getPort();
  }

  private static ClusterType clusterType(String key) {
    for (ClusterType type : ClusterType.values()) {
      // NOT_SPECIFIED is skipped, so only the keys of the four named cluster types are accepted.
      if (type != ClusterType.NOT_SPECIFIED && type.value().equals(key)) {
        return type;
      }
    }
    return null;
  }

  /**
   * Lets validate check a Scope built in a handler against the SCOPE rule; the field-annotated
   * holders below do the same for their own rules.
   */
  public static class ScopeHolder {
    @V1Valid(V1Valid.Rule.SCOPE)
    private final Scope scope;

    public ScopeHolder(Scope scope) {
      this.scope = scope;
    }
  }

  public static class OperationHolder {
    @V1Valid(V1Valid.Rule.OPERATION)
    private final Operation operation;

    public OperationHolder(Operation operation) {
      this.operation = operation;
    }
  }

  public static class ResourceTypeHolder {
    @V1Valid(V1Valid.Rule.RESOURCE_TYPE)
    private final ResourceType resourceType;

    public ResourceTypeHolder(ResourceType resourceType) {
      this.resourceType = resourceType;
    }
  }

  public static class RoleHolder {
    /**
     * The ROLE rule checks the name of this Role object.
     */
    @V1Valid(V1Valid.Rule.ROLE)
    private final Role role;

    public RoleHolder(Role role) {
      this.role = role;
    }
  }

  public static class PrincipalHolder {
    @V1Valid(V1Valid.Rule.PRINCIPAL)
    private final String principal;

    public PrincipalHolder(String principal) {
      this.principal = principal;
    }
  }

  public static class PatternTypeHolder {
    @V1Valid(V1Valid.Rule.PATTERN_TYPE)
    private final PatternType patternType;

    public PatternTypeHolder(PatternType patternType) {
      this.patternType = patternType;
    }
  }

  public static class ResourcePatternHolder {
    @V1Valid(V1Valid.Rule.RESOURCE_PATTERN)
    private final ResourcePattern resourcePattern;

    public ResourcePatternHolder(ResourcePattern resourcePattern) {
      this.resourcePattern = resourcePattern;
    }
  }

  /**
   * Annotated on the class rather than a field because the rule needs both the role and the type;
   * roleResourceTypeError reads the private fields directly, which Java allows since this class is
   * nested in the same outer class.
   */
  @V1Valid(V1Valid.Rule.ROLE_RESOURCE_TYPE)
  public static class RoleResourceTypeHolder {
    private final String role;
    private final String resourceType;

    public RoleResourceTypeHolder(String role, String resourceType) {
      this.role = role;
      this.resourceType = resourceType;
    }
  }

  /**
   * Annotated on the class for the same reason: the rule compares the scope with the resource
   * type.
   */
  @V1Valid(V1Valid.Rule.SCOPE_RESOURCE_TYPE)
  public static class ScopeResourceTypeHolder {
    private final MdsScope scope;
    private final ResourceType resourceType;

    public ScopeResourceTypeHolder(MdsScope scope, ResourceType resourceType) {
      this.scope = scope;
      this.resourceType = resourceType;
    }
  }
}
