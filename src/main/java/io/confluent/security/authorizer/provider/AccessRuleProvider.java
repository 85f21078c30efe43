package io.confluent.security.authorizer.provider;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;

import java.io.Closeable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * A source of access rules for the embedded authorizer, named in
 * {@code confluent.authorizer.access.rule.providers}. Implementations are found with
 * {@link java.util.ServiceLoader} and need a no-arg constructor.
 */
public interface AccessRuleProvider extends Configurable, Closeable {

  String providerName();

  @Override
  default void configure(Map<String, ?> configs) {
  }

  /**
   * Starts the provider; the stage completes when its rules can be read.
   */
  default CompletionStage<Void> start(ConfluentAuthorizerServerInfo serverInfo,
                                      Map<String, ?> interBrokerListenerConfigs) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * The groups (as Group principals) the provider knows the user to belong to.
   */
  default Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal) {
    return Collections.emptySet();
  }

  /**
   * The rules on the action's resource at the action's scope that name one of the principals
   * (a user and its groups) or every user.
   */
  Collection<AccessRule> accessRules(Set<KafkaPrincipal> principals, Action action);

  @Override
  default void close() {
  }
}
