/*
 * Turns a failed bean validation into a 400 error response whose message lists the violated rules.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * A request that breaks a validation rule: 400 with the rules' messages.
 */
public class ConstraintViolationExceptionMapper
    implements ExceptionMapper<ConstraintViolationException> {

  public static final String INVALID_REQUEST_DATA = "INVALID REQUEST DATA";

  @Override
  public Response toResponse(ConstraintViolationException exception) {
    // With no violations the exception's own message is used; otherwise the violation messages are
    // sorted and joined by "; ", so "b" and "a" become "a; b" whatever the set's order.
    String message = exception.getConstraintViolations().isEmpty() ? exception.getMessage()
        : exception.getConstraintViolations().stream()
            .map(ConstraintViolation::getMessage)
            .sorted()
            .collect(Collectors.joining("; "));
    return ErrorResponse.response(Response.Status.BAD_REQUEST, INVALID_REQUEST_DATA, message);
  }
}
