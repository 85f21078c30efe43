package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.entities.VisibilityResponse.ClusterVisibility;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.v1.V1Valid;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Lookups of role bindings.
 */
@Path("/security/1.0/lookup")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class V1LookupResource {

  private final AuthCache authCache;
  private final ClusterRegistryService clusterRegistryService;

  public V1LookupResource(AuthCache authCache, ClusterRegistryService clusterRegistryService) {
    this.authCache = authCache;
    this.clusterRegistryService = clusterRegistryService;
  }

  /**
   * The names of the roles bound to the principal at exactly the scope, sorted.
   */
  @POST
  @Path("principals/{principal}/roleNames")
  public List<String> roleNames(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @V1Valid(V1Valid.Rule.MDS_SCOPE) MdsScope scope) {
    return authCache.rbacRoleBindings(SecurityUtils.parseKafkaPrincipal(principal),
            Collections.singleton(clusterRegistryService.scopeOf(scope))).stream()
        .map(RoleBinding::role)
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  /**
   * Which of the requested clusters the principal can see: those where the principal, or a group
   * of the principal, has a role binding at exactly the cluster's scope. Visible clusters that
   * are registered are given with their names.
   */
  @POST
  @Path("principals/{principal}/visibility")
  public List<VisibilityResponse> visibility(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @V1Valid(V1Valid.Rule.VISIBILITY_REQUESTS) List<VisibilityRequest> requests) {
    // Whether the caller may look up another principal's visibility is for the metadata
    // authorizer to decide; it is not checked yet.
    KafkaPrincipal user = SecurityUtils.parseKafkaPrincipal(principal);
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(user));
    principals.add(user);
    List<VisibilityResponse> responses = new ArrayList<>();
    for (VisibilityRequest request : requests) {
      Scope kafkaScope = Scope.kafkaClusterScope(request.kafkaClusterId);
      responses.add(new VisibilityResponse(
          visibility(principals, request.kafkaClusterId, kafkaScope),
          visibilities(principals, request.kafkaClusterId, ClusterType.CONNECT_CLUSTER,
              request.connectClusterIds),
          visibilities(principals, request.kafkaClusterId, ClusterType.SCHEMA_REGISTRY_CLUSTER,
              request.schemaRegistryClusterIds),
          visibilities(principals, request.kafkaClusterId, ClusterType.KSQL_CLUSTER,
              request.ksqlClusterIds)));
    }
    return responses;
  }

  private List<ClusterVisibility> visibilities(Set<KafkaPrincipal> principals,
                                               String kafkaClusterId, ClusterType type,
                                               List<String> ids) {
    return ids.stream()
        .map(id -> visibility(principals, id, new Scope.Builder()
            .withKafkaCluster(kafkaClusterId)
            .withCluster(type.value(), id)
            .build()))
        .collect(Collectors.toList());
  }

  private ClusterVisibility visibility(Set<KafkaPrincipal> principals, String id, Scope scope) {
    Set<Scope> scopes = Collections.singleton(scope);
    boolean visible = principals.stream()
        .anyMatch(principal -> !authCache.rbacRoleBindings(principal, scopes).isEmpty());
    return new ClusterVisibility(id, visible ? clusterRegistryService.nameOf(scope) : null,
        visible);
  }
}
