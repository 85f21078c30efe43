package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.validation.v1.V1Valid;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Authorizes actions for a principal, one result per action in order, from the host the
 * request names or else from the caller's host. Callers may ask for themselves, and for others
 * on resources they may describe access to.
 */
@Path("/security/1.0/authorize")
public class V1AuthorizeResource {

  private final Authorizer authorizer;
  private final SecurityMetadataAuthorizer metadataAuthorizer;

  public V1AuthorizeResource(Authorizer authorizer,
                             SecurityMetadataAuthorizer metadataAuthorizer) {
    this.authorizer = authorizer;
    this.metadataAuthorizer = metadataAuthorizer;
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public List<AuthorizeResult> authorize(
      @V1Valid(V1Valid.Rule.AUTHORIZE_REQUEST) AuthorizeRequest request,
      @Context HttpServletRequest httpRequest,
      @Context SecurityContext context) {
    KafkaPrincipal principal = SecurityUtils.parseKafkaPrincipal(request.userPrincipal);
    metadataAuthorizer.authorizeAuthorizeRequest(context, principal, request.actions);
    return authorizer.authorize(principal,
        request.host != null ? request.host : httpRequest.getRemoteAddr(), request.actions);
  }
}
