package io.confluent.rbacapi.exceptions;

/**
 * A cluster registry change that contradicts the registered clusters.
 */
public class ClusterRegistryConflictException extends ClusterRegistryException {

  public ClusterRegistryConflictException(String message) {
    super(message, null);
  }
}
