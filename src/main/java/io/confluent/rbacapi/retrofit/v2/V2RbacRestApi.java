/*
 * Declares the Retrofit client contract for the v2alpha1 security REST endpoints: token issue,
 * clear and refresh, authorization checks, role catalog reads, role binding changes for
 * principals, and lookups of principals, resources and role bindings. Retrofit builds the
 * implementation at runtime, and each method returns an unexecuted Call that the caller runs
 * synchronously or asynchronously. Every path begins with a slash, so Retrofit resolves it from
 * the root of the base URL's host rather than appending it to the base URL's path. Request bodies
 * and responses pass through whatever converter the Retrofit instance is built with.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ManagedRoleBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.rbac.Role;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface V2RbacRestApi {

  @GET("/security/v2alpha1/authenticate")
  Call<AuthenticationResponse> issueToken();

  @GET("/security/v2alpha1/token/clear")
  Call<AuthenticationResponse> clearToken();

  @GET("/security/v2alpha1/token/refresh")
  Call<AuthenticationResponse> refreshToken();

  @PUT("/security/v2alpha1/authorize")
  Call<List<AuthorizeResult>> authorize(@Body AuthorizeRequest request);

  /**
   * Retrofit fills the {protocol} segment from this argument and percent-encodes it by default.
   */
  @GET("/security/v2alpha1/activenodes/{protocol}")
  Call<List<String>> activeNodes(@Path("protocol") String protocol);

  @GET("/security/v2alpha1/metadataClusterId")
  Call<String> getMetadataClusterId();

  @GET("/security/v2alpha1/roles")
  Call<java.util.List<Role>> getRoles();

  @GET("/security/v2alpha1/roles")
  Call<java.util.List<Role>> getRoles(@Query("namespace") String namespace);

  @GET("/security/v2alpha1/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String roleName);

  @GET("/security/v2alpha1/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String roleName, @Query("namespace") String namespace);

  @GET("/security/v2alpha1/roleNames")
  Call<java.util.List<String>> getRoleNames();

  @GET("/security/v2alpha1/roleNames")
  Call<java.util.List<String>> getRoleNames(@Query("namespace") String namespace);

  /**
   * Retrofit percent-encodes both path values, and the MdsScope body says where the role binding
   * applies.
   */
  @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}")
  Call<Void> addClusterRoleForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body MdsScope scope);

  @HTTP(method = "DELETE", path = "/security/v2alpha1/principals/{principal}/roles/{roleName}",
      hasBody = true)
  Call<Void> removeRoleForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body MdsScope scope);

  @HTTP(method = "DELETE", path = "/security/v2alpha1/principals/{principal}/roles", hasBody = true)
  Call<Void> removeAllRolesForPrincipal(@Path("principal") String principal,
      @Body MdsScope scope);

  /**
   * Uses POST even though it only reads, because the MdsScope has to travel as a request body; the
   * lookup methods below follow the same pattern.
   */
  @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}/resources")
  Call<List<ResourcePattern>> getRoleResourcesForPrincipal(
      @Path("principal") String encodedPrincipal,
      @Path("roleName") String roleName,
      @Body MdsScope scope);

  /**
   * Call<Void> discards any response body, so success is judged from the HTTP status alone.
   */
  @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}/bindings")
  Call<Void> addRoleResourcesForPrincipal(@Path("principal") String encodedPrincipal,
      @Path("roleName") String roleName, @Body ResourcesRequest resourcesRequest);

  @POST("/security/v2alpha1/lookup/principals/{principal}/roleNames")
  Call<java.util.List<String>> getRoleNamesForPrincipal(
      @Path("principal") String encodedPrincipal,
      @Body MdsScope scope
  );

  @POST("/security/v2alpha1/lookup/role/{roleName}")
  Call<java.util.List<String>> getPrincipalsWithRole(@Path("roleName") String roleName,
      @Body MdsScope scope);

  @POST("/security/v2alpha1/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  Call<java.util.List<String>> getPrincipalsWithRoleOnResource(@Path("roleName") String roleName,
      @Path("resourceType") String resourceType,
      @Path("resourceName") String resourceName,
      @Body MdsScope scope);

  @POST("/security/v2alpha1/lookup/principal/{principal}/resources")
  Call<Map<String, Map<String, java.util.List<ResourcePattern>>>>
        getResourcesForPrincipal(@Path("principal") String principal,
            @Body MdsScope scope
  );

  /**
   * Unlike the POST method below on the same path, this GET sends no scope body and narrows by the
   * clusterType query parameter instead; a null clusterType drops the parameter entirely.
   */
  @GET("/security/v2alpha1/lookup/rolebindings/principal/{principal}")
  Call<java.util.List<ScopeRoleBindingMapping>> rolebindingsForKnownClusters(
      @Path("principal") String principalToSuperFind, @Query("clusterType") ClusterType clusterType
  );

  @POST("/security/v2alpha1/lookup/rolebindings/principal/{principal}")
  Call<java.util.List<ScopeRoleBindingMapping>> rolebindingsForPrincipalInScope(
      @Path("principal") String principal, @Body MdsScope mdsScopeToSuperFind
  );

  @POST("/security/v2alpha1/lookup/managed/rolebindings")
  Call<java.util.List<ManagedRoleBinding>> managedNonResourceRoleBindingsAtScope(
      @Body MdsScope mdsScopeTosuperFindWithin
  );
}
