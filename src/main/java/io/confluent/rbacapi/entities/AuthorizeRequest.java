package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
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
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public final String host;
  @JsonProperty
  public final List<Action> actions;

  public AuthorizeRequest(String userPrincipal, List<Action> actions) {
    this(userPrincipal, null, actions);
  }

  /**
   * Actions to authorize for a principal whose request came from the host; without a host, the
   * host of the caller.
   */
  @JsonCreator
  public AuthorizeRequest(@JsonProperty("userPrincipal") String userPrincipal,
                          @JsonProperty("host") String host,
                          @JsonProperty("actions") List<Action> actions) {
    this.userPrincipal = userPrincipal;
    this.host = host;
    this.actions = actions;
  }
}
