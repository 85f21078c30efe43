/*
 * Changes the role bindings of the principal and role named in the path. Each method first
 * resolves the request scope through the cluster registry, then checks the caller's rights with
 * the metadata authorizer, and only then writes through AuthWriter. Whole-scope bindings on the
 * base path check Alter on the scope's security metadata. Resource bindings on the bindings path
 * first validate each pattern's resource type against the role and scope, then check AlterAccess.
 * Each write is awaited, so the HTTP call returns only after the write stage completes.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.utils.Principals;
import io.confluent.rbacapi.validation.v1.V1Valid;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Changes of a principal's role bindings: roles bound to a whole scope, which need Alter on the
 * scope's security metadata, and roles bound to resources, which need AlterAccess on the resources
 * (a replace also on those it unbinds). Changes are written for the caller.
 */
@Path("/security/1.0/principals/{principal}/roles/{roleName}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class V1RoleBindingResource {

  private final AuthWriter writer;
  private final AuthCache authCache;
  private final ClusterRegistryService clusterRegistryService;
  private final SecurityMetadataAuthorizer metadataAuthorizer;

  public V1RoleBindingResource(AuthWriter writer, AuthCache authCache,
                               ClusterRegistryService clusterRegistryService,
                               SecurityMetadataAuthorizer metadataAuthorizer) {
    this.writer = writer;
    this.authCache = authCache;
    this.clusterRegistryService = clusterRegistryService;
    this.metadataAuthorizer = metadataAuthorizer;
  }

  @POST
  public void addClusterRole(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @PathParam("roleName") @V1Valid(V1Valid.Rule.ROLE) String roleName,
      @V1Valid(V1Valid.Rule.MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) throws ExecutionException, InterruptedException {
    // The scope must be resolved before authorizing, because the Alter check is made against the
    // same resolved Scope that the binding is written to.
    Scope bindingScope = clusterRegistryService.scopeOf(scope, Principals.caller(context));
    metadataAuthorizer.authorizeSecurityMetadataAccess(context, bindingScope,
        SecurityMetadataAuthorizer.ALTER);
    // The caller, wrapped in an Optional, is passed as the author of the change, separately from
    // the path principal whose binding is added.
    await(writer.addClusterRoleBinding(caller(context),
        SecurityUtils.parseKafkaPrincipal(principal), roleName, bindingScope));
  }

  @DELETE
  public void removeRole(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @PathParam("roleName") @V1Valid(V1Valid.Rule.ROLE) String roleName,
      @V1Valid(V1Valid.Rule.MDS_SCOPE) MdsScope scope,
      @Context SecurityContext context) throws ExecutionException, InterruptedException {
    Scope bindingScope = clusterRegistryService.scopeOf(scope, Principals.caller(context));
    metadataAuthorizer.authorizeSecurityMetadataAccess(context, bindingScope,
        SecurityMetadataAuthorizer.ALTER);
    // Follows the same order as addClusterRole: resolve the scope, check Alter, then remove this
    // role's binding for the principal at the resolved scope.
    await(writer.removeRoleBinding(caller(context), SecurityUtils.parseKafkaPrincipal(principal),
        roleName, bindingScope));
  }

  @POST
  @Path("bindings")
  public void addResources(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @PathParam("roleName") @V1Valid(V1Valid.Rule.ROLE) String roleName,
      @V1Valid(V1Valid.Rule.RESOURCES_REQUEST) ResourcesRequest request,
      @Context SecurityContext context) throws ExecutionException, InterruptedException {
    // Resolves the scope and rejects role or scope and resource-type mismatches before any
    // authorization or write takes place.
    Scope scope = resourcesScope(context, roleName, request);
    // Only the requested patterns are checked, because an add touches no other resources.
    authorizeAlterAccess(context, scope, request.resourcePatterns);
    await(writer.addResourceRoleBinding(caller(context),
        SecurityUtils.parseKafkaPrincipal(principal), roleName, scope, request.resourcePatterns));
  }

  @PUT
  @Path("bindings")
  public void setResources(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @PathParam("roleName") @V1Valid(V1Valid.Rule.ROLE) String roleName,
      @V1Valid(V1Valid.Rule.RESOURCES_REQUEST) ResourcesRequest request,
      @Context SecurityContext context) throws ExecutionException, InterruptedException {
    Scope scope = resourcesScope(context, roleName, request);
    KafkaPrincipal subject = SecurityUtils.parseKafkaPrincipal(principal);
    // A replace binds the requested patterns and unbinds the ones bound now, so AlterAccess is
    // checked on the union. Example: currently bound {topic A, topic B} and requested {topic B,
    // topic C} gives the checked set {A, B, C}, because A is dropped and C is added.
    Set<ResourcePattern> changed = new HashSet<>(request.resourcePatterns);
    // Only bindings of this subject at exactly this scope are read, and bindings of other roles
    // are filtered out, so their resources do not join the checked set.
    authCache.rbacRoleBindings(subject, Collections.singleton(scope)).stream()
        .filter(binding -> binding.role().equals(roleName))
        .forEach(binding -> changed.addAll(binding.resources()));
    authorizeAlterAccess(context, scope, changed);
    // The write receives only the requested patterns; the union was built just for the
    // authorization check.
    await(writer.replaceResourceRoleBinding(caller(context), subject, roleName, scope,
        request.resourcePatterns));
  }

  @DELETE
  @Path("bindings")
  public void removeResources(
      @PathParam("principal") @V1Valid(V1Valid.Rule.PRINCIPAL) String principal,
      @PathParam("roleName") @V1Valid(V1Valid.Rule.ROLE) String roleName,
      @V1Valid(V1Valid.Rule.RESOURCES_REQUEST) ResourcesRequest request,
      @Context SecurityContext context) throws ExecutionException, InterruptedException {
    Scope scope = resourcesScope(context, roleName, request);
    authorizeAlterAccess(context, scope, request.resourcePatterns);
    // Removal works through filters: each requested pattern is converted with toFilter before it
    // is handed to the writer.
    await(writer.removeResourceRoleBinding(caller(context),
        SecurityUtils.parseKafkaPrincipal(principal), roleName, scope,
        request.resourcePatterns.stream().map(ResourcePattern::toFilter)
            .collect(Collectors.toList())));
  }

  // the scope of the request, once the role is known to bind the resources there
  private Scope resourcesScope(SecurityContext context, String roleName,
                               ResourcesRequest request) {
    Scope scope = clusterRegistryService.scopeOf(request.scope, Principals.caller(context));
    for (ResourcePattern pattern : request.resourcePatterns) {
      // Each pattern is checked twice: once that the role can bind its resource type, and once
      // that the resolved scope, wrapped back into an MdsScope, allows that type. An empty pattern
      // list passes with no check.
      V1ValidationUtil.validate(
          new V1ValidationUtil.RoleResourceTypeHolder(roleName, pattern.resourceType().name()),
          new V1ValidationUtil.ScopeResourceTypeHolder(new MdsScope(scope),
              pattern.resourceType()));
    }
    return scope;
  }

  private void authorizeAlterAccess(SecurityContext context, Scope scope,
                                    Collection<ResourcePattern> resources) {
    metadataAuthorizer.authorizeResourceAccess(context, scope, resources,
        SecurityMetadataAuthorizer.ALTER_ACCESS);
  }

  /**
   * Optional.of throws NullPointerException if Principals.caller returns null; otherwise it yields
   * the shape the writer calls take.
   */
  private static Optional<KafkaPrincipal> caller(SecurityContext context) {
    return Optional.of(Principals.caller(context));
  }

  /**
   * Blocks the request thread until the write completes. A failed stage surfaces as
   * ExecutionException and an interrupt as InterruptedException, both declared by every endpoint.
   */
  private static void await(CompletionStage<Void> write)
      throws ExecutionException, InterruptedException {
    write.toCompletableFuture().get();
  }
}
