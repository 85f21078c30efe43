/*
 * Maps a Kafka client error to an HTTP response by testing its subclass in a fixed order. The
 * response carries a numeric error code, and its type is the status family.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rest.RestConfig;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.BrokerNotAvailableException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

/**
 * Kafka errors: an HTTP status and an error code (the status and a number) by the kind of error.
 */
public class KafkaApiExceptionMapper implements ExceptionMapper<ApiException> {

  public KafkaApiExceptionMapper(RestConfig restConfig) {
  }

  @Override
  public Response toResponse(ApiException exception) {
    Response.Status status;
    int errorCode;
    // The checks run top down, so an error matching more than one branch takes the first; any
    // unlisted ApiException falls through to 400.
    if (exception instanceof AuthenticationException) {
      status = Response.Status.UNAUTHORIZED;
      errorCode = 40101;
    } else if (exception instanceof AuthorizationException) {
      status = Response.Status.FORBIDDEN;
      errorCode = 40301;
    } else if (exception instanceof BrokerNotAvailableException) {
      status = Response.Status.SERVICE_UNAVAILABLE;
      errorCode = 50302;
    } else if (exception instanceof UnknownTopicOrPartitionException) {
      status = Response.Status.NOT_FOUND;
      errorCode = 40403;
    } else {
      status = Response.Status.BAD_REQUEST;
      errorCode = 40002;
    }
    // Unlike ErrorResponse.response, this sets error_code and leaves status_code null, so the body
    // has error_code, type (CLIENT_ERROR for 403) and message.
    return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(null, errorCode,
            ErrorResponse.familyType(status.getStatusCode()), exception.getMessage()))
        .build();
  }
}
