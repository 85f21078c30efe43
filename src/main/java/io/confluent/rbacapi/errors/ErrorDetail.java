package io.confluent.rbacapi.errors;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One of the problems an error response lists.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorDetail {

  @JsonProperty("error_type")
  public String errorType;
  @JsonProperty("message")
  public String message;
}
