/*
 * JSON body for creating one ACL binding at one scope. The @JsonCreator constructor lets Jackson
 * rebuild it from the scope and aclBinding fields it writes.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.acl.AclBinding;

public class CreateAclRequest {

  @JsonProperty
  public final Scope scope;
  @JsonProperty
  public final AclBinding aclBinding;

  @JsonCreator
  public CreateAclRequest(@JsonProperty("scope") Scope scope,
                          @JsonProperty("aclBinding") AclBinding aclBinding) {
    this.scope = scope;
    // Both values are stored as passed, without any check.
    this.aclBinding = aclBinding;
  }
}
