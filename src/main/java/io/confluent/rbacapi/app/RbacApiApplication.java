/*
 * Builds the MDS REST application from an RbacApiAppConfig and the security services handed in.
 * The constructor decides once which user store to use and which features to advertise, and starts
 * an LDAP group manager when LDAP settings exist. setupResources later registers JSON handling,
 * the authentication filter, the exception mappers and the v1 or v2 resources chosen by the API
 * flavor, all sharing one cluster registry service. Reconfiguration calls go straight to that
 * service. close(), reached from container shutdown or called directly, stops the LDAP manager and
 * any user store this class created, and runs only once.
 */
package io.confluent.rbacapi.app;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import io.confluent.mds.AdminDynamicConfigurator;
import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.errormappers.ClusterRegistryExceptionMapper;
import io.confluent.rbacapi.errormappers.ConstraintViolationExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.login.AuthenticationFilter;
import io.confluent.rbacapi.login.FileUserStore;
import io.confluent.rbacapi.login.LdapUserStore;
import io.confluent.rbacapi.resources.v1.V1AclResource;
import io.confluent.rbacapi.resources.v1.V1AuthorizeResource;
import io.confluent.rbacapi.resources.v1.V1ClusterRegistryResource;
import io.confluent.rbacapi.resources.v1.V1FeaturesResource;
import io.confluent.rbacapi.resources.v1.V1LookupResource;
import io.confluent.rbacapi.resources.v1.V1MetadataResource;
import io.confluent.rbacapi.resources.v1.V1RolesResource;
import io.confluent.rbacapi.resources.v1.V1RoleBindingResource;
import io.confluent.rbacapi.resources.v1.V1TokenResource;
import io.confluent.rbacapi.resources.v1.V1UserGroupResource;
import io.confluent.rbacapi.resources.v2.V2AuthorizeResource;
import io.confluent.rbacapi.resources.v2.V2LookupResource;
import io.confluent.rbacapi.resources.v2.V2MetadataResource;
import io.confluent.rbacapi.resources.v2.V2RoleBindingResource;
import io.confluent.rbacapi.resources.v2.V2RolesResource;
import io.confluent.rbacapi.resources.v2.V2TokenResource;
import io.confluent.rbacapi.services.ClusterRegistryGatekeeper;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.MdsFeatures;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.rbacapi.swagger.SwaggerFilesResource;
import io.confluent.rest.Application;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.provider.ldap.LdapConfig;
import io.confluent.security.auth.provider.ldap.LdapGroupManager;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Scope;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Configurable;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.glassfish.jersey.server.spi.Container;
import org.glassfish.jersey.server.spi.ContainerLifecycleListener;

/**
 * The MDS REST API: role bindings, lookups, authorization, ACLs and the cluster registry of the
 * metadata cluster. Changes of the cluster-wide dynamic broker configs come in through
 * {@link #reconfigure}. Requests are authenticated as {@code authentication.method} says; the
 * users and groups of an LDAP directory, when {@code ldap.*} names one, are read until
 * {@link #close}.
 */
public class RbacApiApplication extends Application<RestConfig> implements Reconfigurable {

  /**
   * Shared by the lookup, role binding, user group and registry resources, and the target of every
   * reconfiguration call. It is built on an AdminDynamicConfigurator over the admin client passed
   * to the constructor.
   */
  protected final ClusterRegistryService clusterRegistryService;

  private final RbacApiAppConfig config;
  private final Authorizer authorizer;
  private final AuthStore authStore;
  private final JwtProvider jwtProvider;
  private final AuthenticateCallbackHandler userStore;
  /**
   * True only when no handler was passed in. In that case any store held in userStore was made
   * here and close() closes it. A handler supplied by the caller is left for the caller to close.
   */
  private final boolean ownUserStore;
  private final LdapGroupManager ldapGroupManager;
  private final MdsFeatures features;
  private final String metadataClusterId;
  /**
   * Guards close() so that its body runs once, even when both the shutdown listener and a direct
   * call reach it.
   */
  private final AtomicBoolean closed = new AtomicBoolean();

