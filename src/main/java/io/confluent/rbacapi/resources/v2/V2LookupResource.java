/*
 * Serves the v2alpha1 lookup endpoints. Five endpoints delegate to V1LookupResource, adding v2
 * scope validation; two of these first check the role name against the cache's role policy. The
 * other two resolve the scope through the cluster registry and hand the work to
 * RoleBindingProcessing. For the per-principal lookup, the metadata authorizer turns the caller's
 * own bindings into a predicate that filters which of the subject's scopes are returned.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.entities.ManagedRoleBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.resources.v1.V1LookupResource;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.utils.Principals;
import io.confluent.rbacapi.validation.v1.V1Valid;
import io.confluent.rbacapi.validation.v2.V2ValidationUtil;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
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

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Lookups of role bindings as in API 1.0, with the roles of the MDS's role policy; and the role
 * bindings of a principal at a scope and the scopes below it, and those the caller manages at a
 * scope.
 */
@Path("/security/v2alpha1/lookup")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class V2LookupResource {

  /**
   * This is the target of the five delegating endpoints; around it, this class adds only
   * validation.
   */
  private final V1LookupResource v1;
  private final AuthCache authCache;
  private final RoleBindingProcessing processing;
  private final ClusterRegistryService clusterRegistryService;
  private final SecurityMetadataAuthorizer metadataAuthorizer;

  public V2LookupResource(V1LookupResource v1, AuthCache authCache,
                          RoleBindingProcessing processing,
                          ClusterRegistryService clusterRegistryService,
                          SecurityMetadataAuthorizer metadataAuthorizer) {
    this.v1 = v1;
    this.authCache = authCache;
    this.processing = processing;
    this.clusterRegistryService = clusterRegistryService;
    this.metadataAuthorizer = metadataAuthorizer;
  }

  @POST
  @Path("principals/{principal}/roleNames")
  public List<String> roleNames(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @V1Valid(V1Valid.Rule.V2_MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    // Only the scope validation rule differs from v1; principal and scope are passed on as
    // received.
    return v1.roleNames(principal, scope, context);
  }

  @POST
  @Path("role/{roleName}")
  public List<String> principalsWithRole(
      @PathParam("roleName") String roleName,
      @V1Valid(V1Valid.Rule.V2_MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    // The path role name carries no validation annotation, so it is checked here against the roles
    // the cache currently holds, before delegating.
    V2ValidationUtil.checkRoleName(authCache.rbacRoles(), roleName);
    return v1.principalsWithRole(roleName, scope, context);
  }

  @POST
  @Path("role/{roleName}/resource/{resourceType}/name/{resourceName}")
  public List<String> principalsWithRoleOnResource(
      @PathParam("roleName") String roleName,
      @PathParam("resourceType") @V1Valid(V1Valid.Rule.RESOURCE_TYPE) ResourceType resourceType,
      @PathParam("resourceName") String resourceName,
      @V1Valid(V1Valid.Rule.V2_MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    V2ValidationUtil.checkRoleName(authCache.rbacRoles(), roleName);
    // This makes the same role-name check as principalsWithRole. The resource type is validated by
    // its annotation, but the resource name is not.
    return v1.principalsWithRoleOnResource(roleName, resourceType, resourceName, scope, context);
  }

  @POST
  @Path("principal/{principal}/resources")
  public Map<String, Map<String, List<ResourcePattern>>> resources(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @V1Valid(V1Valid.Rule.V2_MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    return v1.resources(principal, scope, context);
  }

  @GET
  @Path("rolebindings/principal/{principal}")
  public List<ScopeRoleBindingMapping> rolebindingsForKnownClusters(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @QueryParam("clusterType") ClusterType clusterType,
      @Context SecurityContext context) {
    // This GET variant takes no scope body. The cluster type is null when the query parameter is
    // absent and is passed to v1 as is.
    return v1.rolebindingsForKnownClusters(principal, clusterType, context);
  }

  /**
   * The role bindings of the principal and its groups at the scope and at the scopes below it,
   * at the scopes where the caller may see them.
   */
  @POST
  @Path("rolebindings/principal/{principal}")
  public List<ScopeRoleBindingMapping> rolebindingsForPrincipalInScope(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @V1Valid(V1Valid.Rule.V2_MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    KafkaPrincipal caller = Principals.caller(context);
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    // The scope is resolved once, with the caller, and used for both the caller's bindings and the
    // subject's.
    Scope lookupScope = clusterRegistryService.scopeOf(scope, caller);
    // The scopes of the caller's own bindings at and below the lookup scope go to
    // authorizeLookupBelow. The predicate it returns decides which scopes of the subject's
    // bindings may appear in the result.
    Predicate<Scope> visible = metadataAuthorizer.authorizeLookupBelow(context, subject,
        lookupScope, processing.roleBindingsBelow(caller, lookupScope).stream()
            .map(RoleBinding::scope).collect(Collectors.toSet()));
    // The subject's bindings at and below the scope are grouped per scope and filtered by the
    // predicate, with nameOf passed as the naming function for scopes.
    return processing.roleBindingsByScope(processing.roleBindingsBelow(subject, lookupScope),
        visible, clusterRegistryService::nameOf);
  }

  /**
   * Every role binding at exactly the scope, if the caller may manage access to everything there.
   */
  @POST
  @Path("managed/rolebindings")
  public List<ManagedRoleBinding> managedRoleBindings(
      @V1Valid(V1Valid.Rule.V2_MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    KafkaPrincipal caller = Principals.caller(context);
    // The caller goes to managedRoleBindings with the resolved scope, so any check of the caller's
    // rights happens inside that call.
    return processing.managedRoleBindings(caller, clusterRegistryService.scopeOf(scope, caller));
  }
}
