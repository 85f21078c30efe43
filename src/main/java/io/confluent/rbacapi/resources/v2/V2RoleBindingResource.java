/*
 * Serves the v2alpha1 endpoints that change or read one principal's role bindings. Adding a role,
 * removing a role and adding resources check the role name against the role policy in the cache,
 * then hand the same arguments to the API 1.0 resource. Removing all roles and listing a role's
 * resources do their own work. They first turn the request's scope or cluster name into a Scope
 * for the caller, then authorize the caller on that scope, and only then read or write bindings.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.resources.v1.V1RoleBindingResource;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.rbacapi.utils.Principals;
import io.confluent.rbacapi.validation.v1.V1Valid;
import io.confluent.rbacapi.validation.v2.V2ValidationUtil;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Changes of a principal's role bindings as in API 1.0, with the roles of the MDS's role policy,
 * and the removal of all its role bindings at a scope and the scopes below it.
 */
@Path("/security/v2alpha1/principals/{principal}/roles")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class V2RoleBindingResource {

  /**
   * API 1.0 resource that does the writes for the three endpoints that delegate, after the v2 role
   * name check.
   */
  private final V1RoleBindingResource v1;
  private final AuthWriter writer;
  /**
   * Supplies both the current role policy for name checks and the bindings found below a scope
   * when all roles are removed.
   */
  private final AuthCache authCache;
  private final RoleBindingProcessing processing;
  private final ClusterRegistryService clusterRegistryService;
  /**
   * Authorizes the endpoints this class implements itself; the delegating endpoints leave
   * authorization to the v1 resource.
   */
  private final SecurityMetadataAuthorizer metadataAuthorizer;

  public V2RoleBindingResource(V1RoleBindingResource v1, AuthWriter writer, AuthCache authCache,
                               RoleBindingProcessing processing,
                               ClusterRegistryService clusterRegistryService,
                               SecurityMetadataAuthorizer metadataAuthorizer) {
    this.v1 = v1;
    this.writer = writer;
    this.authCache = authCache;
    this.processing = processing;
    this.clusterRegistryService = clusterRegistryService;
    this.metadataAuthorizer = metadataAuthorizer;
  }

  @POST
  @Path("{roleName}")
  public void addClusterRole(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @PathParam("roleName") String roleName,
      @V1Valid(V1Valid.Rule.V2_MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) throws ExecutionException, InterruptedException {
    // The name is checked against the role policy as the cache holds it now, before v1 is called.
    V2ValidationUtil.checkRoleName(authCache.rbacRoles(), roleName);
    v1.addClusterRole(principal, roleName, scope, context);
  }

  @DELETE
  @Path("{roleName}")
  public void removeRole(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @PathParam("roleName") String roleName,
      @V1Valid(V1Valid.Rule.V2_MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) throws ExecutionException, InterruptedException {
    V2ValidationUtil.checkRoleName(authCache.rbacRoles(), roleName);
    v1.removeRole(principal, roleName, scope, context);
  }

  /**
   * Removes the principal's role bindings at the scope and at the scopes below it; the caller
   * needs Alter on the scope's security metadata.
   */
  @DELETE
  public void removeAllRoles(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @V1Valid(V1Valid.Rule.V2_MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) throws ExecutionException, InterruptedException {
    // The caller is needed to resolve the scope: a cluster name in the body resolves only if this
    // caller may see that registered cluster, otherwise the request ends as not found.
    KafkaPrincipal caller = Principals.caller(context);
    Scope removalScope = clusterRegistryService.scopeOf(scope, caller);
    // Authorization comes before the bindings are read, so a caller without Alter on the resolved
    // scope causes no removal at all.
    metadataAuthorizer.authorizeSecurityMetadataAccess(context, removalScope,
        SecurityMetadataAuthorizer.ALTER);
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    // Each binding is removed with its own role and scope, so one made at a nested scope is
    // removed where it was made, not at the requested scope. Each write is awaited before the next
    // starts. A failing one throws ExecutionException out of the loop, which keeps the earlier
    // removals and skips the rest.
    for (RoleBinding binding : authCache.rbacRoleBindingsBelow(subject, removalScope)) {
      writer.removeRoleBinding(Optional.of(caller), subject, binding.role(), binding.scope())
          .toCompletableFuture().get();
    }
  }

  /**
   * The resources the role is bound to for the principal (not its groups) at exactly the scope.
   */
  @POST
  @Path("{roleName}/resources")
  public List<ResourcePattern> roleResources(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @PathParam("roleName") String roleName,
      @V1Valid(V1Valid.Rule.V2_MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) {
    // Unlike the delegating endpoints, this one checks the name and then answers itself instead of
    // passing on to v1.
    V2ValidationUtil.checkRoleName(authCache.rbacRoles(), roleName);
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    Scope lookupScope = clusterRegistryService.scopeOf(scope, Principals.caller(context));
    // Checks that the caller may look up this subject's bindings at the resolved scope before any
    // resources are read.
    metadataAuthorizer.authorizeLookup(context, subject, lookupScope);
    return processing.roleResources(subject, roleName, lookupScope);
  }

  @POST
  @Path("{roleName}/bindings")
  public void addResources(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @PathParam("roleName") String roleName,
      @V1Valid(V1Valid.Rule.V2_RESOURCES_REQUEST) ResourcesRequest request,
      @Context SecurityContext context) throws ExecutionException, InterruptedException {
    V2ValidationUtil.checkRoleName(authCache.rbacRoles(), roleName);
    v1.addResources(principal, roleName, request, context);
  }
}
