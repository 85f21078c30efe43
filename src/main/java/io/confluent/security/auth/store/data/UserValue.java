/*
 * Groups of a user, copied into an unmodifiable set; DefaultAuthCache.groups returns this set
 * directly, so callers cannot change the cache through it.
 */
package io.confluent.security.auth.store.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class UserValue extends AuthValue {

  private final Set<KafkaPrincipal> groups;

  public UserValue(Collection<KafkaPrincipal> groups) {
    this.groups = Collections.unmodifiableSet(new HashSet<>(groups));
  }

  public Set<KafkaPrincipal> groups() {
    return groups;
  }
}
