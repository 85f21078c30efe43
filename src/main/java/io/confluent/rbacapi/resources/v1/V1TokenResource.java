/*
 * On GET /security/1.0/authenticate, issues a signed JWT for the caller already authenticated on
 * this request. The token is returned together with the Bearer type and the provider's token
 * lifetime in seconds.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.utils.Principals;
import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.jwt.JwtProvider;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.jose4j.lang.JoseException;

/**
 * Issues tokens to authenticated callers, for later requests and for logging in to brokers.
 */
@Path("/security/1.0")
@Produces(MediaType.APPLICATION_JSON)
public class V1TokenResource {

  public static final String TOKEN_TYPE = "Bearer";

  protected final JwtProvider jwtProvider;

  public V1TokenResource(JwtProvider jwtProvider) {
    this.jwtProvider = jwtProvider;
  }

  @GET
  @Path("authenticate")
  public AuthenticationResponse authenticate(@Context SecurityContext securityContext)
      throws JoseException {
    // The token is made for the principal taken from the security context, with an empty String
    // array as the second argument; this endpoint accepts no other input.
    String token = jwtProvider.newJwsToken(Principals.caller(securityContext), new String[0]);
    // The lifetime is read from the provider on each call, not stored here.
    return new AuthenticationResponse(token, TOKEN_TYPE, jwtProvider.tokenLifetimeSeconds());
  }
}
