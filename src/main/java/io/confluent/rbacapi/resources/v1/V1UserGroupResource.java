package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.utils.Principals;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.provider.ldap.LdapGroupManager;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * The users and groups of the directory, for those who manage role bindings at a scope.
 */
@Path("/security/1.0/lookup/usersAndGroups")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class V1UserGroupResource {

  private final Set<KafkaPrincipal> superUsers;
  private final AuthCache authCache;
  private final ClusterRegistryService clusterRegistryService;
  private final LdapGroupManager groupManager;

  /**
   * @param superUsers the {@code super.users} setting: principals separated by ';'
   * @param groupManager the directory's users and groups; null when there is no directory
   */
  public V1UserGroupResource(String superUsers, AuthCache authCache,
                             ClusterRegistryService clusterRegistryService,
                             LdapGroupManager groupManager) {
    this.superUsers = Arrays.stream(superUsers.split(";"))
        .map(String::trim)
        .filter(principal -> !principal.isEmpty())
        .map(SecurityUtils::parseKafkaPrincipal)
        .collect(Collectors.toSet());
    this.authCache = authCache;
    this.clusterRegistryService = clusterRegistryService;
    this.groupManager = groupManager;
  }

  /**
   * Sorted {@code Group:<name>} then sorted {@code User:<name>} entries; only users or only
   * groups with type {@code user} or {@code group}. The caller must be a super user or have a
   * role binding at exactly the scope, directly or through a group. A scope may be given by the
   * name of a registered cluster.
   */
  @POST
  public List<String> usersAndGroups(MdsScope mdsScope, @QueryParam("type") String type,
                                     @Context SecurityContext securityContext) {
    boolean users = type == null || type.equalsIgnoreCase("user");
    boolean groups = type == null || type.equalsIgnoreCase("group");
    if (!users && !groups) {
      throw new BadRequestException("Invalid type : " + type + " (expected user or group)");
    }
    if (mdsScope == null || mdsScope.scope() == null && mdsScope.clusterName() == null) {
      throw new BadRequestException("Invalid scope : a scope is required");
    }
    KafkaPrincipal caller = Principals.caller(securityContext);
    Scope scope = clusterRegistryService.scopeOf(mdsScope, caller);
    if (!mayList(caller, scope)) {
      throw new ForbiddenException("User " + caller + " may not list users and groups at "
          + scope);
    }
    List<String> result = new ArrayList<>();
    if (groups && groupManager != null) {
      groupManager.groups().forEach(group -> result.add(LdapGroupManager.GROUP_TYPE + ":"
          + group));
    }
    if (users && groupManager != null) {
      groupManager.users().forEach(user -> result.add(KafkaPrincipal.USER_TYPE + ":" + user));
    }
    return result;
  }

  private boolean mayList(KafkaPrincipal caller, Scope scope) {
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(caller));
    principals.add(caller);
    Set<Scope> scopes = Collections.singleton(scope);
    return principals.stream().anyMatch(principal -> superUsers.contains(principal)
        || !authCache.rbacRoleBindings(principal, scopes).isEmpty());
  }
}