  public RbacApiApplication(RbacApiAppConfig config,
                            Authorizer authorizer,
                            AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler,
                            String metadataClusterId,
                            ConfluentAdmin internalAdminClient) {
    super(config);
    this.config = config;
    this.authorizer = authorizer;
    this.authStore = authStore;
    this.jwtProvider = jwtProvider;
    this.metadataClusterId = metadataClusterId;
    this.ownUserStore = authenticateCallbackHandler == null;
    // There are three cases. A user store setting of NONE gives null, whatever was passed in. With
    // no handler passed, the field gets whatever userStore(config) builds, which can itself be
    // null. Otherwise the passed handler is used. Example: handler null and store FILE gives a new
    // FileUserStore, which close() later closes.
    this.userStore = "NONE".equals(config.getString(RbacApiAppConfig.USER_STORE_CONFIG)) ? null
        : ownUserStore ? userStore(config) : authenticateCallbackHandler;
    // The gatekeeper checks registry access against the metadata cluster id, using the same
    // authorizer and auth cache as the resources.
    this.clusterRegistryService = new ClusterRegistryService(
        MdsObjectMapperProvider.getObjectMapper(),
        new ClusterRegistryGatekeeper(authorizer, authStore.authCache(), metadataClusterId),
        new AdminDynamicConfigurator(internalAdminClient));
    // Gives the service its initial registry setting from the config. Later changes arrive through
    // reconfigure.
    clusterRegistryService.configure(Collections.singletonMap(
        ClusterRegistryService.CLUSTER_REGISTRY_CONFIG,
        config.getString(RbacApiAppConfig.CLUSTER_REGISTRY_CLUSTERS_CONFIG)));
    // Must run after userStore is assigned, because the Basic feature depends on that field being
    // non-null.
    features = features(config, userStore, jwtProvider);
    if (LdapConfig.isConfigured(config.originals())) {
      // Passes the auth cache only when it is a DefaultAuthCache, and null otherwise. start()
      // begins directory reads during construction, before setupResources runs, and they continue
      // until close().
      ldapGroupManager = new LdapGroupManager(new LdapConfig(config.originals()),
          authStore.authCache() instanceof DefaultAuthCache
              ? (DefaultAuthCache) authStore.authCache() : null);
      ldapGroupManager.start();
    } else {
      // Without LDAP settings this stays null. V1UserGroupResource then receives null, and close()
      // skips it.
      ldapGroupManager = null;
    }
  }

  /**
   * The baseline features, with Basic credentials on when there is a user store to check them,
   * token generation when there is a key to sign tokens and token validation under BEARER.
   */
  private static MdsFeatures features(RbacApiAppConfig config,
                                      AuthenticateCallbackHandler userStore,
                                      JwtProvider jwtProvider) {
    // Starts from the baseline feature set read with the shared object mapper. The steps below
    // only switch features on, never off.
    MdsFeatures features =
        MdsFeatures.loadBaselineFeatures(MdsObjectMapperProvider.getObjectMapper());
    String method = config.getString(RbacApiAppConfig.AUTHENTICATION_METHOD_CONFIG);
    // Example: method BEARER with a FILE store and a provider that can issue tokens marks all
    // three features. Method NONE skips Basic even when a store exists.
    if (!"NONE".equals(method) && userStore != null) {
      features.markBasicAuthEnabled();
    }
    if (jwtProvider.canIssueTokens()) {
      features.markTokenGenerationEnabled();
    }
    if ("BEARER".equals(method)) {
      features.markTokenValidationEnabled();
    }
    return features;
  }

  /**
   * The user store the config names: the FILE store, or the LDAP directory when there is one;
   * null otherwise.
   */
  private static AuthenticateCallbackHandler userStore(RbacApiAppConfig config) {
    AuthenticateCallbackHandler store;
    // FILE takes precedence: it yields a FileUserStore even when LDAP settings are also present.
    if ("FILE".equals(config.getString(RbacApiAppConfig.USER_STORE_CONFIG))) {
      store = new FileUserStore();
    } else if (LdapConfig.isConfigured(config.originals())) {
      // Any other store setting falls back to LDAP when ldap settings exist.
      store = new LdapUserStore();
    } else {
      // With neither FILE nor LDAP, the result is null: Basic is not advertised and the filter
      // gets no store.
      return null;
    }
    // Configured from the raw config originals as a PLAIN mechanism handler with an empty JAAS
    // entry list.
    store.configure(config.originals(), "PLAIN", Collections.emptyList());
    return store;
  }

