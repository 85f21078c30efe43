/*
 * Resource patterns of a role binding, copied into an unmodifiable set, so duplicates collapse and
 * later changes to the argument collection do not reach this value.
 */
package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RoleBindingValue extends AuthValue {

  private final Set<ResourcePattern> resources;

  public RoleBindingValue(Collection<ResourcePattern> resources) {
    this.resources = Collections.unmodifiableSet(new HashSet<>(resources));
  }

  public Set<ResourcePattern> resources() {
    return resources;
  }
}
