package io.confluent.security.auth.client.rest.exceptions;

/**
 * An error response of the MDS: its HTTP status and the error code of its body.
 */
public class RestClientException extends Exception {

  private final int status;
  private final int errorCode;

  public RestClientException(String message, int status, int errorCode) {
    super(message + "; error code: " + errorCode);
    this.status = status;
    this.errorCode = errorCode;
  }

  public int status() {
    return status;
  }

  public int errorCode() {
    return errorCode;
  }
}
