/*
 * Wraps RBAC REST calls for tests and turns their outcome into TestNG assertions, so a bad
 * response fails the test instead of returning. Cluster-id overloads wrap the id in a Kafka
 * cluster MdsScope and delegate to the scope overloads.
 */
package utils;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.List;

import org.testng.Assert;

import retrofit2.Response;

public class ApiValidationUtil {

  public static List<String> lookupRolesForPrincipal(
      V1RbacRestApi rbacRestApi,
      String principalStr,
      String kafakClusterId) throws IOException {

    return lookupRolesForPrincipal(rbacRestApi, principalStr,
        new MdsScope(Scope.kafkaClusterScope(kafakClusterId)));
  }

  public static List<String> lookupRolesForPrincipal(
      V1RbacRestApi rbacRestApi,
      String principalStr,
      MdsScope scope) throws IOException {

    // execute() runs the Retrofit call synchronously; transport failures throw IOException, while
    // HTTP error statuses return an unsuccessful Response.
    Response<List<String>> response = rbacRestApi
        .getRoleNamesForPrincipal(principalStr, scope).execute();
    Assert.assertTrue(response.isSuccessful(),
        "Expected successful response from looking up RoleName for a user");
    // Reached only on a 2xx status, so this is the parsed role-name list.
    return response.body();
  }

  public static void verifyPrincipalHasNoRoles(
      V1RbacRestApi rbacRestApi,
      String principalStr,
      String kafakClusterId) throws IOException {
    verifyPrincipalHasNoRoles(rbacRestApi, principalStr,
        new MdsScope(Scope.kafkaClusterScope(kafakClusterId)));
  }

  public static void verifyPrincipalHasNoRoles(
      V1RbacRestApi rbacRestApi,
      String principalStr,
      MdsScope scope) throws IOException {

    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, principalStr, scope);
    // Checked first so a missing body fails as an assertion, not a NullPointerException from
    // size().
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(userRoles.size(), 0);
  }

  public static void verifySingletonAuthorizeCall(
      V1RbacRestApi rbacRestApi,
      AuthorizeRequest authorizeRequest,
      AuthorizeResult expectedResult) throws IOException {

    Response<List<AuthorizeResult>> response = rbacRestApi.authorize(authorizeRequest).execute();

    // Demands exactly 200, stricter than the any-2xx check for role lookups, then exactly one
    // result equal to expectedResult.
    Assert.assertEquals(response.code(), 200);
    List<AuthorizeResult> results = response.body();
    Assert.assertEquals(results.size(), 1);
    Assert.assertEquals(results.get(0), expectedResult);
  }
}
