package io.confluent.rbacapi.errors;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The JSON body of every error the MDS API returns.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse {

  @JsonProperty("status_code")
  public Integer status;
  @JsonProperty("error_code")
  public Integer errorCode;
  @JsonProperty("type")
  public String type;
  @JsonProperty("message")
  public String message;
  @JsonProperty("errors")
  public List<ErrorDetail> errors;

  public ErrorResponse() {
  }

  public ErrorResponse(Integer status, Integer errorCode, String type, String message) {
    this.status = status;
    this.errorCode = errorCode;
    this.type = type;
    this.message = message;
  }

  /**
   * An error response with the given status, type and message, as JSON.
   */
  public static Response response(Response.StatusType status, String type, String message) {
    return response(Response.status(status), status.getStatusCode(), type, message);
  }

  /**
   * The given response builder with a JSON error body.
   */
  public static Response response(Response.ResponseBuilder builder, int status, String type,
                                  String message) {
    return builder.type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorResponse(status, null, type, message))
        .build();
  }

  /**
   * The error type of a status that has no more specific one: its family, e.g. CLIENT_ERROR.
   */
  public static String familyType(int status) {
    return Response.Status.Family.familyOf(status).toString();
  }
}
