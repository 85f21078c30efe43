package io.confluent.rbacdb.provider;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.kafka.DbAuthStore;
import io.confluent.rbacdb.orm.RbacOrmJdbcService;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.provider.ConfluentProvider;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.ConfluentBuiltInProviders;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.ClusterResourceListener;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * RBAC rules of the cloud control plane, from role bindings kept in PostgreSQL under the cloud
 * roles. The store spans every organization from the root scope; it is set up on start from
 * the settings given to configure (confluent.metadata.server.db.*).
 */
public class ControlPlaneDBProvider extends ConfluentProvider implements ClusterResourceListener {

  private final Map<String, Object> configs = new HashMap<>();
  private DbAuthStoreConfig config;

  @Override
  public String providerName() {
    return ConfluentBuiltInProviders.AccessRuleProviders.CC_CONTROL_PLANE_MDS_DB.name();
  }

  /**
   * Nothing to do: the role bindings do not depend on the cluster.
   */
  @Override
  public void onUpdate(ClusterResource clusterResource) {
  }

  @Override
  public void configure(Map<String, ?> configs) {
    this.config = new DbAuthStoreConfig(configs);
    this.configs.clear();
    this.configs.putAll(configs);
  }

  @Override
  protected AuthStore createAuthStore(ConfluentAuthorizerServerInfo serverInfo,
                                      Map<String, ?> interBrokerListenerConfigs) {
    return new DbAuthStore(Scope.ROOT_SCOPE, config,
        new RbacOrmJdbcService(config), serverInfo.metrics());
  }

  /**
   * An authorizer on this provider's rules alone (and the configured super users).
   */
  public EmbeddedAuthorizer createRbacAuthorizer() {
    EmbeddedAuthorizer authorizer = new EmbeddedAuthorizer(Collections.singletonList(this));
    authorizer.configure(configs);
    return authorizer;
  }
}
