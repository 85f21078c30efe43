/*
 * Exposes the API 1.0 token logic under the v2alpha1 path. Issue and refresh both call the
 * inherited authenticate, so a refresh returns a new token for the caller exactly as an issue
 * does. Clearing needs no caller and issues no token; it only answers with an expiring cookie.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.rbacapi.login.AuthenticationFilter;
import io.confluent.rbacapi.resources.v1.V1TokenResource;
import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.jwt.JwtProvider;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.jose4j.lang.JoseException;

/**
 * The token endpoints of API v2alpha1: issue, refresh (a new token for the caller) and clear
 * (drop the token cookie of a browser session).
 */
@Path("/security/v2alpha1")
@Produces(MediaType.APPLICATION_JSON)
public class V2TokenResource extends V1TokenResource {

  public V2TokenResource(JwtProvider jwtProvider) {
    super(jwtProvider);
  }

  /**
   * Overridden only to bind the inherited logic to the v2alpha1 path.
   */
  @Override
  @GET
  @Path("authenticate")
  public AuthenticationResponse authenticate(@Context SecurityContext securityContext)
      throws JoseException {
    return super.authenticate(securityContext);
  }

  @GET
  @Path("token/refresh")
  public AuthenticationResponse refreshToken(@Context SecurityContext securityContext)
      throws JoseException {
    // Same call as authenticate: the token comes from the authenticated caller of this request,
    // not from an earlier token.
    return super.authenticate(securityContext);
  }

  @GET
  @Path("token/clear")
  public Response clearToken() {
    // The body has no token and an expiry of 0. The cookie has an empty value, path "/", no domain
    // or comment, max age 0 and no secure flag. A max age of 0 tells the browser to drop the token
    // cookie it holds.
    return Response.ok(new AuthenticationResponse(null, TOKEN_TYPE, 0))
        .cookie(new NewCookie(AuthenticationFilter.TOKEN_COOKIE, "", "/", null, null, 0, false))
        .build();
  }
}
