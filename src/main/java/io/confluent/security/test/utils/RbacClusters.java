/*
 * Starts two embedded Kafka clusters for tests, each with one ZooKeeper and one broker, and lets
 * tests bind roles and groups in the metadata broker's store and build SCRAM clients for either
 * cluster. A Config is filled in first. The constructor then creates a User for the broker user
 * and for each listed name and, unless told not to, starts the metadata cluster and then the Kafka
 * cluster, whose broker props point at the metadata cluster's INTERNAL listener. The role and
 * group methods reach into the running metadata broker, so they need that broker started.
 */
package io.confluent.security.test.utils;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.provider.ConfluentProvider;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.UserKey;
import io.confluent.security.auth.store.data.UserValue;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kafka.security.authorizer.AclAuthorizer;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;

/**
 * Two Kafka clusters for tests: the metadata cluster, whose broker hosts the Metadata Service
 * and keeps the role bindings, and a second Kafka cluster whose broker authorizes against
 * them. The brokers' users log in with SCRAM.
 */
public class RbacClusters {

  /**
   * Set as broker.id of the single metadata broker in metadataBrokerProps, before the overrides
   * are applied, so an override of broker.id replaces it.
   */
  public static final int METADATA_BROKER_ID = 100;
  /**
   * Bounds each cluster start in the constructor and also each role-binding write in assignRole.
   */
  private static final Duration START_TIMEOUT = Duration.ofMinutes(2);
  private static final String SCRAM_MECHANISM = "SCRAM-SHA-256";
  private static final String INTERNAL_LISTENER = "INTERNAL";
  private static final String EXTERNAL_LISTENER = "EXTERNAL";
  private static final String TOKEN_LISTENER = "TOKEN";

  public final EmbeddedKafkaCluster metadataCluster = new EmbeddedKafkaCluster();
  public final EmbeddedKafkaCluster kafkaCluster = new EmbeddedKafkaCluster();
  /**
   * Keyed by user name in insertion order, with the broker user first; a name repeated in the user
   * list maps to one entry. Every user here is created as a SCRAM user in the ZooKeeper of each
   * cluster that starts.
   */
  public final Map<String, User> users = new LinkedHashMap<>();
  private final Config config;

  /** A user of the brokers, with the JAAS config a client logs in with. */
  public static class User {
    public final String name;
    public final String password;
    public final String jaasConfig;

    User(String name) {
      this.name = name;
      // The password is derived from the name, so any user's credentials follow from its name
      // alone.
      this.password = name + "-secret";
      this.jaasConfig = "org.apache.kafka.common.security.scram.ScramLoginModule required"
          + " username=\"" + name + "\" password=\"" + password + "\";";
    }
  }

  public static class Config {
    private final Properties metadataBrokerOverrides = new Properties();
    private final Properties brokerOverrides = new Properties();
    private String brokerUser = "kafka";
    private List<String> userNames = Collections.emptyList();
    private String tokenPublicKeyPath;
    private List<AclBinding> metadataBrokerAcls = Collections.emptyList();
    private List<AclBinding> brokerAcls = Collections.emptyList();
    /**
     * Read only by updateUserGroup, which throws while this is false.
     */
    private boolean ldapGroups;

    /** The brokers' own (super) user and the other users; replaces those given before. */
    public Config users(String brokerUser, List<String> userNames) {
      this.brokerUser = brokerUser;
      // The list is copied, so later changes to the caller's list do not alter the users; the ACL
      // setters below keep the caller's list as given.
      this.userNames = new ArrayList<>(userNames);
      return this;
    }

    /** Users' groups come from the group source that updateUserGroup changes. */
    public Config withLdapGroups() {
      this.ldapGroups = true;
      return this;
    }

    /** ACLs in the ZooKeeper of the metadata cluster before its broker starts. */
    public Config withMetadataBrokerAcls(List<AclBinding> acls) {
      this.metadataBrokerAcls = acls;
      return this;
    }

    /** ACLs in the ZooKeeper of the Kafka cluster before its broker starts. */
    public Config withBrokerAcls(List<AclBinding> acls) {
      this.brokerAcls = acls;
      return this;
    }

    public Config overrideMetadataBrokerConfig(String name, String value) {
      metadataBrokerOverrides.setProperty(name, value);
      return this;
    }

    public Config overrideBrokerConfig(String name, String value) {
      brokerOverrides.setProperty(name, value);
      return this;
    }

    /**
     * Lets clients of the Kafka cluster log in with tokens checked with the public key, on its
     * brokers' TOKEN listener (SASL_PLAINTEXT, OAUTHBEARER).
     */
    public Config withTokenLogin(String publicKeyPath) {
      this.tokenPublicKeyPath = publicKeyPath;
      return this;
    }
  }

  public RbacClusters(Config config) throws Exception {
    this(config, true);
  }

