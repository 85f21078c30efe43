package io.confluent.rbacapi.authorizer;

import io.confluent.rbacapi.utils.Principals;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides what the caller of the MDS may do with security metadata: describe or alter the
 * role bindings of a scope (Describe/Alter on SecurityMetadata), manage access to resources
 * (DescribeAccess/AlterAccess on them) and manage ACLs. Checks run as from the MDS host itself.
 */
public class SecurityMetadataAuthorizer {

  public static final Operation DESCRIBE = new Operation("Describe");
  public static final Operation ALTER = new Operation("Alter");
  public static final Operation DESCRIBE_ACCESS = new Operation("DescribeAccess");
  public static final Operation ALTER_ACCESS = new Operation("AlterAccess");

  public static final ResourcePattern SECURITY_METADATA =
      new ResourcePattern("SecurityMetadata", "security-metadata", PatternType.LITERAL);
  public static final ResourcePattern KAFKA_CLUSTER =
      new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL);

  private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

  private final Authorizer authorizer;
  private final Scope metadataScope;

  /**
   * Checks through the given authorizer (the MDS's embedded authorizer, whose super users may
   * do everything) with the metadata cluster's scope as the default scope.
   */
  public SecurityMetadataAuthorizer(Authorizer authorizer, Scope metadataScope) {
    this.authorizer = authorizer;
    this.metadataScope = metadataScope;
  }

  /**
   * Anyone may authorize actions for themselves; for another principal the caller needs
   * DescribeAccess on every resource of the actions. Actions must name literal resources.
   */
  public void authorizeAuthorizeRequest(SecurityContext context, KafkaPrincipal subject,
                                        List<Action> actions) {
    for (Action action : actions) {
      if (action.resourcePattern().patternType() != PatternType.LITERAL) {
        throw new IllegalArgumentException("Only literal resources can be authorized: " + action);
      }
    }
    KafkaPrincipal caller = Principals.caller(context);
    if (caller.equals(subject)) {
      return;
    }
    authorize(caller, actions.stream()
        .map(action -> new Action(action.scope(), action.resourcePattern(), DESCRIBE_ACCESS))
        .collect(Collectors.toList()));
  }

  /**
   * The answers of the authorize endpoint: super users' rights count only for the security
   * metadata and for access operations, not for the resources of the clusters.
   */
  public List<AuthorizeResult> authorizeForSubject(KafkaPrincipal subject, String host,
                                                   List<Action> actions) {
    if (!(authorizer instanceof EmbeddedAuthorizer)) {
      return authorizer.authorize(subject, host, actions);
    }
    EmbeddedAuthorizer embeddedAuthorizer = (EmbeddedAuthorizer) authorizer;
    List<AuthorizeResult> results =
        new ArrayList<>(embeddedAuthorizer.authorizeAccessRules(subject, host, actions));
    if (embeddedAuthorizer.isSuperUser(subject)) {
      for (int i = 0; i < actions.size(); i++) {
        Action action = actions.get(i);
        if (action.resourceType().equals(SECURITY_METADATA.resourceType())
            || action.operation().equals(DESCRIBE_ACCESS)
            || action.operation().equals(ALTER_ACCESS)) {
          results.set(i, AuthorizeResult.ALLOWED);
        }
      }
    }
    return results;
  }

  public void authorizeSecurityMetadataAccess(SecurityContext context, Operation operation) {
    authorizeSecurityMetadataAccess(context, metadataScope, operation);
  }

  public void authorizeSecurityMetadataAccess(SecurityContext context, Scope scope,
                                              Operation operation) {
    authorize(Principals.caller(context), List.of(new Action(scope, SECURITY_METADATA, operation)));
  }

  /**
   * The caller may look up its own role bindings, and others' with Describe on the security
   * metadata of the scope (without a scope, of the metadata cluster).
   */
  public void authorizeLookup(SecurityContext context, KafkaPrincipal subject, Scope scope) {
    if (!Principals.caller(context).equals(subject)) {
      authorizeSecurityMetadataAccess(context, scope == null ? metadataScope : scope, DESCRIBE);
    }
  }

  /**
   * The scopes where the caller may see the role bindings of the subject in a lookup at the
   * scope and the scopes below it: all for itself, otherwise those where it may describe the
   * security metadata. Unless it may at the scope, it needs to at one of the scopes below it
   * where it has role bindings.
   */
  public Predicate<Scope> authorizeLookupBelow(SecurityContext context, KafkaPrincipal subject,
                                               Scope scope, Collection<Scope> callerScopes) {
    KafkaPrincipal caller = Principals.caller(context);
    if (caller.equals(subject)) {
      return s -> true;
    }
    Predicate<Scope> visible = s -> allowed(caller, List.of(new Action(s, SECURITY_METADATA,
        DESCRIBE)));
    if (!visible.test(scope) && callerScopes.stream().noneMatch(visible)) {
      throw new AuthorizationException(caller + " may not look up role bindings in " + scope);
    }
    return visible;
  }

  public void authorizeResourceAccess(SecurityContext context, Scope scope,
                                      Collection<ResourcePattern> resources,
                                      Operation accessOperation) {
    authorize(Principals.caller(context), resources.stream()
        .map(resource -> new Action(scope, resource, accessOperation))
        .collect(Collectors.toList()));
  }

  /**
   * The caller needs the access operation on every pattern the filters select; a filter
   * without a name selects every resource of its type, which only cluster-wide grants cover.
   */
  public void authorizeFilteredAccess(SecurityContext context, Scope scope,
                                      Collection<ResourcePatternFilter> filters,
                                      Operation accessOperation) {
    List<ResourcePattern> resources = new ArrayList<>();
    for (ResourcePatternFilter filter : filters) {
      PatternType patternType = filter.patternType();
      if (filter.name() == null || patternType == PatternType.LITERAL
          || patternType == PatternType.PREFIXED) {
        resources.add(new ResourcePattern(filter.resourceType(), filter.name(),
            filter.name() == null ? PatternType.LITERAL : patternType));
      } else {
        resources.add(new ResourcePattern(filter.resourceType(), filter.name(),
            PatternType.LITERAL));
        resources.add(new ResourcePattern(filter.resourceType(), filter.name(),
            PatternType.PREFIXED));
      }
    }
    authorizeResourceAccess(context, scope, resources, accessOperation);
  }

  /**
   * True if the caller may manage ACLs of the Kafka cluster (the ACL operation on the cluster
   * resource) or manage access to the resource (the access operation on it).
   */
  public boolean aclAccess(SecurityContext context, Scope scope, ResourcePattern resource,
                           Operation aclOperation, Operation accessOperation) {
    KafkaPrincipal caller = Principals.caller(context);
    return allowed(caller, List.of(new Action(scope, KAFKA_CLUSTER, aclOperation)))
        || allowed(caller, List.of(new Action(scope, resource, accessOperation)));
  }

  public void authorizeAclAccess(SecurityContext context, Scope scope, ResourcePattern resource,
                                 Operation aclOperation, Operation accessOperation) {
    if (!aclAccess(context, scope, resource, aclOperation, accessOperation)) {
      throw new AuthorizationException("Access denied to ACLs of " + resource + " in " + scope);
    }
  }

  private void authorize(KafkaPrincipal caller, List<Action> actions) {
    if (!allowed(caller, actions)) {
      throw new AuthorizationException(caller + " is not authorized for " + actions);
    }
  }

  private boolean allowed(KafkaPrincipal caller, List<Action> actions) {
    return authorizer.authorize(caller, HOST, actions).stream()
        .allMatch(result -> result == AuthorizeResult.ALLOWED);
  }
}
