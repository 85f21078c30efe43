/*
 * Builds stub RbacApiApplication instances and HTTP servers for functional tests. getDefaultParams
 * supplies a minimal config map, and createStubConfig fills in a free listener port. createStub
 * wires that config to in-memory stubs: an auth cache seeded from the default role policy, an auth
 * store, an authorizer, a callback handler and an admin. createDBStub instead takes its auth store
 * and authorizer from a database provider configured with the map from getDbParams.
 * createStubServer wraps the app in a started KafkaHttpServerImpl; property maps passed in are
 * written to, so they must be mutable.
 */
package functional.stubs;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacdb.provider.ControlPlaneDBProvider;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.testing.ldap.DefaultPortMutex;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;

public class StubApplicationUtil {
  // single quotes are replaced so the serialized string does not need to escape quotes
  public static final String TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB =
          ("[ {"
                  + "    'clusterName': 'theMdsConnectCluster',"
                  + "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID', 'connect-cluster': 'connect-name' } },"
                  + "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ],"
                  + "    'protocol': 'HTTPS'"
                  + "  },"
                  + "{"
                  + "    'clusterName': 'theMdsKafkaCluster',"
                  + "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID' } },"
                  + "    'hosts': [ { 'host': '10.10.10.10', 'port': 8090 },"
                  + "{ 'host': 'mds.example.com', 'port': 8090 } ],"
                  + "    'protocol': 'SASL_PLAINTEXT'"
                  + "  },"
                  + "{"
                  + "    'clusterName': 'theMdsKSQLCluster',"
                  + "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID', 'ksql-cluster': 'ksql-name' } },"
                  + "    'hosts': [ { 'host': '10.4.4.4', 'port': 9004 } ],"
                  + "    'protocol': 'HTTPS'"
                  + "  },"
                  + "{"
                  + "    'clusterName': 'theMdsSchemaRegistryCluster',"
                  + "    'scope': { 'clusters': { 'kafka-cluster': 'kafka-GUID', 'schema-registry-cluster': 'schema-registry-name' } },"
                  + "    'hosts': [ { 'host': '10.3.3.3', 'port': 9003 } ],"
                  + "    'protocol': 'HTTPS'"
                  + "} ]").replace("'", "\"");

  /**
   * Parsed from the same blob that getDefaultParams puts under cluster.registry.clusters, so tests
   * can compare API output with the clusters the app was configured with. Entries are keyed by the
   * ClusterType derived from each entry's scope.
   */
  public static Map<ClusterType, ClusterInfo> TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS = null;
  static {
    try {
      List<ClusterInfo> clusterInfos = MdsJsonUtil.deserializeJson(
          TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB, new TypeReference<List<ClusterInfo>>() {});
      // Collectors.toMap throws IllegalStateException if two entries yield the same ClusterType,
      // so each entry in the blob needs a scope of a distinct type. The four entries differ by
      // their second cluster key: connect, ksql, schema-registry, or none.
      TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS = clusterInfos.stream()
          .collect(Collectors.toMap(ci -> ClusterType.of(ci.getScope()), ci -> ci));
    } catch (IOException jsonParseOfBadStaticBlob) {
    }
  }

