/*
 * Answers a Jackson processing error, such as a body that cannot be bound to the expected type,
 * with a 400 of type JSON PROCESSING ERROR.
 */
package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.confluent.rbacapi.errors.ErrorResponse;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * A JSON request body that does not fit the expected type: 400.
 */
public class MdsJacksonProcessingErrorMapper implements ExceptionMapper<JsonProcessingException> {

  public static final String JSON_PROCESSING_ERROR = "JSON PROCESSING ERROR";

  /**
   * JsonParseException is a subclass, but JAX-RS picks the mapper of the nearest type, so parse
   * errors go to MdsJacksonParseErrorMapper instead.
   */
  @Override
  public Response toResponse(JsonProcessingException exception) {
    return ErrorResponse.response(Response.Status.BAD_REQUEST, JSON_PROCESSING_ERROR,
        exception.getMessage());
  }
}
