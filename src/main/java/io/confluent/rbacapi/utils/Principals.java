package io.confluent.rbacapi.utils;

import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The principals of requests.
 */
public final class Principals {

  private Principals() {
  }

  /**
   * The authenticated user of the request, or ANONYMOUS when requests are not authenticated.
   */
  public static KafkaPrincipal caller(SecurityContext securityContext) {
    java.security.Principal user = securityContext == null ? null
        : securityContext.getUserPrincipal();
    return user == null ? KafkaPrincipal.ANONYMOUS
        : new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user.getName());
  }
}
