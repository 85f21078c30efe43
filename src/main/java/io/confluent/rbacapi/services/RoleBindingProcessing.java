package io.confluent.rbacapi.services;

import static io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer.ALTER_ACCESS;
import static io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer.DESCRIBE_ACCESS;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.ManagedRoleBinding;
import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedClusterBinding;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedResourceBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AccessRules;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Role-binding lookups: which role bindings a principal has, directly or through its groups, and
 * what they let it do, as the authorizer decides.
 */
public class RoleBindingProcessing {

  /**
   * Scopes in order of their path and Kafka cluster, a Kafka cluster before the clusters in it.
   */
  public static final Comparator<Scope> SCOPE_ORDER = Comparator
      .comparing((Scope scope) -> String.join("/", scope.path()))
      .thenComparing(scope -> String.valueOf(scope.clusters().get(Scope.KAFKA_CLUSTER_TYPE)))
      .thenComparing(scope -> scope.clusters().size())
      .thenComparing(scope -> scope.clusters().toString());

  public static final Comparator<ResourcePattern> PATTERN_ORDER = Comparator
      .comparing((ResourcePattern pattern) -> pattern.resourceType().name())
      .thenComparing(ResourcePattern::name)
      .thenComparing(ResourcePattern::patternType);

  // role bindings in order of their principal, then their role
  private static final Comparator<RoleBinding> BINDING_ORDER = Comparator
      .comparing((RoleBinding binding) -> binding.principal().toString())
      .thenComparing(RoleBinding::role);

  // access operations in the order lookups list them
  private static final List<Operation> ACCESS_OPERATIONS = Arrays.asList(ALTER_ACCESS,
      DESCRIBE_ACCESS);
  private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

  private final Authorizer authorizer;
  private final AuthCache authCache;

  public RoleBindingProcessing(Authorizer authorizer, AuthCache authCache) {
    this.authorizer = authorizer;
    this.authCache = authCache;
  }

