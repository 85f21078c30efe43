/*
 * Allows every action for any principal and host, so code that needs an authorizer can run without
 * any access rules.
 */
package functional.stubs;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Authorizer stub that allows every action.
 */
public class StubAuthorizer implements Authorizer {

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal sessionPrincipal, String host,
                                         List<Action> actions) {
    // Gives one ALLOWED per action, in the same order as the actions; an empty list gives an empty
    // list.
    return actions.stream().map(action -> AuthorizeResult.ALLOWED).collect(Collectors.toList());
  }
}
