/*
 * Builds an EmbeddedAuthorizer whose sole access rule provider is a ControlPlaneDBProvider reading
 * role bindings through a DbAuthStore over the given ORM service, then delegates every authorize
 * call to it unchanged.
 */
package io.confluent.security.authorizer;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.kafka.DbAuthStore;
import io.confluent.rbacdb.kafka.DbAuthStoreDummyConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.rbacdb.provider.ControlPlaneDBProvider;

import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The control plane's RBAC authorization over the role bindings of the given ORM, without a
 * database connection or super users.
 */
public class StubDBAuthorizer implements Authorizer {

  private final EmbeddedAuthorizer authorizer;

  public StubDBAuthorizer(RbacOrmService rbacOrmService) {
    ControlPlaneDBProvider provider = new ControlPlaneDBProvider();
    // The store is set on the provider before the provider is passed to the authorizer; it is
    // rooted at the root scope and configured from a dummy config with its own Metrics registry.
    provider.setAuthStore(new DbAuthStore(Scope.ROOT_SCOPE,
        new DbAuthStoreConfig(DbAuthStoreDummyConfig.getConfig()), rbacOrmService, new Metrics()));
    authorizer = new EmbeddedAuthorizer(Collections.singletonList(provider));
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal sessionPrincipal, String host,
                                         List<Action> actions) {
    return authorizer.authorize(sessionPrincipal, host, actions);
  }
}
