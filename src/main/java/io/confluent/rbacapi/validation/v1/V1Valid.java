/*
 * Declares a Bean Validation constraint whose required value picks one Rule; the validator class
 * named in @Constraint runs it. Each Rule wraps a function that casts the checked value to the
 * type its rule expects and returns an error message or null. The annotation therefore fits only
 * values of that type; anything else makes the cast throw ClassCastException. The V2_ rules reuse
 * the v1 request checks but pass V2ValidationUtil.scopeError in place of the v1 scope rule.
 */
package io.confluent.rbacapi.validation.v1;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.validation.v2.V2ValidationUtil;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;
import java.util.List;
import java.util.function.Function;

import javax.validation.Constraint;
import javax.validation.Payload;

import org.apache.kafka.common.resource.PatternType;

/**
 * The value follows a rule of the v1 API (or, for the V2_ rules, of v2alpha1); a broken rule
 * gives the message of {@link V1ValidationUtil} for it.
 */
@Documented
@Constraint(validatedBy = V1Validator.class)
@Target({FIELD, PARAMETER, TYPE})
@Retention(RUNTIME)
public @interface V1Valid {

  Rule value();

  // Bean Validation requires message, groups and payload members on every constraint annotation;
  // here groups and payload default to empty.
  String message() default "Invalid request data";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * The rules, each a check that gives the error message of a value, or null if it is valid.
   */
  enum Rule {
    PRINCIPAL(value -> V1ValidationUtil.principalError((String) value)),
    /**
     * Takes either a Role object or a plain role name, so the same rule serves RoleHolder's Role
     * field and String values.
     */
    ROLE(value -> V1ValidationUtil.roleNameError(
        value instanceof Role ? ((Role) value).name() : (String) value)),
    OPERATION(value -> V1ValidationUtil.operationError((Operation) value)),
    RESOURCE_TYPE(value -> V1ValidationUtil.resourceTypeError((ResourceType) value)),
    PATTERN_TYPE(value -> V1ValidationUtil.patternTypeError((PatternType) value)),
    SCOPE(value -> V1ValidationUtil.scopeError((Scope) value)),
    MDS_SCOPE(value -> V1ValidationUtil.mdsScopeError((MdsScope) value)),
    RESOURCE_PATTERN(value -> V1ValidationUtil.resourcePatternError((ResourcePattern) value)),
    ROLE_RESOURCE_TYPE(value -> V1ValidationUtil.roleResourceTypeError(
        (V1ValidationUtil.RoleResourceTypeHolder) value)),
    SCOPE_RESOURCE_TYPE(value -> V1ValidationUtil.scopeResourceTypeError(
        (V1ValidationUtil.ScopeResourceTypeHolder) value)),
    RESOURCES_REQUEST(value -> V1ValidationUtil.resourcesRequestError((ResourcesRequest) value)),
    AUTHORIZE_REQUEST(value -> V1ValidationUtil.authorizeRequestError((AuthorizeRequest) value)),
    /**
     * Same checks as MDS_SCOPE, except that each scope is judged by V2ValidationUtil.scopeError
     * instead of the v1 scopeError.
     */
    V2_MDS_SCOPE(value -> V1ValidationUtil.mdsScopeError((MdsScope) value,
        V2ValidationUtil::scopeError)),
    V2_RESOURCES_REQUEST(value -> V1ValidationUtil.resourcesRequestError(
        (ResourcesRequest) value, V2ValidationUtil::scopeError)),
    V2_AUTHORIZE_REQUEST(value -> V1ValidationUtil.authorizeRequestError(
        (AuthorizeRequest) value, V2ValidationUtil::scopeError)),
    /**
     * The cast to a parameterized List cannot be checked at run time, hence the suppression; an
     * element of another type only fails when the check reads it.
     */
    @SuppressWarnings("unchecked")
    VISIBILITY_REQUESTS(value -> V1ValidationUtil.visibilityRequestsError(
        (List<VisibilityRequest>) value)),
    @SuppressWarnings("unchecked")
    CLUSTER_INFOS(value -> V1ValidationUtil.clusterInfosError((List<ClusterInfo>) value));

    /**
     * Returns an error message for a bad value, or null for a good one.
     */
    private final Function<Object, String> check;

    Rule(Function<Object, String> check) {
      this.check = check;
    }

    /**
     * Package-private, so only code in this package, such as V1Validator, can run a rule.
     */
    String error(Object value) {
      return check.apply(value);
    }
  }
}
