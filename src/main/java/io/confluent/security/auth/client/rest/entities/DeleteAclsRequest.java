/*
 * Body that MdsAclClient sends with DELETE to the acls batch path: one scope and the filters whose
 * matching ACLs are to be removed.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.Collection;

import org.apache.kafka.common.acl.AclBindingFilter;

public class DeleteAclsRequest {

  @JsonProperty
  public final Scope scope;
  @JsonProperty
  public final Collection<AclBindingFilter> aclBindingFilters;

  @JsonCreator
  public DeleteAclsRequest(@JsonProperty("scope") Scope scope,
                           @JsonProperty("aclBindingFilters")
                               Collection<AclBindingFilter> aclBindingFilters) {
    this.scope = scope;
    // Unlike in CreateAclsRequest, the collection is stored as passed rather than copied, so the
    // caller's changes before sending show up in the body.
    this.aclBindingFilters = aclBindingFilters;
  }
}
