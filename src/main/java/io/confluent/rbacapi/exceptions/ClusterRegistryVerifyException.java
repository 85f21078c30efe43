package io.confluent.rbacapi.exceptions;

/**
 * The cluster registry's dynamic config was written, but the registry did not take it on.
 */
public class ClusterRegistryVerifyException extends ClusterRegistryException {

  public ClusterRegistryVerifyException(String message) {
    super(message, null);
  }
}
