/*
 * Exposes REST endpoints that create, search and delete ACL bindings in the auth store at a scope,
 * checking the caller's access to each resource pattern before acting on it. Create and batch
 * create check every binding up front and then hand the writes to the store's writer. Search reads
 * the cached rules for the scope and keeps only bindings the filter matches and the caller may
 * describe. Both deletes pass a per-pattern Alter check into the writer instead. Each endpoint
 * blocks on the writer's futures, and the batch endpoints turn each failure into an error message
 * for that entry.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.utils.Principals;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;

/**
 * ACLs kept in the metadata store, by scope. The caller sees and changes the ACLs of a resource
 * with Describe or Alter on the scope's Kafka cluster, or with DescribeAccess or AlterAccess on
 * the resource.
 */
@Path("/security/1.0/acls")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class V1AclResource {

  private final AuthStore authStore;
  private final SecurityMetadataAuthorizer metadataAuthorizer;

  public V1AclResource(AuthStore authStore, SecurityMetadataAuthorizer metadataAuthorizer) {
    this.authStore = authStore;
    this.metadataAuthorizer = metadataAuthorizer;
  }

  @POST
  public void createAcl(CreateAclRequest request, @Context SecurityContext context)
      throws ExecutionException, InterruptedException {
    // The access check runs before the write, so the write is issued only after it returns.
    authorizeAlter(context, request.scope, request.aclBinding);
    // Blocking on get() ties the HTTP response to the write finishing; a failed write surfaces as
    // an ExecutionException thrown from this method.
    authStore.writer().createAcls(caller(context), request.scope, request.aclBinding)
        .toCompletableFuture().get();
  }

  @POST
  @Path("batch")
  public Map<AclBinding, String> createAcls(CreateAclsRequest request,
                                            @Context SecurityContext context)
      throws InterruptedException {
    // All bindings are checked before the single batch write is issued, so the checks never
    // interleave with partial writes.
    request.aclBindings.forEach(binding -> authorizeAlter(context, request.scope, binding));
    Map<AclBinding, CompletionStage<AclCreateResult>> results =
        authStore.writer().createAcls(caller(context), request.scope, request.aclBindings);
    Map<AclBinding, String> errors = new HashMap<>();
    for (Map.Entry<AclBinding, CompletionStage<AclCreateResult>> result : results.entrySet()) {
      try {
        // A stage can complete normally but still carry an exception in its result; that message
        // is recorded for the binding.
        result.getValue().toCompletableFuture().get().exception()
            .ifPresent(e -> errors.put(result.getKey(), e.getMessage()));
      } catch (ExecutionException e) {
        // A stage that failed outright records its cause's message. Only failed bindings get
        // entries: for three bindings with one failure, the map has one entry, and an empty map
        // means every create succeeded.
        errors.put(result.getKey(), e.getCause().getMessage());
      }
    }
    return errors;
  }

  @POST
  @Path("search")
  public List<AclBinding> describeAcls(AclFilter request, @Context SecurityContext context) {
    List<AclBinding> bindings = new ArrayList<>();
    // Rules come from the auth cache grouped by resource pattern, so each pattern's rules are
    // filtered together.
    Map<ResourcePattern, Set<AccessRule>> rules = authStore.authCache().aclRules(request.scope);
    rules.forEach((pattern, accessRules) -> {
      List<AclBinding> matching = new ArrayList<>();
      accessRules.forEach(rule -> {
        // Each cached rule is turned back into a Kafka AclBinding so the request's
        // AclBindingFilter can be matched against it.
        AclBinding binding = new AclBinding(ResourcePattern.to(pattern),
            AclRule.accessControlEntry(rule));
        if (request.aclBindingFilter.matches(binding)) {
          matching.add(binding);
        }
      });
      // one access check a resource, and only where the filter matches
      if (!matching.isEmpty() && metadataAuthorizer.aclAccess(context, request.scope, pattern,
          SecurityMetadataAuthorizer.DESCRIBE, SecurityMetadataAuthorizer.DESCRIBE_ACCESS)) {
        bindings.addAll(matching);
      }
    });
    return bindings;
  }

  @DELETE
  public Collection<AclBinding> deleteAcls(AclFilter request, @Context SecurityContext context)
      throws ExecutionException, InterruptedException {
    // Unlike create, nothing is checked up front: mayAlter is passed to the writer as a predicate
    // on resource patterns.
    return authStore.writer().deleteAcls(caller(context), request.scope, request.aclBindingFilter,
        pattern -> mayAlter(context, request.scope, pattern)).toCompletableFuture().get();
  }

  @DELETE
  @Path("batch")
  public DeleteAclsResult deleteAcls(DeleteAclsRequest request, @Context SecurityContext context)
      throws InterruptedException {
    Map<AclBindingFilter, CompletionStage<AclDeleteResult>> results =
        authStore.writer().deleteAcls(caller(context), request.scope,
            new ArrayList<>(request.aclBindingFilters),
            pattern -> mayAlter(context, request.scope, pattern));
    Map<AclBindingFilter, DeleteAclsResult.FilterResult> resultMap = new HashMap<>();
    for (Map.Entry<AclBindingFilter, CompletionStage<AclDeleteResult>> result : results.entrySet()) {
      DeleteAclsResult.FilterResult filterResult;
      try {
        // Blocks for each filter's result in turn; a slow filter delays the response for all of
        // them.
        AclDeleteResult deleted = result.getValue().toCompletableFuture().get();
        List<AclBinding> bindings = new ArrayList<>();
        deleted.aclBindingDeleteResults().forEach(r -> bindings.add(r.aclBinding()));
        // A result carrying an exception is reported as unsuccessful with its message, but the
        // bindings it did delete are still listed.
        filterResult = deleted.exception()
            .map(e -> new DeleteAclsResult.FilterResult(false, e.getMessage(), bindings))
            .orElse(new DeleteAclsResult.FilterResult(true, null, bindings));
      } catch (ExecutionException e) {
        // A stage that failed outright has no deleted bindings to report, so the list is empty.
        filterResult = new DeleteAclsResult.FilterResult(false, e.getCause().getMessage(),
            new ArrayList<>());
      }
      resultMap.put(result.getKey(), filterResult);
    }
    return new DeleteAclsResult(resultMap);
  }

  /**
   * Returns the check's outcome as a boolean so the delete path can use it as a filter.
   */
  private boolean mayAlter(SecurityContext context, Scope scope, ResourcePattern pattern) {
    return metadataAuthorizer.aclAccess(context, scope, pattern, SecurityMetadataAuthorizer.ALTER,
        SecurityMetadataAuthorizer.ALTER_ACCESS);
  }

  private void authorizeAlter(SecurityContext context, Scope scope, AclBinding binding) {
    // The Kafka pattern of the binding is converted to this library's ResourcePattern before the
    // check.
    metadataAuthorizer.authorizeAclAccess(context, scope, ResourcePattern.from(binding.pattern()),
        SecurityMetadataAuthorizer.ALTER, SecurityMetadataAuthorizer.ALTER_ACCESS);
  }

  private static Optional<KafkaPrincipal> caller(SecurityContext context) {
    // The writer takes the caller as an Optional, so it is always wrapped here as present.
    return Optional.of(Principals.caller(context));
  }
}
