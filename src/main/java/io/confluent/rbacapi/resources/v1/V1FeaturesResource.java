package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.services.MdsFeatures;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The features of this MDS. Public: callers learn from it how to authenticate.
 */
@Path("/security/1.0/features")
public class V1FeaturesResource {

  private final MdsFeatures features;

  public V1FeaturesResource(MdsFeatures features) {
    this.features = features;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public FeaturesInfo features() {
    return new FeaturesInfo(features.getFeatures(), features.getLegend());
  }
}
