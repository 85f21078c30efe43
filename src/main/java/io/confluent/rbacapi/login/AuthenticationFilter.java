package io.confluent.rbacapi.login;

import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.Set;

import javax.annotation.Priority;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates MDS requests by {@code authentication.method}. NONE: every request is
 * anonymous. BASIC: Basic credentials checked by the user store. BEARER: a token issued by the
 * MDS, in the Authorization header, the {@code auth_token} cookie or the {@code access_token}
 * query parameter, and Basic credentials too when there is a user store. Public paths need no
 * credentials. A rejected request gets 401; one that did not present a token is told
 * {@code WWW-Authenticate: none}, so that browsers do not prompt for a password.
 */
@PreMatching
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {

  public static final String TOKEN_COOKIE = "auth_token";
  public static final String TOKEN_QUERY_PARAM = "access_token";
  private static final Set<String> PUBLIC_PATHS = Set.of("security/1.0/features");
  private static final String DOCUMENTATION_PATH = "security/openapi/";
  private static final Logger log = LoggerFactory.getLogger(AuthenticationFilter.class);

  private final String method;
  private final AuthenticateCallbackHandler userStore;
  private final JwtProvider jwtProvider;

  /**
   * @param method NONE, BASIC or BEARER
   * @param userStore checks Basic credentials; null when there is none
   * @param jwtProvider checks tokens
   */
  public AuthenticationFilter(String method, AuthenticateCallbackHandler userStore,
                              JwtProvider jwtProvider) {
    this.method = method;
    this.userStore = userStore;
    this.jwtProvider = jwtProvider;
  }

  @Override
  public void filter(ContainerRequestContext request) {
    String path = request.getUriInfo().getPath();
    path = path.startsWith("/") ? path.substring(1) : path;
    if ("NONE".equals(method) || PUBLIC_PATHS.contains(path)
        || path.startsWith(DOCUMENTATION_PATH)) {
      return;
    }
    String authorization = request.getHeaderString(HttpHeaders.AUTHORIZATION);
    String token = "BEARER".equals(method) ? token(request, authorization) : null;
    if (token != null) {
      if (token.isEmpty()) {
        reject(request, "invalid_request: the bearer token is empty", false);
        return;
      }
      try {
        authenticated(request, jwtProvider.principal(token).getName(), "BEARER");
      } catch (Exception e) {
        log.debug("Rejected a bearer token", e);
        reject(request, "invalid_token: the bearer token is not valid", false);
      }
      return;
    }
    String user = userStore == null ? null : basicUser(authorization);
    if (user != null) {
      authenticated(request, user, SecurityContext.BASIC_AUTH);
    } else {
      reject(request, "Unauthorized", true);
    }
  }

  /** The token the request presents, or null. */
  private static String token(ContainerRequestContext request, String authorization) {
    if (authorization != null && authorization.regionMatches(true, 0, "Bearer", 0, 6)
        && (authorization.length() == 6 || authorization.charAt(6) == ' ')) {
      return authorization.substring(6).trim();
    }
    Cookie cookie = request.getCookies().get(TOKEN_COOKIE);
    if (cookie != null) {
      return cookie.getValue();
    }
    return request.getUriInfo().getQueryParameters().getFirst(TOKEN_QUERY_PARAM);
  }

  /** The user of valid Basic credentials, or null. */
  private String basicUser(String authorization) {
    if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    String credentials;
    try {
      credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
          StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int colon = credentials.indexOf(':');
    if (colon < 0) {
      return null;
    }
    String user = credentials.substring(0, colon);
    PlainAuthenticateCallback password =
        new PlainAuthenticateCallback(credentials.substring(colon + 1).toCharArray());
    try {
      userStore.handle(new Callback[] {new NameCallback("user", user), password});
    } catch (Exception e) {
      log.error("The user store failed to authenticate {}", user, e);
      return null;
    }
    return password.authenticated() ? user : null;
  }

  private static void authenticated(ContainerRequestContext request, String user, String scheme) {
    SecurityContext original = request.getSecurityContext();
    Principal principal = () -> user;
    request.setSecurityContext(new SecurityContext() {
      @Override
      public Principal getUserPrincipal() {
        return principal;
      }

      @Override
      public boolean isUserInRole(String role) {
        return false;
      }

      @Override
      public boolean isSecure() {
        return original != null && original.isSecure();
      }

      @Override
      public String getAuthenticationScheme() {
        return scheme;
      }
    });
  }

  private static void reject(ContainerRequestContext request, String message,
                             boolean noneChallenge) {
    Response.Status status = Response.Status.UNAUTHORIZED;
    Response.ResponseBuilder response = Response.status(status);
    if (noneChallenge) {
      response.header(HttpHeaders.WWW_AUTHENTICATE, "none");
    }
    request.abortWith(ErrorResponse.response(response, status.getStatusCode(),
        ErrorResponse.familyType(status.getStatusCode()), message));
  }
}
