package io.confluent.rbacapi.exceptions;

/**
 * A change of the cluster registry that was not made.
 */
public abstract class ClusterRegistryException extends RuntimeException {

  protected ClusterRegistryException(String message, Throwable cause) {
    super(message, cause);
  }
}
