package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Lookups of role bindings.
 */
@Path("/security/1.0/lookup")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class V1LookupResource {

  private final AuthCache authCache;

  public V1LookupResource(AuthCache authCache) {
    this.authCache = authCache;
  }

  /**
   * The names of the roles bound to the principal at exactly the scope, sorted.
   */
  @POST
  @Path("principals/{principal}/roleNames")
  public List<String> roleNames(@PathParam("principal") String principal, MdsScope scope) {
    return authCache.rbacRoleBindings(SecurityUtils.parseKafkaPrincipal(principal),
            Collections.singleton(scope.scope())).stream()
        .map(RoleBinding::role)
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }
}