  public RbacClusters(Config config, boolean start) throws Exception {
    this.config = config;
    users.put(config.brokerUser, new User(config.brokerUser));
    config.userNames.forEach(name -> users.put(name, new User(name)));
    // With start false the caller must call startMetadataCluster itself. The Kafka cluster is
    // started only by this constructor, so in that case it stays down.
    if (start) {
      // The metadata cluster goes first because brokerProps asks it for its INTERNAL bootstrap
      // servers, to point the Kafka broker's metadata client at it.
      startMetadataCluster(START_TIMEOUT);
      try {
        startCluster(kafkaCluster, brokerProps(), config.brokerAcls, START_TIMEOUT);
      } catch (Exception e) {
        metadataCluster.shutdown();
        throw e;
      }
    }
  }

  public void startMetadataCluster(Duration timeout)
      throws InterruptedException, ExecutionException, TimeoutException {
    startCluster(metadataCluster, metadataBrokerProps(), config.metadataBrokerAcls, timeout);
  }

  private void startCluster(EmbeddedKafkaCluster cluster, Properties props, List<AclBinding> acls,
                            Duration timeout)
      throws InterruptedException, ExecutionException, TimeoutException {
    // ZooKeeper must be up before the SCRAM users and ACLs are written to it, and both must be in
    // place before the broker starts so that its inter-broker SCRAM login and the ACLs are there
    // from the first request.
    CompletableFuture<Void> started = CompletableFuture.runAsync(() -> {
      cluster.startZooKeeper();
      users.values().forEach(user -> cluster.createScramUser(user.name, user.password));
      // A plain AclAuthorizer, configured with only the ZooKeeper address, is used here just to
      // write the given ACLs into ZooKeeper.
      AclAuthorizer zkAcls = new AclAuthorizer();
      zkAcls.configure(Collections.singletonMap(KafkaConfig.ZkConnectProp(), cluster.zkConnect()));
      zkAcls.createAcls(null, acls);
      cluster.startBrokers(1, props);
    }, task -> {
      // Runs the start on its own daemon thread, so a start that hangs past the timeout does not
      // keep the JVM from exiting.
      Thread thread = new Thread(task, "rbac-clusters-start");
      thread.setDaemon(true);
      thread.start();
    });
    try {
      // If the start fails or times out, the half-started cluster is shut down before the
      // exception is passed on.
      started.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    } catch (ExecutionException | TimeoutException e) {
      cluster.shutdown();
      throw e;
    }
  }

  private Properties commonBrokerProps() {
    Properties props = new Properties();
    // Port 0 on both listeners lets each broker pick free ports, which is why clients and
    // brokerProps look the addresses up through bootstrapServers.
    props.setProperty("listeners",
        INTERNAL_LISTENER + "://localhost:0," + EXTERNAL_LISTENER + "://localhost:0");
    props.setProperty("listener.security.protocol.map", INTERNAL_LISTENER + ":SASL_PLAINTEXT,"
        + EXTERNAL_LISTENER + ":SASL_PLAINTEXT");
    props.setProperty("inter.broker.listener.name", INTERNAL_LISTENER);
    props.setProperty("sasl.enabled.mechanisms", SCRAM_MECHANISM);
    props.setProperty("sasl.mechanism.inter.broker.protocol", SCRAM_MECHANISM);
    // Brokers log in to each other as the broker user over SCRAM on the INTERNAL listener, and
    // super.users below exempts that user from authorization.
    props.setProperty("listener.name.internal.scram-sha-256.sasl.jaas.config",
        users.get(config.brokerUser).jaasConfig);
    props.setProperty("authorizer.class.name",
        "io.confluent.kafka.security.authorizer.ConfluentServerAuthorizer");
    // Both brokers authorize with the Confluent server authorizer through the CONFLUENT rule
    // provider, which metadataStore later looks up by the same name.
    props.setProperty("confluent.authorizer.access.rule.providers", "CONFLUENT");
    props.setProperty("super.users", "User:" + config.brokerUser);
    return props;
  }

  private Properties metadataBrokerProps() {
    Properties props = commonBrokerProps();
    props.setProperty("broker.id", String.valueOf(METADATA_BROKER_ID));
    // Overrides are applied last, so they replace any setting above, broker.id included.
    props.putAll(config.metadataBrokerOverrides);
    return props;
  }

