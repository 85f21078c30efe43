/*
 * Carries a bearer-token reply as an immutable value. The creator and the getters use the same
 * snake_case JSON names, so Jackson reads and writes it in one shape.
 */
package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A bearer token issued by the MDS: {"auth_token": ..., "token_type": "Bearer",
 * "expires_in": seconds}.
 */
public class AuthenticationResponse {
  private final String authenticationToken;
  private final String tokenType;
  private final long expiresIn;

  @JsonCreator
  public AuthenticationResponse(@JsonProperty("auth_token") String authenticationToken,
                                @JsonProperty("token_type") String tokenType,
                                @JsonProperty("expires_in") long expiresIn) {
    // Values are stored as given: nothing checks that tokenType is Bearer or that expiresIn is
    // positive.
    this.authenticationToken = authenticationToken;
    this.tokenType = tokenType;
    this.expiresIn = expiresIn;
  }

  @JsonProperty("auth_token")
  public String authenticationToken() {
    return authenticationToken;
  }

  @JsonProperty("token_type")
  public String tokenType() {
    return tokenType;
  }

  @JsonProperty("expires_in")
  public long expiresIn() {
    return expiresIn;
  }
}
