/*
 * Extends the RBAC API application with a fixed metadata cluster id. It also registers a resource
 * that serves the Swagger files on top of the parent's resources, and makes the parent's cluster
 * registry service available. Loading the class resets java.util.logging and installs the SLF4J
 * bridge, so log records from that API are sent to SLF4J.
 */
package functional.stubs;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.swagger.SwaggerFilesResource;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.logging.LogManager;

import javax.ws.rs.core.Configurable;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class StubRbacApiApplication extends RbacApiApplication {

  /**
   * The fixed cluster id that is passed to the parent constructor for every instance.
   */
  public static final String STUB_CLUSTER = "StubMetadataClusterId";

  static {
    // Resetting first removes the default JUL handlers, so bridged records are not also printed by
    // JUL.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  public StubRbacApiApplication(RbacApiAppConfig config,
                                Authorizer authorizer,
                                AuthStore authStore,
                                JwtProvider jwtProvider,
                                AuthenticateCallbackHandler authenticateCallbackHandler,
                                ConfluentAdmin internalAdminClient) {
    super(config, authorizer, authStore, jwtProvider, authenticateCallbackHandler, STUB_CLUSTER,
        internalAdminClient);
  }

  /**
   * Set up resources for the application.
   *
   * @param context The context to register resources in.
   * @param appConfig The application config.
   */
  @Override
  public void setupResources(Configurable<?> context, RestConfig appConfig) {
    super.setupResources(context, appConfig);
    // Registered after the parent's resources, adding to them and not replacing them.
    context.register(new SwaggerFilesResource());
  }

  public ClusterRegistryService getClusterRegistryService() {
    // Exposes the parent's cluster registry service so that callers can reach it.
    return clusterRegistryService;
  }
}
