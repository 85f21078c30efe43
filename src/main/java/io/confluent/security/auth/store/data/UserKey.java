/*
 * Cache key for a user's group entry, whose equality and hash are those of the principal alone.
 */
package io.confluent.security.auth.store.data;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class UserKey extends AuthKey {

  private final KafkaPrincipal principal;

  public UserKey(KafkaPrincipal principal) {
    this.principal = principal;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UserKey && principal.equals(((UserKey) o).principal);
  }

  @Override
  public int hashCode() {
    return principal.hashCode();
  }
}
