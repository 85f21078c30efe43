package io.confluent.security.auth.mds;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.kafka.http.server.KafkaHttpServer;
import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;
import org.apache.kafka.server.http.MetadataServer;

/**
 * The Metadata Service hosted by a broker: the MDS application on its own HTTP server, set up
 * from the broker's {@code confluent.metadata.server.*} configs (prefix stripped) plus the
 * broker's super users and LDAP settings. Once started, it checks and takes changes of the broker's
 * dynamic configs that the application reconfigures with (full broker config names).
 */
public class EmbeddedMetadataServer implements MetadataServer, Reconfigurable {

  public static final String METADATA_SERVER_PREFIX = "confluent.metadata.server.";
  private static final String ADVERTISED_LISTENERS_CONFIG = "advertised.listeners";

  private Map<String, String> mdsConfigs;
  private volatile KafkaHttpServerImpl httpServer;
  private volatile RbacApiApplication app;

  @Override
  public void configure(Map<String, ?> brokerConfigs) {
    Map<String, String> configs = new HashMap<>();
    brokerConfigs.forEach((name, value) -> {
      if (name.startsWith(METADATA_SERVER_PREFIX)) {
        // E.g. "confluent.metadata.server.listeners" is passed on as "listeners".
        configs.put(name.substring(METADATA_SERVER_PREFIX.length()), String.valueOf(value));
      } else if (name.startsWith("ldap.") || name.equals(RbacApiAppConfig.SUPER_USERS_CONFIG)) {
        // LDAP settings and super users are shared with the broker and keep their names.
        configs.put(name, String.valueOf(value));
      }
    });
    mdsConfigs = Collections.unmodifiableMap(configs);
  }

  @Override
  public void start(ConfluentAuthorizerServerInfo serverInfo, Authorizer authorizer,
                    AuthStore authStore, ConfluentAdmin internalAdmin) {
    // The store learns this node's URLs before the application that serves them is built.
    authStore.startService(nodeUrls());
    RbacApiAppConfig appConfig = new RbacApiAppConfig(mdsConfigs);
    RbacApiApplication app = new RbacApiApplication(appConfig, authorizer, authStore,
        jwtProvider(), null, serverInfo.clusterResource().clusterId(), internalAdmin);
    KafkaHttpServerImpl server = new KafkaHttpServerImpl(Collections.singletonList(app),
        new KafkaHttpServerConfig(mdsConfigs));
    server.start();
    // The fields are set only after the server has started, so httpServer() and
    // reconfigurableConfigs() stay empty if start fails.
    httpServer = server;
    this.app = app;
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    RbacApiApplication started = app;
    // This is empty before start, while app is still null.
    return started == null ? Collections.emptySet() : started.reconfigurableConfigs();
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
    // This needs start to have run, since app is null before it.
    app.validateReconfiguration(configs);
  }

  @Override
  public void reconfigure(Map<String, ?> configs) {
    app.reconfigure(configs);
  }

  /**
   * The URLs this node is reached at: its advertised listeners, else its listeners.
   */
  private List<URL> nodeUrls() {
    String listeners = mdsConfigs.getOrDefault(ADVERTISED_LISTENERS_CONFIG, "").trim();
    if (listeners.isEmpty()) {
      listeners = mdsConfigs.getOrDefault(RestConfig.LISTENERS_CONFIG, "").trim();
    }
    List<URL> urls = new ArrayList<>();
    for (String listener : listeners.isEmpty() ? new String[0] : listeners.split("\\s*,\\s*")) {
      try {
        urls.add(new URL(listener));
      } catch (MalformedURLException e) {
        // One bad URL fails the whole start with a config error.
        throw new ConfigException(METADATA_SERVER_PREFIX + ADVERTISED_LISTENERS_CONFIG, listeners,
            e.getMessage());
      }
    }
    return urls;
  }

  /**
   * Tokens are issued with a key pair when the MDS has a user store to log users in, and only
   * checked with a public key when it has none.
   */
  private JwtProvider jwtProvider() {
    JwtProvider jwtProvider = new JwtProvider();
    // Without a token key path, the provider is returned unconfigured.
    if (mdsConfigs.containsKey(JwtProvider.TOKEN_KEY_PATH)) {
      if ("NONE".equals(mdsConfigs.get(RbacApiAppConfig.USER_STORE_CONFIG))) {
        jwtProvider.configurePublicKey(mdsConfigs);
      } else {
        jwtProvider.configure(mdsConfigs);
      }
    }
    return jwtProvider;
  }

  @Override
  public Optional<KafkaHttpServer> httpServer() {
    return Optional.ofNullable(httpServer);
  }

  @Override
  public void close() {
    KafkaHttpServerImpl server = httpServer;
    // The server is stopped only if start got far enough to create it.
    if (server != null) {
      server.stop();
    }
  }
}
