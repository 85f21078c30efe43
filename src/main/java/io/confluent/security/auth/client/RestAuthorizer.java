/*
 * Sends one batch of actions for a principal to the MDS authorize endpoint as a single PUT through
 * a RestClient, and returns the results decoded from the JSON reply. configure must run before
 * authorize because it creates the client. A server error is rewrapped as an unchecked exception,
 * so callers of the Authorizer interface need not handle a checked one.
 */
package io.confluent.security.auth.client;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Authorizes through the authorize endpoint of the MDS, over HTTP(S). A failed call throws a
 * RuntimeException whose cause is the {@link RestClientException} of the response.
 */
public class RestAuthorizer implements Authorizer, Configurable, AutoCloseable {

  public static final String AUTHORIZE_PATH = "/security/1.0/authorize";

  /**
   * Null until configure runs; authorize dereferences it.
   */
  private RestClient restClient;

  @Override
  public void configure(Map<String, ?> configs) {
    restClient = new RestClient(configs);
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal sessionPrincipal, String host,
                                         List<Action> actions) {
    // The principal goes in its string form, type:name.
    AuthorizeRequest request = new AuthorizeRequest(sessionPrincipal.toString(), host, actions);
    try {
      return restClient.send("PUT", AUTHORIZE_PATH, request,
          new TypeReference<List<AuthorizeResult>>() { });
    } catch (RestClientException e) {
      // Only RestClientException is caught here; the TimeoutException RestClient throws when no
      // URL answers passes through unchanged.
      throw new RuntimeException("The MDS did not authorize " + sessionPrincipal, e);
    }
  }

  @Override
  public void close() {
  }
}
