package io.confluent.rbacapi.exceptions;

/**
 * The cluster registry's dynamic config could not be written.
 */
public class ClusterRegistryUpdateException extends ClusterRegistryException {

  public ClusterRegistryUpdateException(String message, Throwable cause) {
    super(message, cause);
  }
}
