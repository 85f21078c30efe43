/*
 * Body of the batch create call that MdsAclClient posts to the acls batch path: one scope and the
 * bindings to create at it. Jackson reads it through the annotated constructor.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.kafka.common.acl.AclBinding;

public class CreateAclsRequest {

  @JsonProperty
  public final Scope scope;
  @JsonProperty
  public final List<AclBinding> aclBindings;

  @JsonCreator
  public CreateAclsRequest(@JsonProperty("scope") Scope scope,
                           @JsonProperty("aclBindings") Collection<AclBinding> aclBindings) {
    this.scope = scope;
    // Copies the collection into a new list, so later changes to the caller's collection do not
    // alter the request. A null collection stays null rather than becoming empty.
    this.aclBindings = aclBindings == null ? null : new ArrayList<>(aclBindings);
  }
}
