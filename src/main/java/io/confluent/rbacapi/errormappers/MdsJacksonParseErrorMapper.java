/*
 * Answers a request body that Jackson cannot parse with a 400 error of type JSON PARSING ERROR.
 */
package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonParseException;

import io.confluent.rbacapi.errors.ErrorResponse;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * A request body that is not well-formed JSON: 400.
 */
public class MdsJacksonParseErrorMapper implements ExceptionMapper<JsonParseException> {

  public static final String JSON_PARSING_ERROR = "JSON PARSING ERROR";

  @Override
  public Response toResponse(JsonParseException exception) {
    // The parser's message reaches the client unchanged.
    return ErrorResponse.response(Response.Status.BAD_REQUEST, JSON_PARSING_ERROR,
        exception.getMessage());
  }
}
