package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Action;

import java.util.List;

/**
 * Actions to authorize for a principal.
 */
public class AuthorizeRequest {

  @JsonProperty
  public final String userPrincipal;
  @JsonProperty
  public final List<Action> actions;

  @JsonCreator
  public AuthorizeRequest(@JsonProperty("userPrincipal") String userPrincipal,
                          @JsonProperty("actions") List<Action> actions) {
    this.userPrincipal = userPrincipal;
    this.actions = actions;
  }
}
