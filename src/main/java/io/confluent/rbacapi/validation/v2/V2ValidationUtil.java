package io.confluent.rbacapi.validation.v2;

import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collections;
import java.util.regex.Pattern;

import javax.validation.ConstraintViolationException;

/**
 * The validation rules of requests to the v2alpha1 API where they differ from those of v1
 * ({@link V1ValidationUtil}): scopes may be paths, and roles are those of the MDS's role policy.
 */
public final class V2ValidationUtil {

  private static final Pattern PATH_ELEMENT = Pattern.compile("[^=]+=.+");

  private V2ValidationUtil() {
  }

  /**
   * A cluster scope as in v1, or a path of {@code type=id} elements without clusters (the root
   * scope has an empty path).
   */
  public static String scopeError(Scope scope) {
    if (scope == null || !scope.clusters().isEmpty()) {
      return V1ValidationUtil.scopeError(scope);
    }
    return scope.path().stream().allMatch(element -> PATH_ELEMENT.matcher(element).matches())
        ? null : V1ValidationUtil.INVALID_SCOPE + "path elements should be type=id, found path "
        + scope.path();
  }

  /**
   * Fails the request, as a broken validation rule, unless the role is one of the roles.
   */
  public static void checkRoleName(RbacRoles roles, String roleName) {
    if (roleName == null || roles.role(roleName) == null) {
      throw new ConstraintViolationException("Invalid role name : " + roleName,
          Collections.emptySet());
    }
  }
}