  private Properties brokerProps() {
    Properties props = commonBrokerProps();
    props.setProperty("confluent.metadata.bootstrap.servers",
        metadataCluster.bootstrapServers(INTERNAL_LISTENER));
    if (config.tokenPublicKeyPath != null) {
      // The TOKEN listener is appended to the listener and protocol lists built in
      // commonBrokerProps, which gives the Kafka broker three listeners. The key path property
      // name is filled in with the lowercase listener name, token.
      props.setProperty("listeners", props.getProperty("listeners") + ","
          + TOKEN_LISTENER + "://localhost:0");
      props.setProperty("listener.security.protocol.map",
          props.getProperty("listener.security.protocol.map") + "," + TOKEN_LISTENER
              + ":SASL_PLAINTEXT");
      props.setProperty(String.format(KafkaServer.LISTENER_TOKEN_KEY_PATH,
          TOKEN_LISTENER.toLowerCase(Locale.ROOT)), config.tokenPublicKeyPath);
    }
    // Applied after the TOKEN settings, so an override of listeners replaces the appended list as
    // well.
    props.putAll(config.brokerOverrides);
    return props;
  }

  public String metadataClusterId() {
    // Each cluster runs a single broker, so the first broker gives the cluster id; this needs that
    // cluster started.
    return metadataCluster.brokers().get(0).clusterId();
  }

  public String kafkaClusterId() {
    return kafkaCluster.brokers().get(0).clusterId();
  }

  /** The metadata store of the metadata cluster, as its broker's authorizer holds it. */
  private AuthStore metadataStore() {
    // The casts rely on the broker's authorizer being an EmbeddedAuthorizer with a
    // ConfluentProvider under CONFLUENT, as commonBrokerProps sets up unless an override changes
    // authorizer.class.name or the rule providers.
    KafkaServer broker = metadataCluster.brokers().get(0);
    EmbeddedAuthorizer authorizer = (EmbeddedAuthorizer) broker.authorizer().get();
    return ((ConfluentProvider) authorizer.accessRuleProvider("CONFLUENT")).authStore();
  }

  public void assignRole(String principalType, String principalName, String role,
                         String clusterId, Set<ResourcePattern> resources) throws Exception {
    // Shorthand for a binding at the scope of one Kafka cluster, for example the one
    // kafkaClusterId() returns.
    assignRole(principalType, principalName, role, Scope.kafkaClusterScope(clusterId), resources);
  }

  /**
   * Binds the role straight in the metadata store: a cluster role without resources, else a
   * role on the resources. It is visible once this returns.
   */
  public void assignRole(String principalType, String principalName, String role, Scope scope,
                         Set<ResourcePattern> resources) throws Exception {
    KafkaPrincipal principal = new KafkaPrincipal(principalType, principalName);
    AuthWriter writer = metadataStore().writer();
    // An empty set chooses a cluster-level binding and any other set a binding on those resources.
    // resources must not be null, since isEmpty is called on it.
    CompletionStage<Void> done = resources.isEmpty()
        ? writer.addClusterRoleBinding(principal, role, scope)
        : writer.addResourceRoleBinding(Optional.empty(), principal, role, scope, resources);
    // Waits up to START_TIMEOUT, two minutes, for the write. A failed write surfaces as
    // ExecutionException and a slow one as TimeoutException.
    done.toCompletableFuture().get(START_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
  }

  /** Adds the user to the group, as the brokers' group source tells it. */
  public void updateUserGroup(String user, String group) {
    if (!config.ldapGroups) {
      throw new IllegalStateException("Groups need Config.withLdapGroups()");
    }
    // Groups are written straight into the metadata store's cache as the user's UserValue,
    // replacing the value that was there.
    DefaultAuthCache cache = (DefaultAuthCache) metadataStore().authCache();
    KafkaPrincipal userPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user);
    // Locking the cache makes reading the current groups and putting the new set one step for
    // callers that also lock it, so two updates for the same user do not drop each other's group.
    // Adding a group the user already has changes nothing.
    synchronized (cache) {
      Set<KafkaPrincipal> groups = new HashSet<>(cache.groups(userPrincipal));
      groups.add(new KafkaPrincipal("Group", group));
      cache.put(new UserKey(userPrincipal), new UserValue(groups));
    }
  }

  /** A client of the metadata cluster, logged in as the user. */
  public KafkaTestUtils.ClientBuilder mdsClientBuilder(String user) {
    return clientBuilder(metadataCluster, user);
  }

  /** A client of the Kafka cluster, logged in as the user. */
  public KafkaTestUtils.ClientBuilder clientBuilder(String user) {
    return clientBuilder(kafkaCluster, user);
  }

  private KafkaTestUtils.ClientBuilder clientBuilder(EmbeddedKafkaCluster cluster, String user) {
    // Clients connect on the EXTERNAL listener with SCRAM. The user must be one of the configured
    // users; otherwise users.get returns null and this throws NullPointerException.
    return new KafkaTestUtils.ClientBuilder(cluster.bootstrapServers(EXTERNAL_LISTENER),
        SecurityProtocol.SASL_PLAINTEXT, SCRAM_MECHANISM, users.get(user).jaasConfig);
  }

  public void shutdown() {
    // Stops the clusters in the reverse of their start order, Kafka cluster first.
    kafkaCluster.shutdown();
    metadataCluster.shutdown();
  }
}
