/*
 * Lists the role policy held in AuthCache as JSON: all roles converted to V1Role, one role by
 * name, and just the role names. Each request reads authCache.rbacRoles() afresh, so the results
 * reflect the cache at that moment.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.rbac.Role;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The roles of the role policy.
 */
@Path("/security/1.0")
@Produces(MediaType.APPLICATION_JSON)
public class V1RolesResource {

  private final AuthCache authCache;

  public V1RolesResource(AuthCache authCache) {
    this.authCache = authCache;
  }

  @GET
  @Path("roles")
  public List<V1Role> roles() {
    // Each Role is mapped through V1Role.of, the same conversion the single-role lookup uses.
    return authCache.rbacRoles().roles().stream().map(V1Role::of).collect(Collectors.toList());
  }

  /**
   * The role of that name; no content when there is none.
   */
  @GET
  @Path("roles/{roleName}")
  public V1Role role(@PathParam("roleName") String roleName) {
    Role role = authCache.rbacRoles().role(roleName);
    return role == null ? null : V1Role.of(role);
  }

  @GET
  @Path("roleNames")
  public List<String> roleNames() {
    // Names come from the same roles() collection the roles endpoint streams, with no sorting or
    // deduplication.
    return authCache.rbacRoles().roles().stream().map(Role::name).collect(Collectors.toList());
  }
}
