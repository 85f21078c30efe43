/*
 * Pairs a role binding with a flag for whether the caller may change it, written as "roleBinding"
 * and "alterAccess". Equality needs both the binding and the flag to match, so the same binding
 * with and without alter rights counts as two different values.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.rbac.RoleBinding;

import java.util.Objects;

/**
 * A role binding the caller may see, and whether the caller may change it.
 */
public class ManagedRoleBinding {

  /**
   * Public final fields are written to JSON directly under these names, without getters.
   */
  @JsonProperty("roleBinding")
  public final RoleBinding roleBinding;
  @JsonProperty("alterAccess")
  public final boolean alterAccess;

  @JsonCreator
  public ManagedRoleBinding(@JsonProperty("roleBinding") RoleBinding roleBinding,
                            @JsonProperty("alterAccess") boolean alterAccess) {
    this.roleBinding = roleBinding;
    this.alterAccess = alterAccess;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ManagedRoleBinding)) {
      return false;
    }
    ManagedRoleBinding that = (ManagedRoleBinding) o;
    return alterAccess == that.alterAccess && Objects.equals(roleBinding, that.roleBinding);
  }

  @Override
  public int hashCode() {
    return Objects.hash(roleBinding, alterAccess);
  }

  @Override
  public String toString() {
    return "ManagedRoleBinding(" + roleBinding + ", alterAccess=" + alterAccess + ")";
  }
}
