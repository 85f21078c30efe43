package io.confluent.security.auth.client.rest.exceptions;

/**
 * An error response of the MDS, with the error code of its body.
 */
public class RestClientException extends Exception {

  private final int errorCode;

  public RestClientException(String message, int errorCode) {
    super(message + "; error code: " + errorCode);
    this.errorCode = errorCode;
  }

  public int errorCode() {
    return errorCode;
  }
}
