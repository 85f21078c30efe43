package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.entities.VisibilityResponse.ClusterVisibility;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.rbacapi.services.RoleBindingProcessing.OperationGuidelines;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.utils.Principals;
import io.confluent.rbacapi.validation.v1.V1Valid;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Lookups of role bindings. Anyone may look up their own; the role bindings of others at a scope
 * need Describe on its security metadata (across clusters, on the metadata cluster's).
 */
@Path("/security/1.0/lookup")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class V1LookupResource {

  private final RoleBindingProcessing processing;
  private final ClusterRegistryService clusterRegistryService;
  private final SecurityMetadataAuthorizer metadataAuthorizer;

  public V1LookupResource(RoleBindingProcessing processing,
                          ClusterRegistryService clusterRegistryService,
                          SecurityMetadataAuthorizer metadataAuthorizer) {
    this.processing = processing;
    this.clusterRegistryService = clusterRegistryService;
    this.metadataAuthorizer = metadataAuthorizer;
  }

  /**
   * The names of the roles bound to the principal or its groups at exactly the scope, sorted.
   */
  @POST
  @Path("principals/{principal}/roleNames")
  public List<String> roleNames(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @V1Valid(V1Valid.Rule.MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    Scope lookupScope = scopeOf(scope, context);
    authorizeLookup(context, subject, lookupScope);
    return processing.roleNames(subject, lookupScope);
  }

  /**
   * The principals bound to the role at exactly the scope.
   */
  @POST
  @Path("role/{roleName}")
  public List<String> principalsWithRole(
      @PathParam("roleName") @V1Valid(V1Valid.Rule.ROLE) String roleName,
      @V1Valid(V1Valid.Rule.MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    Scope lookupScope = scopeOf(scope, context);
    metadataAuthorizer.authorizeSecurityMetadataAccess(context, lookupScope,
        SecurityMetadataAuthorizer.DESCRIBE);
    return processing.principalsWithRole(roleName, null, lookupScope);
  }

  /**
   * The principals bound to the role on the resource at exactly the scope; the caller needs
   * DescribeAccess on the resource.
   */
  @POST
  @Path("role/{roleName}/resource/{resourceType}/name/{resourceName}")
  public List<String> principalsWithRoleOnResource(
      @PathParam("roleName") @V1Valid(V1Valid.Rule.ROLE) String roleName,
      @PathParam("resourceType") @V1Valid(V1Valid.Rule.RESOURCE_TYPE) ResourceType resourceType,
      @PathParam("resourceName") String resourceName,
      @V1Valid(V1Valid.Rule.MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    Scope lookupScope = scopeOf(scope, context);
    ResourcePattern resource = new ResourcePattern(resourceType, resourceName,
        PatternType.LITERAL);
    metadataAuthorizer.authorizeResourceAccess(context, lookupScope,
        Collections.singleton(resource), SecurityMetadataAuthorizer.DESCRIBE_ACCESS);
    return processing.principalsWithRole(roleName, resource, lookupScope);
  }

  /**
   * By principal (the given one and its groups), the roles bound with resources at exactly the
   * scope and their resources.
   */
  @POST
  @Path("principal/{principal}/resources")
  public Map<String, Map<String, List<ResourcePattern>>> resources(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @V1Valid(V1Valid.Rule.MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    Scope lookupScope = scopeOf(scope, context);
    authorizeLookup(context, subject, lookupScope);
    return processing.resources(subject, lookupScope);
  }

  /**
   * The role bindings of the principal and its groups, by the scope of each cluster they are in.
   */
  @GET
  @Path("rolebindings/principal/{principal}")
  public List<ScopeRoleBindingMapping> rolebindingsForKnownClusters(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @QueryParam("clusterType") ClusterType clusterType,
      @Context SecurityContext context) {
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    authorizeLookup(context, subject, null);
    return processing.roleBindingsByScope(subject, clusterType, clusterRegistryService::nameOf);
  }

  /**
   * Where the principal may create resources of the type, or manage access to them.
   */
  @POST
  @Path("principal/{principal}/resourceType/{resourceType}/operation/"
      + "{operation: Create|AlterAccess}")
  public OperationGuidelines guidelines(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @PathParam("resourceType") ResourceType resourceType,
      @PathParam("operation") Operation operation,
      @V1Valid(V1Valid.Rule.MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    Scope lookupScope = scopeOf(scope, context);
    authorizeLookup(context, subject, lookupScope);
    return processing.guidelines(subject, resourceType, operation, lookupScope);
  }

  /**
   * The role bindings at exactly the scope that the principal may see and manage.
   */
  @POST
  @Path("managed/resources/principal/{principal}")
  public ManagedRoleBindings managedRoleBindings(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @QueryParam("resourceType") ResourceType resourceType,
      @V1Valid(V1Valid.Rule.MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    Scope lookupScope = scopeOf(scope, context);
    authorizeLookup(context, subject, lookupScope);
    return processing.managedRoleBindings(subject, resourceType, lookupScope);
  }

  /**
   * The clusters (of the type, if given) where the principal may see who has access.
   */
  @GET
  @Path("managed/clusters/principal/{principal}")
  public List<MdsScope> managedClusters(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @QueryParam("clusterType") ClusterType clusterType,
      @Context SecurityContext context) {
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    authorizeLookup(context, subject, null);
    return processing.managedClusters(subject, clusterType).stream()
        .map(MdsScope::new)
        .collect(Collectors.toList());
  }

  /**
   * The access operations of the principal at the scope: on the cluster and by resource type.
   */
  @POST
  @Path("managed/clusters/access/principal/{principal}")
  public ClusterAccessInfo clusterAccess(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @V1Valid(V1Valid.Rule.MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    Scope lookupScope = scopeOf(scope, context);
    authorizeLookup(context, subject, lookupScope);
    return processing.clusterAccess(subject, lookupScope);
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
      @V1Valid(V1Valid.Rule.VISIBILITY_REQUESTS) List<VisibilityRequest> requests,
      @Context SecurityContext context) {
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    authorizeLookup(context, subject, null);
    List<VisibilityResponse> responses = new ArrayList<>();
    for (VisibilityRequest request : requests) {
      responses.add(new VisibilityResponse(
          visibility(subject, request.kafkaClusterId, Scope.kafkaClusterScope(
              request.kafkaClusterId)),
          visibilities(subject, request.kafkaClusterId, ClusterType.CONNECT_CLUSTER,
              request.connectClusterIds),
          visibilities(subject, request.kafkaClusterId, ClusterType.SCHEMA_REGISTRY_CLUSTER,
              request.schemaRegistryClusterIds),
          visibilities(subject, request.kafkaClusterId, ClusterType.KSQL_CLUSTER,
              request.ksqlClusterIds)));
    }
    return responses;
  }

  private List<ClusterVisibility> visibilities(KafkaPrincipal principal, String kafkaClusterId,
                                               ClusterType type, List<String> ids) {
    return ids.stream()
        .map(id -> visibility(principal, id, new Scope.Builder()
            .withKafkaCluster(kafkaClusterId)
            .withCluster(type.value(), id)
            .build()))
        .collect(Collectors.toList());
  }

  private ClusterVisibility visibility(KafkaPrincipal principal, String id, Scope scope) {
    boolean visible = !processing.roleBindings(principal, scope).isEmpty();
    return new ClusterVisibility(id, visible ? clusterRegistryService.nameOf(scope) : null,
        visible);
  }

  private Scope scopeOf(MdsScope scope, SecurityContext context) {
    return clusterRegistryService.scopeOf(scope, Principals.caller(context));
  }

  private void authorizeLookup(SecurityContext context, KafkaPrincipal subject, Scope scope) {
    metadataAuthorizer.authorizeLookup(context, subject, scope);
  }
}
