package io.confluent.rbacapi.app;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import io.confluent.mds.AdminDynamicConfigurator;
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
import io.confluent.rbacapi.resources.v1.V1AclResource;
import io.confluent.rbacapi.resources.v1.V1AuthorizeResource;
import io.confluent.rbacapi.resources.v1.V1ClusterRegistryResource;
import io.confluent.rbacapi.resources.v1.V1LookupResource;
import io.confluent.rbacapi.resources.v1.V1MetadataResource;
import io.confluent.rbacapi.resources.v1.V1RoleBindingResource;
import io.confluent.rbacapi.services.ClusterRegistryGatekeeper;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.swagger.SwaggerFilesResource;
import io.confluent.rest.Application;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Configurable;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

/**
 * The MDS REST API: role bindings, lookups, authorization, ACLs and the cluster registry of the
 * metadata cluster. Changes of the cluster-wide dynamic broker configs come in through
 * {@link #reconfigure}.
 */
public class RbacApiApplication extends Application<RestConfig> implements Reconfigurable {

  protected final ClusterRegistryService clusterRegistryService;

  private final RbacApiAppConfig config;
  private final Authorizer authorizer;
  private final AuthStore authStore;
  private final JwtProvider jwtProvider;
  private final AuthenticateCallbackHandler authenticateCallbackHandler;
  private final String metadataClusterId;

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
    this.authenticateCallbackHandler = authenticateCallbackHandler;
    this.metadataClusterId = metadataClusterId;
    this.clusterRegistryService = new ClusterRegistryService(
        MdsObjectMapperProvider.getObjectMapper(),
        new ClusterRegistryGatekeeper(authorizer, authStore.authCache(), metadataClusterId),
        new AdminDynamicConfigurator(internalAdminClient));
    clusterRegistryService.configure(Collections.singletonMap(
        ClusterRegistryService.CLUSTER_REGISTRY_CONFIG,
        config.getString(RbacApiAppConfig.CLUSTER_REGISTRY_CLUSTERS_CONFIG)));
  }

  @Override
  public void setupResources(Configurable<?> context, RestConfig appConfig) {
    context.register(new JacksonJsonProvider(MdsObjectMapperProvider.getObjectMapper()));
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
    context.register(new V1MetadataResource(metadataClusterId, authStore));
    context.register(new V1AuthorizeResource(authorizer));
    context.register(new V1LookupResource(authStore.authCache(), clusterRegistryService));
    context.register(new V1RoleBindingResource(authStore.writer(), clusterRegistryService));
    context.register(new V1AclResource(authStore));
    context.register(new V1ClusterRegistryResource(clusterRegistryService));
    if (config.getBoolean(RbacApiAppConfig.OPENAPI_ENABLE_CONFIG)) {
      context.register(new SwaggerFilesResource());
    }
  }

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

  @Override
  public void configure(Map<String, ?> configs) {
  }
}
