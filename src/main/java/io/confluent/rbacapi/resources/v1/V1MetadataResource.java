/*
 * Serves two read-only endpoints under /security/1.0. The first returns the metadata cluster id,
 * fixed at construction, as plain text. The second returns the URLs of the active nodes for a
 * protocol, read from the AuthStore on each request, as a JSON list of strings.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.security.auth.metadata.AuthStore;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Facts about the metadata cluster and its MDS nodes.
 */
@Path("/security/1.0")
public class V1MetadataResource {

  private final String metadataClusterId;
  private final AuthStore authStore;

  public V1MetadataResource(String metadataClusterId, AuthStore authStore) {
    this.metadataClusterId = metadataClusterId;
    this.authStore = authStore;
  }

  @GET
  @Path("metadataClusterId")
  @Produces(MediaType.TEXT_PLAIN)
  public String metadataClusterId() {
    return metadataClusterId;
  }

  @GET
  @Path("activenodes/{protocol}")
  @Produces(MediaType.APPLICATION_JSON)
  public List<String> activeNodes(@PathParam("protocol") String protocol) {
    // The protocol path segment goes to the store as received. Each URL is turned into its string
    // form, so the JSON body is a plain list of strings.
    return authStore.activeNodeUrls(protocol).stream()
        .map(URL::toString)
        .collect(Collectors.toList());
  }
}
