package io.confluent.rbacapi.services;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides who may change the cluster registry and how much of each cluster a principal sees,
 * through the authorizer, on the cluster resource of the metadata cluster or of exactly the
 * registered cluster's scope:
 * <ul>
 * <li>all operations on the metadata cluster (super users, SystemAdmin there) let a principal
 * change and fully see every cluster;</li>
 * <li>Alter on the cluster's scope (SystemAdmin, ClusterAdmin) lets it change and fully see that
 * cluster, Describe there (e.g. Operator) lets it fully see it;</li>
 * <li>any other role binding of the principal or its groups at exactly the cluster's scope lets
 * it see the cluster redacted.</li>
 * </ul>
 */
public class ClusterRegistryGatekeeper {

  public enum Access { FULL, REDACTED, NONE }

  private static final ResourceType CLUSTER = new ResourceType("Cluster");
  private static final String CLUSTER_RESOURCE_NAME = "kafka-cluster";
  private static final Operation ALTER = new Operation("Alter");
  private static final Operation DESCRIBE = new Operation("Describe");

  private final Authorizer authorizer;
  private final AuthCache authCache;
  private final Scope metadataScope;

  public ClusterRegistryGatekeeper(Authorizer authorizer, AuthCache authCache,
                                   String metadataClusterId) {
    this.authorizer = authorizer;
    this.authCache = authCache;
    this.metadataScope = Scope.kafkaClusterScope(metadataClusterId);
  }

  public boolean canWrite(KafkaPrincipal principal, Scope scope) {
    return allowed(principal, metadataScope, Operation.ALL) || allowed(principal, scope, ALTER);
  }

  public Access access(KafkaPrincipal principal, ClusterInfo cluster) {
    Scope scope = cluster.getScope();
    if (canWrite(principal, scope) || allowed(principal, scope, DESCRIBE)) {
      return Access.FULL;
    }
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(principal));
    principals.add(principal);
    Set<Scope> scopes = Collections.singleton(scope);
    boolean bound = principals.stream()
        .anyMatch(p -> !authCache.rbacRoleBindings(p, scopes).isEmpty());
    return bound ? Access.REDACTED : Access.NONE;
  }

  private boolean allowed(KafkaPrincipal principal, Scope scope, Operation operation) {
    Action action = new Action(scope, CLUSTER, CLUSTER_RESOURCE_NAME, operation);
    return authorizer.authorize(principal, null, Collections.singletonList(action)).get(0)
        == AuthorizeResult.ALLOWED;
  }
}
