/*
 * Exposes the v2alpha1 authorize endpoint as a thin wrapper over V1AuthorizeResource. The request
 * body is validated under the V2_AUTHORIZE_REQUEST rule. Then the same request, servlet request
 * and security context are passed to the v1 authorize method, and its result list is returned
 * unchanged.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.resources.v1.V1AuthorizeResource;
import io.confluent.rbacapi.validation.v1.V1Valid;
import io.confluent.security.authorizer.AuthorizeResult;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

/**
 * Authorizes actions for a principal as API 1.0 does, at v2alpha1 scopes.
 */
@Path("/security/v2alpha1/authorize")
public class V2AuthorizeResource {

  private final V1AuthorizeResource v1;

  public V2AuthorizeResource(V1AuthorizeResource v1) {
    this.v1 = v1;
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public List<AuthorizeResult> authorize(
      @V1Valid(V1Valid.Rule.V2_AUTHORIZE_REQUEST) AuthorizeRequest request,
      @Context HttpServletRequest httpRequest,
      @Context SecurityContext context) {
    // All authorization logic lives in v1, so any change there also changes what this endpoint
    // returns.
    return v1.authorize(request, httpRequest, context);
  }
}
