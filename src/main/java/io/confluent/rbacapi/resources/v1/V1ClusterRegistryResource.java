/*
 * Serves the cluster registry as JSON under /security/1.0/registry/clusters: list all clusters,
 * fetch one by name, delete one by name, and replace all of them. Each method takes the caller
 * from the security context and passes it, with the request data, to ClusterRegistryService, which
 * does the work. Failures thrown there reach the client through the registered exception mappers.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.utils.Principals;
import io.confluent.rbacapi.validation.v1.V1Valid;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

/**
 * The cluster registry: the clusters known to the MDS by name.
 */
@Path("/security/1.0/registry/clusters")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class V1ClusterRegistryResource {

  private final ClusterRegistryService clusterRegistryService;

  public V1ClusterRegistryResource(ClusterRegistryService clusterRegistryService) {
    this.clusterRegistryService = clusterRegistryService;
  }

  /**
   * Without a clusterType query parameter, the service receives NOT_SPECIFIED rather than null.
   */
  @GET
  public List<ClusterInfo> getClusters(
      @QueryParam("clusterType") @DefaultValue("NOT_SPECIFIED") ClusterType clusterType,
      @Context SecurityContext context) {
    return clusterRegistryService.getClusters(Principals.caller(context), clusterType);
  }

  /**
   * clusterName is the path segment after the base path, so /security/1.0/registry/clusters/alpha
   * looks up alpha.
   */
  @GET
  @Path("{clusterName}")
  public ClusterInfo getClusterByName(@PathParam("clusterName") String clusterName,
                                      @Context SecurityContext context) {
    return clusterRegistryService.getClusterByName(Principals.caller(context), clusterName);
  }

  /**
   * Returns nothing, so JAX-RS answers 204 No Content on success.
   */
  @DELETE
  @Path("{clusterName}")
  public void deleteClusterByName(@PathParam("clusterName") String clusterName,
                                  @Context SecurityContext context) {
    clusterRegistryService.deleteClusterByName(Principals.caller(context), clusterName);
  }

  /**
   * POST replaces the whole registry with the given list rather than adding to it. The list must
   * pass the CLUSTER_INFOS rule before this method runs.
   */
  @POST
  public void updateClusters(@V1Valid(V1Valid.Rule.CLUSTER_INFOS) List<ClusterInfo> clusters,
                             @Context SecurityContext context) {
    clusterRegistryService.overwriteClusters(Principals.caller(context), clusters);
  }
}