  /**
   * Returns a new mutable map on each call, so a caller can add or override keys without affecting
   * other tests; createStubConfig, for example, adds listeners. Authentication is off and every
   * broker address points at localhost:9092.
   */
  public static Map<String, String> getDefaultParams() {
    Map<String, String> params = new HashMap<>();
    params.put("authentication.method", "NONE");
    params.put("openapi.enable", "true");
    params.put("cluster.registry.clusters", TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
    params.put("bootstrap.servers", "localhost:9092");
    params.put("advertised.listeners", "localhost:9092");
    params.put("event.logger.exporter.admin.kafka.bootstrap.servers",
        "localhost:9092");
    return params;
  }

  public static RbacApiApplication createStub() {
    return createStub(getDefaultParams());
  }

  public static RbacApiAppConfig createStubConfig() {
    return createStubConfig(getDefaultParams());
  }

  public static RbacApiAppConfig createStubConfig(Map<String, String> props) {
    String listenerConfig = props.get("listeners");
    if (StringUtils.isEmpty(listenerConfig)) {
      listenerConfig = "http://0.0.0.0:" + MdsTestUtil.findUnusedPort();
    }
    props.put("listeners", listenerConfig);
    return new RbacApiAppConfig(props);
  }

  /**
   * The auth store's writer edits the same cache the store serves, so writes made through the API
   * are visible on later reads.
   */
  public static RbacApiApplication createStub(Map<String, String> props) {
    RbacApiAppConfig config = createStubConfig(props);

    RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(false);
    AuthCache stubAuthCache = new StubAuthCache(rbacRoles);
    AuthStore stubAuthStore = new StubAuthStore(stubAuthCache);
    JwtProvider jwtProvider = new JwtProvider();
    Authorizer stubAuthorizer = new StubAuthorizer();
    AuthenticateCallbackHandler stubCallbackHandler = new StubAuthenticateCallbackHandler();
    StubConfluentAdmin stubConfluentAdmin = new StubConfluentAdmin();

    RbacApiApplication app = new StubRbacApiApplication(
        config, stubAuthorizer, stubAuthStore, jwtProvider, stubCallbackHandler, stubConfluentAdmin);
    // The admin is created before the app that it must reference, so the back-link can only be set
    // after construction.
    stubConfluentAdmin.setReconfigurable(app);
    // Speed up the test by shortening the dynamic config update timeout
    ((StubRbacApiApplication) app).getClusterRegistryService().setDynamicConfigUpdateTimeoutMs(50);
    return app;
  }

  /**
   * Defaults the port to 8090, the same port that DEFAULT_PORT_MUTEX is built over.
   */
  public static Map<String, String> getDbParams(String brokerUser, List<String> otherUsers,
      String dbUrl, String dbUser, String dbPass) {
    return getDbParams(brokerUser, otherUsers, dbUrl, dbUser, dbPass, 8090);
  }

  public static Map<String, String> getDbParams(String brokerUser, List<String> otherUsers,
                                                String dbUrl, String dbUser, String dbPass, int mdsPort) {
    Map<String, String> props = new HashMap<>();

    props.put("super.users", "User:" + brokerUser);

    // Open a port for the test, or get the port if it was already opened/acquired
    String portToUse   = MdsTestUtil.acquirePort(mdsPort);
    // The acquired port is used for both the bound listener and the advertised listener.
    props.put("listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("advertised.listeners", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" +
        portToUse);

    props.put("api.flavor", "CC");

    props.put("authentication.method", "BASIC");
    props.put("user.store", "FILE");
    // Copies otherUsers so the caller's list is left unchanged. The broker user, which is also the
    // only super user, is added so that it can log in through the file user store too.
    List<String> users = new ArrayList<>(otherUsers);
    users.add(brokerUser);
    File hashPropsFile = KafkaConfigTool.createHashLoginPropFile(users);
    props.put("user.store.file.path", hashPropsFile.getPath());

    props.put("confluent.metadata.server.db.url", dbUrl);
    props.put("confluent.metadata.server.db.username", dbUser);
    props.put("confluent.metadata.server.db.password", dbPass);

    return props;
  }


  /**
   * Expects props like those from getDbParams, with the db url and credentials. createStubConfig
   * runs first, so the config object excludes the provider keys added next, and props already
   * holds a listeners value when it is copied to confluent.metadata.server.listeners.
   */
  public static RbacApiApplication createDBStub(Map<String, String> props) {
    RbacApiAppConfig config = createStubConfig(props);

    props.put("confluent.authorizer.access.rule.providers",
            "CC_CONTROL_PLANE_MDS_DB");
    props.put("confluent.metadata.server.listeners", props.get("listeners"));
    props.put("bootstrap.servers", "localhost:9092");

    // The provider is given its cluster id, then its config, and is then started with serverInfo.
    // The auth store and authorizer are read from it only after start. The id matches the one in
    // serverInfo and in the stub root scope.
    ControlPlaneDBProvider controlPlaneDBProvider = new ControlPlaneDBProvider();
    controlPlaneDBProvider.onUpdate(new ClusterResource("StubMetadataClusterId"));
    controlPlaneDBProvider.configure(props);
    controlPlaneDBProvider.start(serverInfo(), props);
    AuthStore dbAuthStore = controlPlaneDBProvider.authStore();
    EmbeddedAuthorizer dbAuthorizer = controlPlaneDBProvider.createRbacAuthorizer();

    JwtProvider jwtProvider = new JwtProvider();
    AuthenticateCallbackHandler stubCallbackHandler = new StubAuthenticateCallbackHandler();
    StubConfluentAdmin stubConfluentAdmin = new StubConfluentAdmin();

    RbacApiApplication app = new StubRbacApiApplication(
        config, dbAuthorizer, dbAuthStore, jwtProvider, stubCallbackHandler, stubConfluentAdmin);
    stubConfluentAdmin.setReconfigurable(app);
    // Speed up the test by shortening the dynamic config update timeout
    ((StubRbacApiApplication) app).getClusterRegistryService().setDynamicConfigUpdateTimeoutMs(50);
    return app;
  }

  private static ConfluentAuthorizerServerInfo serverInfo() {
    Endpoint endpoint = new Endpoint("PLAINTEXT", SecurityProtocol.PLAINTEXT, "127.0.0.1", 9092);
    return new ConfluentAuthorizerServerInfo() {
      @Override
      public ClusterResource clusterResource() {
        return new ClusterResource("StubMetadataClusterId");
      }

      @Override
      public int brokerId() {
        return 0;
      }

      @Override
      public Collection<Endpoint> endpoints() {
        return Collections.singleton(endpoint);
      }

      @Override
      public Endpoint interBrokerEndpoint() {
        return endpoint;
      }

      @Override
      public Metrics metrics() {
        return new Metrics();
      }
    };
  }

  public static KafkaHttpServerImpl createStubServer() throws InterruptedException {
    return createStubServer(getDefaultParams());
  }

  // the returned server is already started
  public static KafkaHttpServerImpl createStubServer(Map<String, String> props) throws InterruptedException {
    // Resolving the config here fixes the listener port. The second createStubConfig call inside
    // createStub finds listeners already set and keeps it, so the app and the HTTP server share
    // one listener.
    RbacApiAppConfig config = createStubConfig(props);
    KafkaHttpServerImpl httpServer = new KafkaHttpServerImpl(
            Collections.singletonList(createStub(config.originalsStrings())),
            new KafkaHttpServerConfig(config.originalsStrings()));
    httpServer.start();
    // Blocks until the server reports that it has started, so callers can send requests as soon as
    // this returns.
    httpServer.awaitStarted();
    return httpServer;
  }

  // must .start() and .stop()
  public static void startStubServer(KafkaHttpServerImpl httpServer) throws InterruptedException {
    httpServer.start();
    httpServer.awaitStarted();
  }

  public static void tearDownStubServer(KafkaHttpServerImpl httpServer) throws InterruptedException {
    httpServer.stop();
    // Blocks until the server reports that it has stopped.
    httpServer.awaitStopped();
  }

  /**
   * Port mutex over 8090, the same default port that getDbParams uses; releasePort delegates to
   * it.
   */
  private static final DefaultPortMutex DEFAULT_PORT_MUTEX = new DefaultPortMutex(8090);

  public static void releasePort(int releasedPort) {
    DEFAULT_PORT_MUTEX.releasePort(releasedPort);
  }

}
