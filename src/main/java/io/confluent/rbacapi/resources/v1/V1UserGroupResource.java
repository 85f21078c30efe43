package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.utils.Principals;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.provider.ldap.LdapGroupManager;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The users and groups of the directory, for those who manage role bindings at a scope.
 */
@Path("/security/1.0/lookup/usersAndGroups")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class V1UserGroupResource {

  public static final String SECURITY_METADATA = "SecurityMetadata";

  private final Authorizer authorizer;
  private final AuthCache authCache;
  private final LdapGroupManager groupManager;

  /**
   * @param groupManager the directory's users and groups; null when there is no directory
   */
  public V1UserGroupResource(Authorizer authorizer, AuthCache authCache,
                             LdapGroupManager groupManager) {
    this.authorizer = authorizer;
    this.authCache = authCache;
    this.groupManager = groupManager;
  }

  /**
   * Sorted {@code Group:<name>} then sorted {@code User:<name>} entries; only users or only
   * groups with type {@code user} or {@code group}. The caller needs a role binding at exactly
   * the scope, directly or through a group, or the right to alter its security metadata.
   */
  @POST
  public List<String> usersAndGroups(MdsScope mdsScope, @QueryParam("type") String type,
                                     @Context SecurityContext securityContext,
                                     @Context HttpServletRequest httpRequest) {
    boolean users = type == null || type.equalsIgnoreCase("user");
    boolean groups = type == null || type.equalsIgnoreCase("group");
    if (!users && !groups) {
      throw new BadRequestException("Invalid type : " + type + " (expected user or group)");
    }
    if (mdsScope == null || mdsScope.scope() == null) {
      throw new BadRequestException("Invalid scope : a scope is required");
    }
    KafkaPrincipal caller = Principals.caller(securityContext);
    if (!mayList(caller, mdsScope.scope(), httpRequest.getRemoteAddr())) {
      throw new ForbiddenException("User " + caller + " may not list users and groups at "
          + mdsScope.scope());
    }
    List<String> result = new ArrayList<>();
    if (groups && groupManager != null) {
      groupManager.groups().forEach(group -> result.add(LdapGroupManager.GROUP_TYPE + ":" + group));
    }
    if (users && groupManager != null) {
      groupManager.users().forEach(user -> result.add(KafkaPrincipal.USER_TYPE + ":" + user));
    }
    return result;
  }

  private boolean mayList(KafkaPrincipal caller, Scope scope, String host) {
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(caller));
    principals.add(caller);
    Set<Scope> scopes = Collections.singleton(scope);
    if (principals.stream().anyMatch(p -> !authCache.rbacRoleBindings(p, scopes).isEmpty())) {
      return true;
    }
    Action alterSecurityMetadata = new Action(scope, new ResourceType(SECURITY_METADATA),
        "security-metadata", new Operation("Alter"));
    return authorizer.authorize(caller, host, Collections.singletonList(alterSecurityMetadata))
        .get(0) == AuthorizeResult.ALLOWED;
  }
}