  /**
   * The principal with the groups it belongs to.
   */
  public Set<KafkaPrincipal> withGroups(KafkaPrincipal principal) {
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(principal));
    principals.add(principal);
    return principals;
  }

  /**
   * The role bindings of the principal and its groups at exactly the scope.
   */
  public Set<RoleBinding> roleBindings(KafkaPrincipal principal, Scope scope) {
    Set<Scope> scopes = Collections.singleton(scope);
    Set<RoleBinding> bindings = new HashSet<>();
    withGroups(principal).forEach(p -> bindings.addAll(authCache.rbacRoleBindings(p, scopes)));
    return bindings;
  }

  /**
   * The names of the roles bound to the principal or its groups at exactly the scope, sorted.
   */
  public List<String> roleNames(KafkaPrincipal principal, Scope scope) {
    return roleBindings(principal, scope).stream()
        .map(RoleBinding::role)
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  /**
   * The principals with the role at exactly the scope, sorted; with a resource, only those whose
   * binding covers it.
   */
  public List<String> principalsWithRole(String role, ResourcePattern resource, Scope scope) {
    return authCache.rbacRoleBindings(Collections.singleton(scope)).stream()
        .filter(binding -> binding.role().equals(role))
        .filter(binding -> resource == null || binding.resources().stream()
            .anyMatch(pattern -> AccessRules.covers(pattern, resource)))
        .map(binding -> binding.principal().toString())
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  /**
   * The resources the principal and its groups have roles on at exactly the scope: by principal,
   * the roles bound with resources and their resources.
   */
  public Map<String, Map<String, List<ResourcePattern>>> resources(KafkaPrincipal principal,
                                                                   Scope scope) {
    Map<String, Map<String, List<ResourcePattern>>> resources = new TreeMap<>();
    for (RoleBinding binding : roleBindings(principal, scope)) {
      if (!binding.resources().isEmpty()) {
        resources.computeIfAbsent(binding.principal().toString(), p -> new TreeMap<>())
            .put(binding.role(), sorted(binding.resources()));
      }
    }
    return resources;
  }

  /**
   * The role bindings of the principal and its groups by cluster scope, of clusters of the type
   * (any type if NOT_SPECIFIED or null), in {@link #SCOPE_ORDER}; each scope is given with the
   * name it is registered with, if any.
   */
  public List<ScopeRoleBindingMapping> roleBindingsByScope(KafkaPrincipal principal,
                                                           ClusterType clusterType,
                                                           Function<Scope, String> clusterNames) {
    Set<RoleBinding> bindings = new HashSet<>();
    withGroups(principal).forEach(p -> bindings.addAll(authCache.rbacRoleBindings(p)));
    return roleBindingsByScope(bindings, scope -> isOfType(scope, clusterType), clusterNames);
  }

  /**
   * The role bindings of the principal and its groups at the scope and at the scopes below it.
   */
  public Set<RoleBinding> roleBindingsBelow(KafkaPrincipal principal, Scope scope) {
    Set<RoleBinding> bindings = new HashSet<>();
    withGroups(principal).forEach(p -> bindings.addAll(authCache.rbacRoleBindingsBelow(p, scope)));
    return bindings;
  }

  /**
   * The role bindings by scope, of the scopes the filter takes, in {@link #SCOPE_ORDER}; each
   * scope is given with the name it is registered with, if any.
   */
  public List<ScopeRoleBindingMapping> roleBindingsByScope(Collection<RoleBinding> bindings,
                                                           Predicate<Scope> scopes,
                                                           Function<Scope, String> clusterNames) {
    Map<Scope, Map<String, Map<String, Collection<ResourcePattern>>>> byScope =
        new TreeMap<>(SCOPE_ORDER);
    for (RoleBinding binding : bindings) {
      if (scopes.test(binding.scope())) {
        byScope.computeIfAbsent(binding.scope(), s -> new TreeMap<>())
            .computeIfAbsent(binding.principal().toString(), s -> new TreeMap<>())
            .put(binding.role(), sorted(binding.resources()));
      }
    }
    List<ScopeRoleBindingMapping> mappings = new ArrayList<>();
    byScope.forEach((scope, byPrincipal) -> mappings.add(new ScopeRoleBindingMapping(
        new MdsScope(clusterNames.apply(scope), scope), byPrincipal)));
    return mappings;
  }

  /**
   * Where the principal may do the operation on resources of the type at the scope: on any
   * resource, on some (the patterns it is granted, without those another one covers) or none.
   */
  public OperationGuidelines guidelines(KafkaPrincipal principal, ResourceType resourceType,
                                        Operation operation, Scope scope) {
    if (ResourceType.ALL.equals(resourceType)) {
      throw new IllegalArgumentException("Guidelines are for one resource type, not "
          + resourceType);
    }
    if (allowed(principal, scope, new ResourcePattern(resourceType,
        ResourcePattern.WILDCARD_RESOURCE, PatternType.LITERAL), operation)) {
      return new OperationGuidelines(OperationsResult.ANY, Collections.emptyList());
    }
    Set<ResourcePattern> candidates = new LinkedHashSet<>();
    for (Scope s = scope; s != null; s = s.parent()) {
      roleBindings(principal, s).forEach(binding -> candidates.addAll(binding.resources()));
    }
    candidates.addAll(authCache.aclRules(scope).keySet());
    Set<ResourcePattern> granted = candidates.stream()
        .filter(pattern -> AccessRules.sameType(pattern.resourceType(), resourceType))
        .filter(pattern -> allowed(principal, scope, pattern, operation))
        .collect(Collectors.toSet());
    List<ResourcePattern> squashed = granted.stream()
        .filter(pattern -> granted.stream().noneMatch(other -> !other.equals(pattern)
            && AccessRules.covers(other, pattern)))
        .sorted(PATTERN_ORDER)
        .collect(Collectors.toList());
    return new OperationGuidelines(squashed.isEmpty() ? OperationsResult.NONE
        : OperationsResult.SOME, squashed);
  }

  /**
   * The role bindings of the principal (not its groups) for the role at exactly the scope: their
   * resources, sorted.
   */
  public List<ResourcePattern> roleResources(KafkaPrincipal principal, String role, Scope scope) {
    Set<ResourcePattern> resources = new HashSet<>();
    authCache.rbacRoleBindings(principal, Collections.singleton(scope)).stream()
        .filter(binding -> binding.role().equals(role))
        .forEach(binding -> resources.addAll(binding.resources()));
    return sorted(resources);
  }

  /**
   * Every role binding at exactly the scope, by principal and role, if the principal may
   * describe access to every resource there (none otherwise); each says whether it may also
   * alter access to every resource there.
   */
  public List<ManagedRoleBinding> managedRoleBindings(KafkaPrincipal principal, Scope scope) {
    if (!allowed(principal, scope, allResources(ResourceType.ALL), DESCRIBE_ACCESS)) {
      return Collections.emptyList();
    }
    boolean alterAll = allowed(principal, scope, allResources(ResourceType.ALL), ALTER_ACCESS);
    return roleBindingsAt(scope).stream()
        .map(binding -> new ManagedRoleBinding(binding, alterAll))
        .collect(Collectors.toList());
  }

  /**
   * The role bindings of every principal at exactly the scope that the principal may see, each
   * with whether it may change it: roles bound to the whole scope if it has DescribeAccess on
   * every resource there, and roles bound to resources (of the type, if given) on each resource
   * it has DescribeAccess on.
   */
  public ManagedRoleBindings managedRoleBindings(KafkaPrincipal principal,
                                                 ResourceType resourceType, Scope scope) {
    ManagedRoleBindings managed = new ManagedRoleBindings(scope);
    boolean describeAll = allowed(principal, scope, allResources(ResourceType.ALL),
        DESCRIBE_ACCESS);
    boolean alterAll = describeAll && allowed(principal, scope, allResources(ResourceType.ALL),
        ALTER_ACCESS);
    for (RoleBinding binding : roleBindingsAt(scope)) {
      if (binding.resources().isEmpty()) {
        if (describeAll) {
          managed.add(binding.principal(), new ManagedClusterBinding(binding.role(), alterAll));
        }
        continue;
      }
      for (ResourcePattern pattern : sorted(binding.resources())) {
        if ((resourceType == null || AccessRules.sameType(pattern.resourceType(), resourceType))
            && allowed(principal, scope, pattern, DESCRIBE_ACCESS)) {
          managed.add(binding.principal(), new ManagedResourceBinding(binding.role(), pattern,
              allowed(principal, scope, pattern, ALTER_ACCESS)));
        }
      }
    }
    return managed;
  }

  /**
   * The cluster scopes of the type (any if NOT_SPECIFIED or null) where the principal or its
   * groups have role bindings and it may describe access: to every resource or to some, in
   * {@link #SCOPE_ORDER}.
   */
  public List<Scope> managedClusters(KafkaPrincipal principal, ClusterType clusterType) {
    Set<Scope> scopes = new TreeSet<>(SCOPE_ORDER);
    for (KafkaPrincipal p : withGroups(principal)) {
      authCache.rbacRoleBindings(p).stream()
          .map(RoleBinding::scope)
          .filter(scope -> !scope.clusters().isEmpty() && isOfType(scope, clusterType))
          .forEach(scopes::add);
    }
    return scopes.stream()
        .filter(scope -> allowed(principal, scope, allResources(ResourceType.ALL),
            DESCRIBE_ACCESS) || roleBindings(principal, scope).stream()
            .flatMap(binding -> binding.resources().stream())
            .anyMatch(pattern -> allowed(principal, scope, pattern, DESCRIBE_ACCESS)))
        .collect(Collectors.toList());
  }

  /**
   * The access operations the principal has at the scope: on every resource, and on some
   * resources of each resource type of the scope's cluster (types without any left out).
   */
  public ClusterAccessInfo clusterAccess(KafkaPrincipal principal, Scope scope) {
    List<String> clusterAccess = accessOperations(principal, scope,
        Collections.singleton(allResources(ResourceType.ALL)));
    Set<ResourcePattern> bound = new HashSet<>();
    roleBindings(principal, scope).forEach(binding -> bound.addAll(binding.resources()));
    Map<String, List<String>> resourcesAccess = new TreeMap<>();
    for (ResourceType type : resourceTypes(scope)) {
      Set<ResourcePattern> patterns = bound.stream()
          .filter(pattern -> AccessRules.sameType(pattern.resourceType(), type))
          .collect(Collectors.toCollection(HashSet::new));
      patterns.add(allResources(type));
      List<String> access = accessOperations(principal, scope, patterns);
      if (!access.isEmpty()) {
        resourcesAccess.put(type.name(), access);
      }
    }
    return new ClusterAccessInfo(clusterAccess, resourcesAccess);
  }

  // every role binding at exactly the scope, in BINDING_ORDER
  private List<RoleBinding> roleBindingsAt(Scope scope) {
    List<RoleBinding> bindings = new ArrayList<>(
        authCache.rbacRoleBindings(Collections.singleton(scope)));
    bindings.sort(BINDING_ORDER);
    return bindings;
  }

  // the access operations the principal has on one of the patterns
  private List<String> accessOperations(KafkaPrincipal principal, Scope scope,
                                        Collection<ResourcePattern> patterns) {
    return ACCESS_OPERATIONS.stream()
        .filter(operation -> patterns.stream()
            .anyMatch(pattern -> allowed(principal, scope, pattern, operation)))
        .map(Operation::name)
        .collect(Collectors.toList());
  }

  // the resource types of the role policy that belong to the scope's cluster
  private List<ResourceType> resourceTypes(Scope scope) {
    Set<String> names = new TreeSet<>();
    for (Role role : authCache.rbacRoles().roles()) {
      for (AccessPolicy policy : role.accessPolicies().values()) {
        policy.allowedOperations().forEach(operations -> names.add(operations.resourceType()));
      }
    }
    MdsScope mdsScope = new MdsScope(scope);
    return names.stream()
        .map(ResourceType::new)
        .filter(type -> !ResourceType.ALL.equals(type))
        .filter(type -> V1ValidationUtil.scopeResourceTypeError(
            new V1ValidationUtil.ScopeResourceTypeHolder(mdsScope, type)) == null)
        .collect(Collectors.toList());
  }

  /**
   * Every resource of the type: a grant covers it only if it is not limited to some resources.
   */
  private static ResourcePattern allResources(ResourceType type) {
    return new ResourcePattern(type, null, PatternType.LITERAL);
  }

  private boolean allowed(KafkaPrincipal principal, Scope scope, ResourcePattern resource,
                          Operation operation) {
    return authorizer.authorize(principal, HOST,
        Collections.singletonList(new Action(scope, resource, operation))).get(0)
        == AuthorizeResult.ALLOWED;
  }

  private static boolean isOfType(Scope scope, ClusterType clusterType) {
    return clusterType == null || clusterType == ClusterType.NOT_SPECIFIED
        || ClusterType.of(scope) == clusterType;
  }

  private static List<ResourcePattern> sorted(Collection<ResourcePattern> patterns) {
    List<ResourcePattern> sorted = new ArrayList<>(patterns);
    sorted.sort(PATTERN_ORDER);
    return sorted;
  }

  /**
   * On which resources of a type an operation is allowed: any, some or none.
   */
  public enum OperationsResult {
    ANY,
    SOME,
    NONE
  }

  /**
   * Where an operation is allowed: everywhere (ANY), on the listed patterns only (SOME) or nowhere
   * (NONE).
   */
  public static class OperationGuidelines {

    @JsonProperty("result")
    public final OperationsResult operationsResult;
    @JsonProperty("resourcePatterns")
    public final List<ResourcePattern> resourcePatterns;

    @JsonCreator
    public OperationGuidelines(@JsonProperty("result") OperationsResult operationsResult,
                               @JsonProperty("resourcePatterns")
                                   List<ResourcePattern> resourcePatterns) {
      this.operationsResult = operationsResult;
      this.resourcePatterns = resourcePatterns == null ? Collections.emptyList()
          : resourcePatterns;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof OperationGuidelines)) {
        return false;
      }
      OperationGuidelines that = (OperationGuidelines) o;
      return operationsResult == that.operationsResult
          && Objects.equals(resourcePatterns, that.resourcePatterns);
    }

    @Override
    public int hashCode() {
      return Objects.hash(operationsResult, resourcePatterns);
    }

    @Override
    public String toString() {
      return "OperationGuidelines(" + operationsResult + ", " + resourcePatterns + ")";
    }
  }
}
