package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.exceptions.ClusterRegistryConflictException;
import io.confluent.rbacapi.exceptions.ClusterRegistryException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * A cluster registry change that was not made: 409 when it conflicts with the registry, 500 when
 * it could not be written or confirmed.
 */
public class ClusterRegistryExceptionMapper implements ExceptionMapper<ClusterRegistryException> {

  @Override
  public Response toResponse(ClusterRegistryException exception) {
    if (exception instanceof ClusterRegistryConflictException) {
      return ErrorResponse.response(Response.Status.CONFLICT, "CLUSTER REGISTRY CONFLICT",
          exception.getMessage());
    }
    return ErrorResponse.response(Response.Status.INTERNAL_SERVER_ERROR,
        "CLUSTER REGISTRY UPDATE", exception.getMessage());
  }
}
