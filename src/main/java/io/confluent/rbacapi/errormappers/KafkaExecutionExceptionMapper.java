/*
 * Unwraps an ExecutionException thrown by a future and hands its cause to the Kafka error mapper
 * or, if it is not a Kafka error, to the uncaught-error mapper. Asynchronous failures are thereby
 * answered like direct ones.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rest.RestConfig;

import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.common.errors.ApiException;

/**
 * A failed asynchronous call: mapped by its cause, a Kafka error or any other.
 */
public class KafkaExecutionExceptionMapper implements ExceptionMapper<ExecutionException> {

  private final KafkaApiExceptionMapper kafkaApiExceptionMapper;
  private final MdsUncaughtExceptionMapper uncaughtExceptionMapper;

  public KafkaExecutionExceptionMapper(RestConfig restConfig,
                                       MdsUncaughtExceptionMapper uncaughtExceptionMapper) {
    // Builds its own Kafka mapper from the config rather than taking one in.
    this.kafkaApiExceptionMapper = new KafkaApiExceptionMapper(restConfig);
    this.uncaughtExceptionMapper = uncaughtExceptionMapper;
  }

  @Override
  public Response toResponse(ExecutionException exception) {
    Throwable cause = exception.getCause();
    if (cause instanceof ApiException) {
      return kafkaApiExceptionMapper.toResponse((ApiException) cause);
    }
    // With no cause the ExecutionException itself is passed on, so the uncaught mapper never gets
    // null.
    return uncaughtExceptionMapper.toResponse(cause == null ? exception : cause);
  }
}
