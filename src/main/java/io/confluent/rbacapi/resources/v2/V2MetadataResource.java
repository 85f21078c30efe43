package io.confluent.rbacapi.resources.v2;

import io.confluent.rbacapi.resources.v1.V1MetadataResource;
import io.confluent.security.auth.metadata.AuthStore;

import javax.ws.rs.Path;

/**
 * Facts about the metadata cluster and its MDS nodes, as in API 1.0.
 */
@Path("/security/v2alpha1")
public class V2MetadataResource extends V1MetadataResource {

  public V2MetadataResource(String metadataClusterId, AuthStore authStore) {
    super(metadataClusterId, authStore);
  }
}