  @Override
  public void setupResources(Configurable<?> context, RestConfig appConfig) {
    // Uses the same object mapper as the registry service and the feature loading, so request and
    // response JSON follow one set of mapper settings.
    context.register(new JacksonJsonProvider(MdsObjectMapperProvider.getObjectMapper()));
    // The filter receives the authentication method, the possibly null user store and the JWT
    // provider, and checks each request by that method.
    context.register(new AuthenticationFilter(
        config.getString(RbacApiAppConfig.AUTHENTICATION_METHOD_CONFIG), userStore, jwtProvider));
    // Only shutdown does anything: it closes this application, while startup and reload are left
    // empty.
    context.register(new ContainerLifecycleListener() {
      @Override
      public void onStartup(Container container) {
      }

      @Override
      public void onReload(Container container) {
      }

      @Override
      public void onShutdown(Container container) {
        close();
      }
    });
    // Kept in a variable because KafkaExecutionExceptionMapper also takes this same instance, so
    // both map unexpected errors through one mapper.
    MdsUncaughtExceptionMapper uncaughtExceptionMapper = new MdsUncaughtExceptionMapper();
    context.register(uncaughtExceptionMapper);
    context.register(new TimeoutExceptionMapper());
    context.register(new Mds400ExceptionMapper());
    context.register(new MdsJacksonParseErrorMapper());
    context.register(new MdsJacksonProcessingErrorMapper());
    context.register(new KafkaApiExceptionMapper(appConfig));
    context.register(new KafkaExecutionExceptionMapper(appConfig, uncaughtExceptionMapper));
    context.register(new ConstraintViolationExceptionMapper());
    context.register(new ClusterRegistryExceptionMapper());
    // Every resource below authorizes against the Kafka cluster scope of the metadata cluster.
    SecurityMetadataAuthorizer metadataAuthorizer = new SecurityMetadataAuthorizer(authorizer,
        Scope.kafkaClusterScope(metadataClusterId));
    RoleBindingProcessing processing = new RoleBindingProcessing(authorizer, authStore.authCache());
    // authorize, lookup and roleBindings are built for every flavor, because the v2 resources wrap
    // these same instances even when v1 is not registered.
    V1AuthorizeResource authorize = new V1AuthorizeResource(metadataAuthorizer);
    V1LookupResource lookup = new V1LookupResource(processing, clusterRegistryService,
        metadataAuthorizer);
    V1RoleBindingResource roleBindings = new V1RoleBindingResource(authStore.writer(),
        authStore.authCache(), clusterRegistryService, metadataAuthorizer);
    // CP serves API 1.0, CC serves v2alpha1 and CP_TRANSITIONAL serves both
    String flavor = config.getString(RbacApiAppConfig.API_FLAVOR_CONFIG);
    // Any flavor other than CC registers the v1 set, so a value that is neither CC nor CP gets
    // both sets.
    if (!"CC".equals(flavor)) {
      context.register(new V1MetadataResource(metadataClusterId, authStore));
      context.register(new V1RolesResource(authStore.authCache()));
      context.register(authorize);
      context.register(lookup);
      context.register(roleBindings);
      context.register(new V1AclResource(authStore, metadataAuthorizer));
      context.register(new V1ClusterRegistryResource(clusterRegistryService));
      context.register(new V1FeaturesResource(features));
      context.register(new V1UserGroupResource(
          config.getString(RbacApiAppConfig.SUPER_USERS_CONFIG), authStore.authCache(),
          clusterRegistryService, ldapGroupManager));
      // Token endpoints are registered only when the provider can sign tokens, which matches the
      // token generation feature.
      if (jwtProvider.canIssueTokens()) {
        context.register(new V1TokenResource(jwtProvider));
      }
    }
    if (!"CP".equals(flavor)) {
      context.register(new V2MetadataResource(metadataClusterId, authStore));
      context.register(new V2RolesResource(authStore.authCache()));
      context.register(new V2AuthorizeResource(authorize));
      context.register(new V2LookupResource(lookup, authStore.authCache(), processing,
          clusterRegistryService, metadataAuthorizer));
      context.register(new V2RoleBindingResource(roleBindings, authStore.writer(),
          authStore.authCache(), processing, clusterRegistryService, metadataAuthorizer));
      if (jwtProvider.canIssueTokens()) {
        context.register(new V2TokenResource(jwtProvider));
      }
    }
    // Swagger files are served only when OpenAPI is enabled, whatever the flavor.
    if (config.getBoolean(RbacApiAppConfig.OPENAPI_ENABLE_CONFIG)) {
      context.register(new SwaggerFilesResource());
    }
  }

  /**
   * Only the cluster registry settings are reconfigurable. The validateReconfiguration and
   * reconfigure calls below go to the same service.
   */
  @Override
  public Set<String> reconfigurableConfigs() {
    return clusterRegistryService.reconfigurableConfigs();
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
    clusterRegistryService.validateReconfiguration(configs);
  }

  @Override
  public void reconfigure(Map<String, ?> configs) {
    clusterRegistryService.reconfigure(configs);
  }

  /**
   * Does nothing: every setting this class reads comes from the RbacApiAppConfig given to the
   * constructor.
   */
  @Override
  public void configure(Map<String, ?> configs) {
  }

  /** Stops reading the LDAP directory and closes the user store the app made. */
  public void close() {
    // compareAndSet lets only the first call through. This method does not close the cluster
    // registry service or the admin client given to the constructor.
    if (closed.compareAndSet(false, true)) {
      if (ldapGroupManager != null) {
        ldapGroupManager.close();
      }
      if (ownUserStore && userStore != null) {
        userStore.close();
      }
    }
  }
}
