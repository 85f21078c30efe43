/*
 * Request body that pairs a scope with a Kafka ACL binding filter. Jackson builds it through the
 * annotated constructor and writes both public final fields under the same names.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.acl.AclBindingFilter;

/**
 * ACLs of a scope that match a filter, to describe or delete.
 */
public class AclFilter {

  /**
   * The scope the filter is applied to. MdsAclClient posts this object to the acls search path
   * when it describes ACLs.
   */
  @JsonProperty
  public final Scope scope;
  @JsonProperty
  public final AclBindingFilter aclBindingFilter;

  @JsonCreator
  public AclFilter(@JsonProperty("scope") Scope scope,
                   @JsonProperty("aclBindingFilter") AclBindingFilter aclBindingFilter) {
    this.scope = scope;
    this.aclBindingFilter = aclBindingFilter;
  }
}
