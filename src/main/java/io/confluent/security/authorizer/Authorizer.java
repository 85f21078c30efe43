package io.confluent.security.authorizer;

import java.util.List;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides, for each action in order, whether a principal connecting from a host may do it.
 */
public interface Authorizer {

  List<AuthorizeResult> authorize(KafkaPrincipal sessionPrincipal, String host, List<Action> actions);
}
