/*
 * Declares the MDS REST API 1.0 as a Retrofit interface, so that a Retrofit instance can build a
 * client for it. Each method maps to one HTTP request, with its path, query and body parameters.
 * Each returns a Call that the user runs synchronously or asynchronously. Lookups that need a
 * scope send it as a JSON body, which is why many of them use POST.
 */
package io.confluent.rbacapi.retrofit.v1;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterAccessInfo;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface V1RbacRestApi {

  @GET("/security/1.0/metadataClusterId")
  Call<String> getMetadataClusterId();

  /**
   * The protocol is a path segment, so it picks which kind of listener address is listed for each
   * active node.
   */
  @GET("/security/1.0/activenodes/{protocol}")
  Call<List<String>> activeNodes(@Path("protocol") String protocol);

  @GET("/security/1.0/roles")
  Call<List<V1Role>> getRoles();

  @GET("/security/1.0/roles/{roleName}")
  Call<V1Role> getRole(@Path("roleName") String roleName);

  @GET("/security/1.0/roleNames")
  Call<List<String>> getRoleNames();

  /**
   * PUT with the list of actions to check in the body; the answer is a list of results.
   */
  @PUT("/security/1.0/authorize")
  Call<List<AuthorizeResult>> authorize(@Body AuthorizeRequest request);

  /**
   * POST only because the scope is sent as a body; nothing is written.
   */
  @POST("/security/1.0/lookup/principals/{principal}/roleNames")
  Call<List<String>> getRoleNamesForPrincipal(@Path("principal") String principal,
      @Body MdsScope scope);

  @GET("/security/1.0/features")
  Call<FeaturesInfo> getFeaturesInfo();

  @GET("/security/1.0/authenticate")
  Call<AuthenticationResponse> issueToken();

  /**
   * The scope goes in the body and the type query parameter selects which kind of principal is
   * listed.
   */
  @POST("/security/1.0/lookup/usersAndGroups")
  Call<List<String>> getUserGroupList(@Body MdsScope scope, @Query("type") String type);

  @POST("/security/1.0/lookup/principals/{principal}/visibility")
  Call<List<VisibilityResponse>> getVisibilityForPrincipal(@Path("principal") String principal,
      @Body List<VisibilityRequest> requests);

  @POST("/security/1.0/principals/{principal}/roles/{roleName}")
  Call<Void> addClusterRoleForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body MdsScope scope);

  /**
   * Retrofit's DELETE annotation cannot carry a body, so the generic HTTP annotation with hasBody
   * is needed to send the scope.
   */
  @HTTP(method = "DELETE", path = "/security/1.0/principals/{principal}/roles/{roleName}",
      hasBody = true)
  Call<Void> removeRoleForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body MdsScope scope);

  @POST("/security/1.0/principals/{principal}/roles/{roleName}/bindings")
  Call<Void> addRoleResourcesForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body ResourcesRequest request);

  /**
   * Same path as the POST above; only the method differs, PUT here.
   */
  @PUT("/security/1.0/principals/{principal}/roles/{roleName}/bindings")
  Call<Void> setRoleResourcesForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body ResourcesRequest request);

  /**
   * Also a DELETE with a body, in this case a resources request instead of a scope.
   */
  @HTTP(method = "DELETE", path = "/security/1.0/principals/{principal}/roles/{roleName}/bindings",
      hasBody = true)
  Call<Void> removeRoleResourcesForPrinpipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body ResourcesRequest request);

  @GET("/security/1.0/registry/clusters")
  Call<List<ClusterInfo>> getClusters();

  /**
   * Overload on the same path. Retrofit leaves out a query parameter whose value is null, so a
   * null type sends the same request as the overload without it.
   */
  @GET("/security/1.0/registry/clusters")
  Call<List<ClusterInfo>> getClusters(@Query("clusterType") ClusterType clusterType);

  @GET("/security/1.0/registry/clusters/{clusterName}")
  Call<ClusterInfo> getClusterByName(@Path("clusterName") String clusterName);

  @POST("/security/1.0/registry/clusters")
  Call<Void> updateClusters(@Body List<ClusterInfo> clusters);

  @DELETE("/security/1.0/registry/clusters/{clusterName}")
  Call<Void> deleteClusterByName(@Path("clusterName") String clusterName);

  @POST("/security/1.0/acls")
  Call<Void> createAcls(@Body CreateAclRequest request);

  /**
   * Overloads of createAcls differ only by body type and path; the batch form answers with a map
   * keyed by binding.
   */
  @POST("/security/1.0/acls/batch")
  Call<Map<AclBinding, String>> createAcls(@Body CreateAclsRequest request);

  @POST("/security/1.0/acls/search")
  Call<List<AclBinding>> describeAcls(@Body AclFilter request);

  @HTTP(method = "DELETE", path = "/security/1.0/acls", hasBody = true)
  Call<Collection<AclBinding>> deleteAcls(@Body AclFilter request);

  /**
   * Batch form of the delete above; its body is a set of requests, and it returns one result
   * object instead of the removed bindings.
   */
  @HTTP(method = "DELETE", path = "/security/1.0/acls/batch", hasBody = true)
  Call<DeleteAclsResult> deleteAcls(@Body DeleteAclsRequest request);

  @POST("/security/1.0/lookup/role/{roleName}")
  Call<List<String>> getPrincipalsWithRole(@Path("roleName") String roleName,
      @Body MdsScope scope);

  @POST("/security/1.0/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  Call<List<String>> getPrincipalsWithRoleOnResource(@Path("roleName") String roleName,
      @Path("resourceType") String resourceType, @Path("resourceName") String resourceName,
      @Body MdsScope scope);

  /**
   * Only GET lookup that takes a principal; the cluster type is a query parameter and there is no
   * scope body.
   */
  @GET("/security/1.0/lookup/rolebindings/principal/{principal}")
  Call<List<ScopeRoleBindingMapping>> rolebindingsForKnownClusters(
      @Path("principal") String principal, @Query("clusterType") ClusterType clusterType);

  /**
   * Path split across two literals only for width. Retrofit binds parameters by the names in the
   * annotations, not by their order.
   */
  @POST("/security/1.0/lookup/principal/{principal}/resourceType/{resourceType}/operation/"
      + "{operation}")
  Call<RoleBindingProcessing.OperationGuidelines> getGuidelines(
      @Path("resourceType") String resourceType, @Path("principal") String principal,
      @Path("operation") String operation, @Body MdsScope scope);

  /**
   * Unlike the other endpoints that take a principal, these take a KafkaPrincipal, which Retrofit
   * converts to path text with its string conversion.
   */
  @POST("/security/1.0/lookup/managed/resources/principal/{principal}")
  Call<ManagedRoleBindings> getManagedResourcesForPrincipal(
      @Path("principal") KafkaPrincipal principal, @Query("resourceType") String resourceType,
      @Body MdsScope scope);

  @GET("/security/1.0/lookup/managed/clusters/principal/{principal}")
  Call<List<MdsScope>> getManagedClustersForPrincipal(
      @Path("principal") KafkaPrincipal principal, @Query("clusterType") ClusterType clusterType);

  @POST("/security/1.0/lookup/managed/clusters/access/principal/{principal}")
  Call<ClusterAccessInfo> getClustersAccessInfoForPrincipal(
      @Path("principal") KafkaPrincipal principal, @Body MdsScope scope);
}
