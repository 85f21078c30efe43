/*
 * Turns a timed-out wait into a 500 with a fixed message and nothing from the exception.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * A wait that timed out: 500.
 */
public class TimeoutExceptionMapper implements ExceptionMapper<TimeoutException> {

  @Override
  public Response toResponse(TimeoutException exception) {
    Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
    // The type is SERVER_ERROR, the family of 500.
    return ErrorResponse.response(status, ErrorResponse.familyType(status.getStatusCode()),
        "Server Timeout");
  }
}
