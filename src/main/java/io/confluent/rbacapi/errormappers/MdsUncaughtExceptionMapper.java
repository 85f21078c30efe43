/*
 * Catches whatever no narrower mapper handles and answers 500. The full error is logged on the
 * server, and the client gets only a fixed message.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Any error no other mapper takes: 500, without the error's details, which are logged.
 */
public class MdsUncaughtExceptionMapper implements ExceptionMapper<Throwable> {

  private static final Logger log = LoggerFactory.getLogger(MdsUncaughtExceptionMapper.class);

  @Override
  public Response toResponse(Throwable exception) {
    // The stack trace goes to the log only; the body carries no exception text.
    log.error("Request failed", exception);
    Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
    // The type comes out as SERVER_ERROR, the family of 500.
    return ErrorResponse.response(status, ErrorResponse.familyType(status.getStatusCode()),
        "Server Error");
  }
}
