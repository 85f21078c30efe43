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
 * Decides who may change the cluster registry and how much of each cluster a principal sees.
 */
public class ClusterRegistryGatekeeper {

  public enum Access { FULL, REDACTED, NONE }

  private static final ResourceType CLUSTER = new ResourceType("Cluster");
  private static final String CLUSTER_RESOURCE_NAME = "kafka-cluster";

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
    return allowed(principal, metadataScope) || allowed(principal, scope);
  }

  public Access access(KafkaPrincipal principal, ClusterInfo cluster) {
    if (canWrite(principal, cluster.getScope())) {
      return Access.FULL;
    }
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(principal));
    principals.add(principal);
    Set<Scope> scopes = Collections.singleton(cluster.getScope());
    boolean bound = principals.stream()
        .anyMatch(p -> !authCache.rbacRoleBindings(p, scopes).isEmpty());
    return bound ? Access.REDACTED : Access.NONE;
  }

  private boolean allowed(KafkaPrincipal principal, Scope scope) {
    Action action = new Action(scope, CLUSTER, CLUSTER_RESOURCE_NAME, Operation.ALL);
    return authorizer.authorize(principal, null, Collections.singletonList(action)).get(0)
        == AuthorizeResult.ALLOWED;
  }
}
