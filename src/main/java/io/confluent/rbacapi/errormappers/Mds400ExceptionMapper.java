package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * HTTP errors raised by JAX-RS (unknown path, wrong method or media type, ...) and by resources:
 * their status and headers, with a JSON body typed by the status family, e.g. CLIENT_ERROR.
 */
public class Mds400ExceptionMapper implements ExceptionMapper<WebApplicationException> {

  @Override
  public Response toResponse(WebApplicationException exception) {
    Response response = exception.getResponse();
    return ErrorResponse.response(Response.fromResponse(response), response.getStatus(),
        ErrorResponse.familyType(response.getStatus()), exception.getMessage());
  }
}
