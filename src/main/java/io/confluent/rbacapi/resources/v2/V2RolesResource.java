/*
 * Lists the roles of the cached role policy, keeping only those in one namespace. When no
 * namespace query parameter is given, the public one is used. Role names are derived from the role
 * list, so both endpoints apply the same namespace filter and keep the same order.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.rbac.Role;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The roles of the role policy in a namespace, by default the public one.
 */
@Path("/security/v2alpha1")
@Produces(MediaType.APPLICATION_JSON)
public class V2RolesResource {

  /**
   * Namespace used whenever the namespace query parameter is absent, in all three endpoints.
   */
  public static final String PUBLIC_NAMESPACE = "public";

  private final AuthCache authCache;

  public V2RolesResource(AuthCache authCache) {
    this.authCache = authCache;
  }

  @GET
  @Path("roles")
  public List<Role> roles(@QueryParam("namespace") String namespace) {
    // Only a missing parameter falls back to the public namespace; any value given, even one no
    // role has, filters as it stands.
    String inNamespace = namespace == null ? PUBLIC_NAMESPACE : namespace;
    return authCache.rbacRoles().roles().stream()
        .filter(role -> role.isInNamespace(inNamespace))
        .collect(Collectors.toList());
  }

  /**
   * The role of that name in the namespace; 404 when there is none.
   */
  @GET
  @Path("roles/{roleName}")
  public Role role(@PathParam("roleName") String roleName,
                   @QueryParam("namespace") String namespace) {
    Role role = authCache.rbacRoles().role(roleName);
    // A role that exists but lies outside the requested namespace gets the same 404 as a name the
    // policy does not contain.
    if (role == null || !role.isInNamespace(namespace == null ? PUBLIC_NAMESPACE : namespace)) {
      throw new NotFoundException("Role " + roleName + " NOT FOUND");
    }
    return role;
  }

  @GET
  @Path("roleNames")
  public List<String> roleNames(@QueryParam("namespace") String namespace) {
    // Built from the filtered role list, so an unknown namespace yields an empty list rather than
    // an error.
    return roles(namespace).stream().map(Role::name).collect(Collectors.toList());
  }
}
